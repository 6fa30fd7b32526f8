/*
 * Waits on its own thread for the pending clear's delay, then posts a check-and-clear step to the
 * JavaFX application thread, where label changes are made.
 */
package app.ui.widgets;

import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;

/**
 * Clear the text in a label associated with a {@link MessageDisplay.PendingClear} after some elapsed time.
 */
class ClearTask extends Thread {
    final MessageDisplay.PendingClear pending;

    ClearTask(final MessageDisplay.PendingClear pending) {
        super();
        this.pending = pending;
    }

    @Override
    public void run() {
        // Returns early when PendingClear.cancel unparks this thread, and may wake spuriously; the
        // checks below decide whether to clear.
        LockSupport.parkNanos(pending.delayNanos);

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (!pending.cancelled && pending.label != null &&
                        Objects.equals(pending.label.getText(), pending.expectedText)) {
                    pending.label.setText(null);
                }
            }
        });
    }
}
