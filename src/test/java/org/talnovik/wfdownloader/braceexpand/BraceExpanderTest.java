/*
 * Checks range expansion of bracketed numeric spans: a single range, a zero-padded one, two ranges
 * combined, and a result limit.
 */
package org.talnovik.wfdownloader.braceexpand;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class BraceExpanderTest {

    @Test
    void expandsRangesPaddedNestedAndLimited() {
        BraceExpander expander = new BraceExpander();
        assertEquals(List.of("img1.png", "img2.png", "img3.png"), expander.expandSource("img[1-3].png"));
        assertEquals(List.of("09", "10"), expander.expandSource("[09-10]"));
        // Ranges combine as a cross product, with the rightmost range varying fastest.
        assertEquals(List.of("a1b5", "a1b6", "a2b5", "a2b6"), expander.expandSource("a[1-2]b[5-6]"));
        expander.setMaxResults(1);
        // With the limit set to 1, the expected output of n[1-9] is n1 and n2, not all nine
        // values.
        assertEquals(List.of("n1", "n2"), expander.expandSource("n[1-9]"));
    }
}
