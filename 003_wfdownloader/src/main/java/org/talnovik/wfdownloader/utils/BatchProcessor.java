package org.talnovik.wfdownloader.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes a list of inputs with a list of results. 
 * <p>
 * Each {@link Runnable} processes on input produces one output<br>
 * Once all runnables has been completed the results can be picked up.
 *
 * 
 * @param <I> Type of the input
 * @param <O> Type of the resulting output
 * 
 */
public abstract class BatchProcessor<I,O> implements Pipeline{

    private static final Logger logger = Logger.getLogger(BatchProcessor.class.getName());
    private final Object lock = new Object();
    private List<O> results = new ArrayList<>();
    private final List<I> failedInputs = new ArrayList<>();

    /**
     * Overwrites exiting results list
     *
     * @param results 
     */
    public final void setResults(List<O> results) {
        this.results = results;
    }

    @Override
    public final Runnable createTask(Object input) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    O output = process((I) input);
                    synchronized (lock) {
                        results.add(output);
                    }

                } catch (Exception e) {
                    logger.log(Level.SEVERE, null, e);
                    synchronized (lock) {
                        failedInputs.add((I) input);
                    }

                }
            }
        };
    }

    /**
     * To be implemented by sub-classes
     *
     * @param input
     * @return output
     * @throws IOException
     */
    abstract protected O process(I input) throws IOException;

    /**
     * Get a list of all results
     *
     * @return
     */
    public final List<O> getResultList() {
        return results;
    }

    /**
     * Get a list of all failed inputs
     *
     * @return
     */
    public final List<I> getFailedInputList() {
        return failedInputs;
    }

    @Override
    public Collection getFailedInputs() {
        return getFailedInputList();
    }

    @Override
    public Collection getResults() {
        return getResultList();
    }

    @Override
    public void setOutputs(Collection outputs) {
        setResults((List<O>) outputs);
    }
}
