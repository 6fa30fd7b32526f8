/*
 * Clears a timed status message: the thread parks for the message's delay, then hands the check
 * and the clear to the JavaFX thread.
 */
package app.statusbar;

import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;

class MessageClearer extends Thread {

    final StatusMessenger.TimedMessage message;

    MessageClearer(StatusMessenger.TimedMessage message) {
        super();
        this.message = message;
    }

    @Override
    public void run() {
        // wait for the display duration unless unparked by a cancel
        LockSupport.parkNanos(message.delayNanos);
        Platform.runLater(() -> {
            // A cancel unparks the thread early, so this flag stops the clear; the text check
            // leaves newer messages on the label alone.
            if (!message.cancelled
                    && message.label != null
                    && Objects.equals(message.label.getText(), message.text)) {
                message.label.setText(null);
            }
        });
    }

}
