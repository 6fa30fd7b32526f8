package org.talnovik.wfdownloader.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageSizeFilterTest {

    @TempDir
    Path dir;

    private File image(String name, String format, int w, int h) throws IOException {
        File file = dir.resolve(name).toFile();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    @Test
    void keepsImagesByEitherSide() throws IOException {
        File wide = image("wide.png", "png", 900, 100);
        File small = image("small.jpg", "jpg", 300, 200);
        ImageSizeFilter above = new ImageSizeFilter(ComparisonOperator.ABOVE, 800, 600);
        assertTrue(above.matches(wide));
        assertFalse(above.matches(small));
        assertTrue(new ImageSizeFilter(ComparisonOperator.BELOW_OR_EQUAL, 300, 100).matches(small));
        try (FileInputStream in = new FileInputStream(small)) {
            assertFalse(above.matchesStream(in));
        }
    }

    @Test
    void anUnreadableImageNeverMatches() throws IOException {
        File junk = dir.resolve("junk.png").toFile();
        Files.writeString(junk.toPath(), "not an image");
        ImageSizeFilter filter = new ImageSizeFilter(ComparisonOperator.BELOW, 10000, 10000);
        assertFalse(filter.matches(junk));
        assertNull(filter.readDimensions(junk));
    }
}
