package org.talnovik.wfdownloader.urlpattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class UrlPatternTest {

    @Test
    void expandsRangesPaddedAndNested() {
        UrlPattern pattern = new UrlPattern();
        assertEquals(List.of("http://h/img1.png", "http://h/img2.png", "http://h/img3.png"),
                pattern.expandPattern("http://h/img[1-3].png"));
        assertEquals(List.of("p08", "p09", "p10"), pattern.expandPattern("p[08-10]"));
        assertEquals(List.of("a0b1", "a0b2", "a1b1", "a1b2"), pattern.expandPattern("a[0-1]b[1-2]"));
        assertEquals(List.of("x/2/x2", "x/3/x3"), pattern.expandPattern("x/[2-3]/x[:=0]"));
        assertEquals(List.of("no-range"), pattern.expandPattern("no-range"));
    }

    @Test
    void stopsSoonAfterTheResultLimit() {
        UrlPattern pattern = new UrlPattern("n[1-100]");
        pattern.setMaxResults(2);
        assertEquals(List.of("n1", "n2", "n3"), pattern.expand());
    }
}
