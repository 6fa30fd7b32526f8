/*
 * Holds a wait before links are extracted as a seconds count plus two independent flags, fixed and
 * waitEach, filled through setters; copyOf makes a field-by-field copy and passes null through.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

/**
 * "wait N seconds" (fixed) or "wait each N seconds" (waitEach) before links are extracted.
 */
public class DelayCondition {

    private int seconds;
    private boolean fixed;
    private boolean waitEach;

    public static DelayCondition copyOf(DelayCondition delay) {
        if (delay == null) {
            return null;
        }
        DelayCondition copy = new DelayCondition();
        copy.seconds = delay.seconds;
        copy.fixed = delay.fixed;
        copy.waitEach = delay.waitEach;
        return copy;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setWaitEach(boolean waitEach) {
        this.waitEach = waitEach;
    }

    /**
     * Reports only the fixed flag, so a condition with just waitEach set still answers false here.
     */
    public boolean isWaitEnabled() {
        return fixed;
    }

    public int getWaitSeconds() {
        return seconds;
    }

    public boolean isWaitEach() {
        return waitEach;
    }
}
