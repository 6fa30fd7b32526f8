package org.talnovik.wfdownloader.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ParallelExecutor {

    private ParallelExecutor() {
    }

    /**
     * Runs the task's work for every input on threadCount threads and waits for all of it. The
     * task collects into a thread-safe set handed to it first, which is returned.
     */
    public static <O> Set<O> execute(Collection<?> inputs, WorkerTask task, int threadCount)
            throws IOException, InterruptedException {
        Set<O> results = ConcurrentHashMap.newKeySet();
        task.setResults(results);
        List<Runnable> runnables = new ArrayList<>();
        for (Object input : inputs) {
            runnables.add(task.createTask(input));
        }
        CacheWriter.runAll(runnables, threadCount);
        return results;
    }
}
