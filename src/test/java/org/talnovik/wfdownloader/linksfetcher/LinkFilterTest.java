/*
 * Checks two things: a filter check that throws is retried until it answers, and an
 * already-aborted run returns nothing and reports its links as failed without calling the filter.
 */
package org.talnovik.wfdownloader.linksfetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LinkFilterTest {

    @Test
    void failedChecksAreRetriedAndAnAbortedRunFailsItsLinks() {
        AtomicInteger calls = new AtomicInteger();
        UrlFilter flaky = new UrlFilter() {
            @Override
            public boolean acceptsUrl(String link) {
                return accepts(new WebLink(link));
            }

            @Override
            public boolean accepts(WebLink link) {
                // The first two calls throw and the third accepts, so the link is only accepted
                // after at least two retries.
                if (calls.incrementAndGet() < 3) {
                    throw new IllegalStateException("read timed out");
                }
                return true;
            }
        };
        WebLink link = new WebLink("http://127.0.0.1/v/a.mp4");
        LinkFilter filter = new LinkFilter();

        assertEquals(List.of(link), filter.filter(List.of(link), flaky));
        assertTrue(filter.getFailedLinks().isEmpty());

        AbortHandle abortHandle = new AbortHandle();
        abortHandle.abort();
        assertTrue(filter.filterLinks(List.of(link), flaky, abortHandle).isEmpty());
        assertEquals(Set.of(link), filter.getFailedLinks());
        // The count is still three after the aborted run, so that run made no call to the filter.
        assertEquals(3, calls.get());
    }
}
