package org.talnovik.wfdownloader.utils;

import java.util.Collection;

/**
 * Work run by CacheWriter.processAll: one task per input, then the results and the inputs that
 * failed.
 */
public interface Pipeline {

    Runnable createTask(Object input);

    Collection getResults();

    Collection getFailedInputs();

    void setOutputs(Collection outputs);
}
