package app.statusbar;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Display text on a {@link Label} with support <em>for displaying transient
 * messages</em>.
 */
public class StatusMessenger {

    /**
     * Every text change goes to this label, and any TimedMessage clears only this same label.
     */
    private Label label;
    private TimedMessage timedMessage;

    /**
     *
     * @param status Label to display messages on.
     */
    public StatusMessenger(Label status) {
        this.label = status;
    }

    /**
     * Display message for specified duration.
     *
     * @param message Text to display.
     * @param millis Display duration in milliseconds.
     */
    public synchronized void showTimed(String message, int millis) {
        if (timedMessage != null) {
            // stop any preceding timedMessage from clearing ours
            timedMessage.cancel();
        }
        setTextOnFxThread(message);
        // The constructor starts the clearer thread at once. The label text is set first, at least
        // as a queued FX update, so the clearer can find it.
        timedMessage = new TimedMessage(label, message, millis);
    }

    /**
     * Display message until another message is displayed. Any currently
     * running timed messages will be cancelled.
     *
     * @param message Text to display.
     */
    public synchronized void displayMessage(String message) {
        if (timedMessage != null) {
            // stop any running timedMessage from clearing our text
            timedMessage.cancel();
        }
        setTextOnFxThread(message);
        timedMessage = null;
    }

    /**
     * Label changes must run on the FX thread. Calls from other threads are queued with runLater,
     * so the text may show only after this returns.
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
     * One pending clear for one shown text. Each instance owns a single clearer thread that fires
     * at most once.
     */
    static class TimedMessage {

        Label label;
        String text;
        long delayNanos;
        volatile boolean cancelled;

        private TimedMessage(Label label, String text, int millis) {
            this.label = label;
            this.text = text;
            this.delayNanos = TimeUnit.MILLISECONDS.toNanos(millis);
            start();
        }
        private Thread clearer;

        private void start() {
            clearer = new MessageClearer(this);
            clearer.start();
        }
        /**
         * Stop timer on this message. This message's display text will not be
         * cleared.
         */
        private void cancel() {
            // Volatile, so the clearer thread sees the flag once it wakes.
            cancelled = true;
            if (clearer != null) {
                // Waking the clearer early lets its thread end now instead of sleeping out the
                // full delay.
                LockSupport.unpark(clearer);
            }
        }

    }

}
