package org.talnovik.wfdownloader.utils;

import java.util.Collection;

/**
 * Work run by ParallelExecutor.execute: one task per input, then the results and the failures.
 */
public interface WorkerTask {

    Runnable createTask(Object input);

    Collection getResults();

    Collection getFailedResults();

    void setResults(Collection results);
}
