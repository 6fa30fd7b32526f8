/*
 * Base for dialog windows that edit a value of type T: subclasses build the scene into root, fill
 * controls in loadData, check them in validate and write them back in saveData. The show methods
 * call prepareShow, which marks the dialog cancelled. They then optionally call loadData, set the
 * owner and title, and display the dialog either later on the FX thread or blocking through
 * showAndWait. trySave runs validate, then saveData, and clears the cancelled flag, while
 * cancelEdit leaves it set, so callers read isConfirmed after a modal show returns. The require
 * helpers report a failed check in messageBox, focus the offending control and throw
 * InvalidInputException.
 */
package draravik.ui;

import java.util.Collection;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public abstract class EditorDialog<T> extends Stage {

    protected Pane root;
    protected MessageDialogBox messageBox;

    protected String title;
    protected T data;
    /**
     * Starts true and is reset to true by prepareShow, so a dialog closed by any route other than
     * a successful trySave reads as cancelled.
     */
    protected boolean cancelled = true;

    public EditorDialog() {
        this(true);
    }

    /**
     * Modality must be set before a stage is first shown, so it is fixed here rather than in the
     * show methods; makeModal false leaves the default modality.
     */
    public EditorDialog(boolean makeModal) {
        setResizable(false);
        initStyle(StageStyle.UTILITY);
        if (makeModal) {
            initModality(Modality.APPLICATION_MODAL);
        }

        messageBox = new MessageDialogBox(this);

        setOnShown(event -> requestFocus());
    }

    protected abstract boolean validate();

    protected abstract void loadData(T data);

    protected abstract void saveData(T data);

    /**
     * Blank means null, empty or only whitespace, since the text is trimmed; the label's text
     * names the field, e.g. a label "Name" gives "Name cannot be blank".
     */
    protected void requireNotBlank(final TextInputControl tb, final Label lb) throws InvalidInputException {
        String text = tb.getText();
        if (text == null || text.trim().isEmpty()) {
            messageBox.showOk("Input Validation Error", lb.getText() + " cannot be blank");
            tb.requestFocus();
            // Throwing lets a validate implementation chain several require checks and stop at the
            // first failure.
            throw new InvalidInputException();
        }
    }

    protected void requireNotBlank(final TextInputControl tb, final String errorMessage) throws InvalidInputException {
        String text = tb.getText();
        if (text == null || text.trim().isEmpty()) {
            messageBox.showOk("Input Validation Error", errorMessage);
            tb.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Accepts only text Integer.parseInt takes, so surrounding spaces fail. Text that still parses
     * as a long gets the range message: "3000000000" yields "<label> is too large. Maximum allowed
     * is 2147483647", while "abc" yields "<label> is not a valid number".
     */
    protected void requireNumber(final TextInputControl tb, final Label lb) throws InvalidInputException {
        if (!isInt(tb.getText())) {
            String text = lb.getText();
            if (isLong(tb.getText())) {
                text += " is too large. Maximum allowed is " + Integer.MAX_VALUE;
            } else {
                text += " is not a valid number";
            }
            messageBox.showOk("Input Validation Error", text);
            // The bad text is selected so the user can type straight over it once focus returns.
            tb.selectAll();
            tb.requestFocus();
            throw new InvalidInputException();
        }
    }

    protected void requireNumber(final TextInputControl tb, final String errorMessage) throws InvalidInputException {
        if (!isInt(tb.getText())) {
            messageBox.showOk("Input Validation Error", errorMessage);
            tb.selectAll();
            tb.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Passes as soon as one input holds a valid int; with no inputs, or none valid, it fails and
     * focus is not moved.
     */
    protected void requireAnyNumber(final String errorMessage, TextInputControl... inputs) throws InvalidInputException {
        for (TextInputControl tb : inputs) {
           if (isInt(tb.getText())) {
               return;
           }
        }
        messageBox.showOk("Input Validation Error", errorMessage);
        throw new InvalidInputException();
    }

    protected void requireNonNull(Object object, String errorMessage, Node nodeToFocus) throws InvalidInputException {
        if (object == null) {
            messageBox.showOk("Input Validation Error", errorMessage);
            if (nodeToFocus != null) {
                nodeToFocus.requestFocus();
            }
            throw new InvalidInputException();
        }
    }

    /**
     * Unlike requireNonNull, nodeToFocus is used without a null check, so callers must pass a
     * control.
     */
    protected void requireNonEmpty(Collection list, String errorMessage, Node nodeToFocus) throws InvalidInputException {
        if (list == null || list.isEmpty()) {
            messageBox.showOk("Input Validation Error", errorMessage);
            nodeToFocus.requestFocus();
            throw new InvalidInputException();
        }
    }

    protected void setIntText(TextInputControl tb, int data) {
        setIntText(tb, data, false);
    }

    /**
     * Without force, the text is written only when it differs from the int's decimal form: 5
     * leaves a field holding "5" untouched but rewrites "05" to "5".
     */
    protected void setIntText(TextInputControl tb, int data, boolean force) {
        String value = String.valueOf(data);
        if (force) {
            tb.setText(value);
            return;
        }
        if (!value.equals(tb.getText())) {
            tb.setText(String.valueOf(data));
        }
    }

    protected void setDoubleText(TextInputControl tb, double data) {
        setDoubleText(tb, data, false);
    }

    /**
     * Compares against String.valueOf(double), so 2.0 renders as "2.0" and a field holding "2" is
     * rewritten.
     */
    protected void setDoubleText(TextInputControl tb, double data, boolean force) {
        String value = String.valueOf(data);
        if (force) {
            tb.setText(value);
            return;
        }
        if (!value.equals(tb.getText())) {
            tb.setText(String.valueOf(data));
        }
    }

    /**
     * Unlike requireNotBlank this does not trim, so a field holding only spaces is not blank here.
     */
    protected boolean isBlank(final TextInputControl tb) {
        final String text = tb.getText();
        return text == null || text.isEmpty();
    }

    // protected methods that can be overriden

    protected void prepareShow() {
        // Runs first in every show method, before loadData, so overrides that clear controls must
        // call super to keep the cancelled flag reset.
        setCancelled(true);
    }

    protected void cancelEdit() {
        setCancelled(true);
        close();
        // data is cleared after closing, so the edited object is dropped when the dialog is
        // dismissed this way.
        data = null;
    }

    /**
     * saveData receives the data field, not the argument given to a WithData show method; when
     * validation fails the dialog stays open and cancelled.
     */
    protected boolean trySave() {
        if (validate()) {
            saveData(data);
            close();
            setCancelled(false);
            return true;
        }
        setCancelled(true);
        return false;
    }

    // getters and setters

    protected MessageDialogBox getMessageBox() {
        return messageBox;
    }

    public void setMessageBox(MessageDialogBox messageBox) {
        this.messageBox = messageBox;
    }

    // API

    public void showFor(Window parent) {
        showLater(parent, getTitle());
    }

    /**
     * Defers to the FX thread and returns at once. initOwner is only called when the owner
     * changes, because JavaFX rejects setting it once the stage has been shown; reshowing with the
     * same parent works, while a different parent then throws IllegalStateException.
     */
    public void showLater(final Window parent, final String title) {
        Platform.runLater(() -> {
            prepareShow();
            if (getOwner() != parent) {
                initOwner(parent);
            }
            setTitle(title);
            show();
        });
    }

    public void showLaterWithData(final Window parent, final String title, final T data) {
        Platform.runLater(() -> {
            prepareShow();
            loadData(data);
            if (getOwner() != parent) {
                initOwner(parent);
            }
            setTitle(title);
            show();
        });
    }

    /**
     * Blocks in showAndWait until the dialog closes, so isCancelled and isConfirmed are meaningful
     * right after it returns.
     */
    public void showModal(final Window parent, final String title) {
        prepareShow();
        if (getOwner() != parent) {
            initOwner(parent);
        }
        setTitle(title);
        showAndWait();
    }

    public void showModalWithData(final Window parent, final String title, final T data) {
        prepareShow();
        loadData(data);
        if (getOwner() != parent) {
            initOwner(parent);
        }
        setTitle(title);
        showAndWait();
    }

    // helpers

    protected final int parseIntOrZero(Object obj) {
        // Returns 0 for null or for text Integer.parseInt rejects: "42" gives 42, while "4.2" and
        // "" give 0.
        if (obj == null) {
            return 0;
        }
        int value;
        try {
            value = Integer.parseInt(obj.toString());
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    /**
     * Parses toString() of the object, so non-String values such as an Integer work too; any
     * exception counts as not an int.
     */
    protected final boolean isInt(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            Integer.parseInt(obj.toString());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Used by requireNumber to tell an out-of-range integer from text that is not a number at all.
     */
    protected final boolean isLong(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            Long.parseLong(obj.toString());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    // getters and setters

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * True only after a trySave whose validate succeeded since the last prepareShow.
     */
    public boolean isConfirmed() {
        return !cancelled;
    }

    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // helper class

    public static class InvalidInputException extends Exception {
    }
}
