/*
 * Tests ResumableBatchDownloader on four links served by a LocalServer. The a, b and c handlers
 * sleep 300 ms and record in running and mostAtOnce how many requests overlap. The d handler
 * answers 404 while failing is true. Each batch from batch() saves every item in the temp
 * directory, makes no retries and allows two concurrent downloads. It reports to an Events
 * listener that logs additions, removals, queue size and completions, and releases a latch on
 * completion. The tests cover the concurrency limit, done and failed counts, restarting failed
 * items, items started by hand, stopping before the queue is reached, and saving and loading
 * state.
 */
package org.talnovik.wfdownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talnovik.wfdownloader.ResumableBatchDownloader.DownloadItem;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

import testsupport.LocalServer;

class ResumableBatchDownloaderTest {

    @TempDir
    Path dir;

    private final LocalServer server;

    /**
     * Read by the d handler on server threads and set by the test, hence atomic.
     */
    private final AtomicBoolean failing = new AtomicBoolean(true);

    /**
     * Number of a/b/c requests currently inside a handler; the d handler does not count.
     */
    private final AtomicInteger running = new AtomicInteger();

    /**
     * Highest value running has reached, kept with accumulateAndGet and Math::max so concurrent
     * updates cannot lower it.
     */
    private final AtomicInteger mostAtOnce = new AtomicInteger();

