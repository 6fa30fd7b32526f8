package app.ui.widgets;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Shows text in a label, optionally clearing it after a delay. At most one pending clear exists,
 * and every new message cancels the previous one.
 */
public class MessageDisplay {
    private final Label label;

    private PendingClear pending;

    public MessageDisplay(Label label) {
        this.label = label;
    }

    /**
     * Show a message and delete it at some later time.
     *
     * @param message The message to display.
     * @param millis  How long to display the message before it is cleared.
     */
    public synchronized void showMessage(String message, int millis) {
        // The earlier timer is cancelled so it cannot clear this newer message.
        if (pending != null)
            pending.cancel();

        setTextOnFxThread(message);

        // The timer thread starts inside the PendingClear constructor.
        pending = new PendingClear(label, message, millis);
    }

    /**
     * Display the given message in the label and leave it there until another message is displayed.
     */
    public synchronized void displayMessage(String message) {
        if (pending != null)
            pending.cancel();

        setTextOnFxThread(message);

        pending = null;
    }

    /**
     * Label text must change on the JavaFX application thread. Calls from other threads are queued
     * with runLater.
     */
    private void setTextOnFxThread(final String text) {
        if (Platform.isFxApplicationThread()) {
            label.setText(text);
        } else {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    label.setText(text);
                }
            });
        }
    }

    /**
     * Clear a label of its text in another thread.
     */
    static class PendingClear {
        volatile boolean cancelled;
        Label label;
        String expectedText;
        long delayNanos;
        private Thread timerThread;

        private PendingClear(Label label, String expectedText, int millis) {
            this.label = label;
            this.expectedText = expectedText;
            delayNanos = TimeUnit.MILLISECONDS.toNanos(millis);

            start();
        }

        private void start() {
            timerThread = new ClearTask(this);
            timerThread.start();
        }

        /**
         * The flag is set before unparking, so the woken timer sees it and exits without clearing.
         */
        private void cancel() {
            this.cancelled = true;

            if (timerThread != null) {
                LockSupport.unpark(timerThread);
            }
        }
    }
}
