package b.a.a.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the image header reader that ImageSizeFilter imports as {@code b.a.a.a.a} and no
 * package serves: reads width, height and MIME type of an image with javax.imageio.
 */
public class a {

    private int width, height;
    private String mimeType;

    public a(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            read(in);
        }
    }

    public a(InputStream in) throws IOException {
        read(in);
    }

    private void read(InputStream in) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> readers = stream == null ? null : ImageIO.getImageReaders(stream);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Unsupported image format");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
                String[] types = reader.getOriginatingProvider().getMIMETypes();
                mimeType = types != null && types.length > 0 ? types[0] : null;
            } finally {
                reader.dispose();
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }
}