    ResumableBatchDownloaderTest() throws IOException {
        server = new LocalServer();
        for (String name : new String[]{"a", "b", "c"}) {
            // name is captured per loop pass, so each handler sends its own letter as the body.
            server.handle("/f/" + name + ".txt", ex -> {
                mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
                // The 300 ms keeps requests overlapping long enough for the limit of two to show
                // in mostAtOnce.
                sleep(300);
                running.decrementAndGet();
                LocalServer.send(ex, 200, "text/plain", name.getBytes(StandardCharsets.UTF_8));
            });
        }
        // fails until the test lets it through
        server.handle("/f/d.txt", ex -> LocalServer.send(ex, failing.get() ? 404 : 200, "text/plain",
                "d".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The listener is called from download threads, so log is a synchronized list. completed is
     * volatile because tests swap in a new latch to wait for a second completion.
     */
    private static class Events implements ResumableBatchDownloader.BatchListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        volatile CountDownLatch completed = new CountDownLatch(1);
        final Set<Thread> progressThreads = ConcurrentHashMap.newKeySet();

        public void onItemsAdded(List<DownloadItem> items) {
            log.add("added " + items.size());
        }

        public void onItemsRemoved(List<DownloadItem> items) {
            log.add("removed " + items.size());
        }

        public void onQueueSizeChanged(int newSize) {
            log.add("queue " + newSize);
        }

        /**
         * Progress is not logged, only the calling thread recorded, so log holds the same entries
         * on every run.
         */
        public void onProgress(int size, int done, int failed) {
            progressThreads.add(Thread.currentThread());
        }

        public void onBatchCompleted(int size, int done, int failed) {
            log.add("completed " + size + " " + done + " " + failed);
            completed.countDown();
        }

        /**
         * Waits up to 30 seconds and shows the log if completion never came.
         */
        void await() throws InterruptedException {
            assertTrue(completed.await(30, TimeUnit.SECONDS), log.toString());
        }
    }

    private ResumableBatchDownloader batch(Events events) {
        ResumableBatchDownloader batch = new ResumableBatchDownloader(dir.toString(), true);
        batch.setFolderSaveOptions(ResumableBatchDownloader.FolderSaveOptions.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER);
        batch.setMaxNumOfRetriesForFailedDownloads(0);
        batch.setAllowedNumOfConcurrentDls(2);
        batch.setBatchListener(events);
        // List order fixes the item indexes: 0 is a.txt and 3 is d.txt.
        batch.addLinkUrls(Arrays.asList(server.url("/f/a.txt"), server.url("/f/b.txt"),
                server.url("/f/c.txt"), server.url("/f/d.txt")));
        return batch;
    }

    @Test
    void runsTwoAtATimeCountsDoneAndFailedAndRestartsTheFailedOne() throws Exception {
        Events events = new Events();
        ResumableBatchDownloader batch = batch(events);
        List<String> itemEvents = Collections.synchronizedList(new ArrayList<>());
        // The listener goes on d.txt, the item that fails while failing is true.
        batch.getAllItems().get(3).addListener(new FileDownloader.DownloadListener() {
            public void onStart() {
                itemEvents.add("start");
            }

            public void onRetry() {
            }

            public void onPause() {
            }

            public void onResume() {
            }

            public void onFileNameResolved(String fileName) {
                itemEvents.add("name " + fileName);
            }

            public void onSizeDetermined(long expectedSize, long remainingBytes) {
            }

            public void onBytesTransferred(long bytes) {
            }

            public void onFinish(DownloadResult result) {
                itemEvents.add("finish " + result.isSuccessful());
            }

            @Override
            public void onError(int failCode, String fileName, String saveDirectory) {
                itemEvents.add("error " + failCode);
            }
        });

        assertTrue(batch.startInBackground());
        events.await();
        // The completion entry reads size, done and failed: 4 items, 3 done, and d.txt failed.
        assertEquals(Arrays.asList("added 4", "queue 4", "completed 4 3 1"), events.log);
        // With three slow handlers and a limit of two, the peak overlap must be exactly 2.
        assertEquals(2, mostAtOnce.get());
        assertEquals(3, batch.getSuccessfulLinks().size());
        assertEquals(Arrays.asList(new WebLink(server.url("/f/d.txt"))), batch.getFailedLinks());
        // The 404 reaches the item listener as one onError, followed by onFinish with a failed
        // result.
        assertEquals(Arrays.asList("start", "error 1008", "finish false"), itemEvents);

        failing.set(false);
        batch.restart();
        // The first latch is already counted down, so the log is polled instead, every 100 ms for
        // up to 30 s.
        for (int i = 0; i < 300 && !events.log.contains("completed 4 4 0"); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.log.contains("completed 4 4 0"), events.log.toString());
        assertTrue(batch.allItemsSucceeded());
        assertEquals("d", Files.readString(dir.resolve("d.txt")));
        // a.txt was hit only once, so restart reran just the failed item.
        assertEquals(1, server.hits("/f/a.txt"));
        // every thread that delivered progress ends, or leaves the process free to exit
        for (Thread thread : events.progressThreads) {
            // Daemon threads and the test thread are skipped; any other progress thread gets 5 s
            // to end.
            if (!thread.isDaemon() && thread != Thread.currentThread()) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    /** a.txt answers only once the test lets it through. */
    private void holdA(CountDownLatch release) {
        // Replaces the a.txt handler with one that blocks until release is counted down, or for at
        // most 30 s, while still counting overlap.
        server.handle("/f/a.txt", ex -> {
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running.decrementAndGet();
            LocalServer.send(ex, 200, "text/plain", "a".getBytes(StandardCharsets.UTF_8));
        });
    }

    @Test
    void itemsStartedByHandCompleteTheBatchOnceTheLastEndsWithItsResultCounted() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        holdA(release);
        Events events = new Events();
        ResumableBatchDownloader batch = batch(events);
        DownloadItem slow = batch.getAllItems().get(0);
        DownloadItem quick = batch.getAllItems().get(3);
        CountDownLatch quickDone = new CountDownLatch(1);
        quick.addListener(new FileDownloader.DownloadListener() {
            public void onStart() {
            }

            public void onRetry() {
            }

            public void onPause() {
            }

            public void onResume() {
            }

            public void onFileNameResolved(String fileName) {
            }

            public void onSizeDetermined(long expectedSize, long remainingBytes) {
            }

            public void onBytesTransferred(long bytes) {
            }

            public void onFinish(DownloadResult result) {
                quickDone.countDown();
            }
        });

        assertTrue(slow.requeueAndRestart());
        assertTrue(quick.requeueAndRestart());
        // d.txt has finished, yet no completion appears while a.txt is still active.
        assertTrue(quickDone.await(30, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("added 4", "queue 4"), events.log);

        release.countDown();
        events.await();
        assertEquals(Arrays.asList("added 4", "queue 4", "completed 4 1 1"), events.log);
    }

    @Test
    void aBackgroundRunBesideAnItemStartedByHandKeepsItInTheActiveCount() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        holdA(release);
        Events events = new Events();
        ResumableBatchDownloader batch = batch(events);
        // a.txt is started by hand, then polled for up to 3 s until the server has its request, so
        // it is active when the background run starts.
        assertTrue(batch.getAllItems().get(0).requeueAndRestart());
        for (int i = 0; i < 300 && server.hits("/f/a.txt") == 0; i++) {
            Thread.sleep(10);
        }

        assertTrue(batch.startInBackground());
        // Completion fires for the background run while a.txt is still held.
        events.await();
        // a.txt and one of b.txt or c.txt, never both beside a.txt
        assertEquals(2, mostAtOnce.get());

        // A new latch, because a.txt's end brings another completion.
        events.completed = new CountDownLatch(1);
        release.countDown();
        events.await();
        // A short pause lets the active count settle after the completion callback.
        Thread.sleep(100);
        assertEquals(0, batch.getNumConcurrentDownloads());
    }

    @Test
    void aStopBeforeTheQueueIsReachedCompletesOnceAndTheBatchStartsAgain() throws Exception {
        Events events = new Events();
        ResumableBatchDownloader batch = batch(events);
        assertTrue(batch.startInBackground());
        // Stopping at once, before the background thread reaches the queue.
        batch.stop();
        // the background thread pauses 1.5 s before it turns to the queue
        Thread.sleep(2500);
        assertEquals(1, events.log.stream().filter(e -> e.startsWith("completed")).count(), events.log.toString());

        events.completed = new CountDownLatch(1);
        // The batch must run its whole queue on the second start: 3 done and 1 failed.
        assertTrue(batch.startInBackground());
        events.await();
        assertTrue(events.log.contains("completed 4 3 1"), events.log.toString());
    }

    @Test
    void savedStateKeepsItemsFolderAndStatus() throws Exception {
        Events events = new Events();
        ResumableBatchDownloader batch = batch(events);
        batch.setName("pictures");
        batch.startInBackground();
        events.await();
        // Added after completion, e.txt stays queued; no handler serves it.
        batch.addLinkUrls(Arrays.asList(server.url("/f/e.txt")));

        File saved = dir.resolve("batch.xml").toFile();
        batch.saveState(saved);

        ResumableBatchDownloader loaded = new ResumableBatchDownloader(null);
        assertTrue(loaded.loadState(saved));
        assertEquals("pictures", loaded.getName());
        assertEquals(dir.toString(), loaded.getParentSaveDir());
        assertEquals(ResumableBatchDownloader.FolderSaveOptions.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER, loaded.getFolderSaveOptions());
        // The four finished items are kept as processed, and e.txt is first in the queue.
        assertEquals(4, loaded.getProcessedItems().size());
        assertEquals(server.url("/f/e.txt"), loaded.getQueuedItems().get(0).getDownloadLink().getAddress());
        assertEquals(batch.getSuccessfulLinks(), loaded.getSuccessfulLinks());
        // Index 3 is d.txt, and its 404 result survives the save and load.
        DownloadResult failed = loaded.getProcessedItems().get(3).getDownloadResult();
        assertEquals(404, failed.getHttpResponseCode());
        assertEquals(DownloadResult.HTTP_ERROR, failed.getFailCode());

        // The state from the loaded batch rebuilds all 5 items: 4 processed plus 1 queued.
        ResumableBatchDownloader copy = ResumableBatchDownloader.createFromState(loaded.getState());
        assertEquals(5, copy.getAllItems().size());
    }
}
