package draravik.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.SneakyThrows;

/**
 * A base controller that supports creating a dialog from an FXML file.
 *
 */
public abstract class DialogController<T> implements Initializable {

    public static class InvalidInputException extends Exception {
    }

    protected Stage stage;
    protected MessageDialogBox messageDialog;
    protected String title;
    protected T data;
    /**
     * Starts true, so closing the stage any way other than a successful confirm() reads as
     * cancelled.
     */
    protected boolean cancelled = true;

    /**
     * An alternative convenience way to create a dialog from an FXML file since you don't
     * need to create a Stage or MessageDialogBox yourself. These components will be created for
     * you and injected into the controller.
     *
     * @param fxmlName
     * @param <T>
     * @return
     */
    public static <T extends DialogController> T loadDialog(String fxmlName) throws IOException {
        // Modal, with no stylesheets.
        return createDialog(fxmlName, true);
    }

    /**
     * Convenience method to load an FXML, create a dialog, configure it and return its
     * controller.
     *
     * @param fxmlName
     * @param modal
     * @param cssFiles
     * @return
     */
    public static <T extends DialogController> T createDialog(String fxmlName, boolean modal, String... cssFiles) {
        // Any failure here is rethrown unchecked through sneakyThrow. This includes a missing
        // resource, an FXML error, or a wrong root or controller type.
        try {
            Class clazz = DialogController.class;
            FXMLLoader fXMLLoader = new FXMLLoader();
            // fxmlName is resolved relative to DialogController's package, not the caller's.
            // Setting the location lets relative references inside the FXML resolve.
            fXMLLoader.setLocation(clazz.getResource(fxmlName));
            // The FXML root must be a Pane, otherwise the assignment to root fails.
            Pane root;
            try (InputStream fxmlStream = clazz.getResource(fxmlName).openStream()) {
                root = fXMLLoader.load(fxmlStream);
            }
            Scene scene = new Scene(root);
            if (cssFiles != null && cssFiles.length > 0) {
                for (String css : cssFiles) {
                    // Each stylesheet is resolved relative to this class. A missing one makes
                    // getResource return null and aborts the whole load.
                    scene.getStylesheets().add(DialogController.class.getResource(css).toExternalForm());
                }
            }
            // FXMLLoader has already called initialize(), and thus init(), during load above. So
            // stage and messageDialog are still null inside init(). A wrong controller type only fails
            // where the caller assigns the result to another controller type.
            T controller = fXMLLoader.getController();
            Stage stage = new Stage();
            stage.setResizable(false);
            // Style and modality can only be set before the stage is first shown, so they are set
            // here and never later.
            stage.initStyle(StageStyle.UTILITY);
            if (modal) {
                stage.initModality(Modality.APPLICATION_MODAL);
            }
            stage.setScene(scene);
            // message box owned by the dialog's stage
            final MessageDialogBox messageDialogBox = new MessageDialogBox(stage);

            // associate this stage with its controller
            controller.setStage(stage);
            controller.setMessageDialog(messageDialogBox);
            return controller;
        } catch (Throwable ex) {
            // sneakyThrow always throws. The throw only tells the compiler the method cannot fall
            // through without a return.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Controller's initialization method that will call {@link #init()} automatically on behalf
     * of subclasses.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs inside FXMLLoader.load, before createDialog injects the stage and message box.
        init();
    }

    /**
     * Called right after controller's fields has been initialized,
     * subclasses can do initialization using this method.
     */
    protected abstract void init();

    /**
     * Called when confirm button is pressed to validate data entered by
     * the user.
     *
     * @return
     */
    protected abstract boolean validate();

    /**
     * Called right before the dialog box is displayed to the user. Subclasses
     * can set here the data to be displayed on the controls of the view.
     *
     * @param data data for this dialog control.
     */
    protected void populate(T data) {
        displayInput(data);
        load(data);
    }

    /**
     * Called if the confirm button is pressed and all fields are validated. Subclasses
     * can collect data from the view to use it in the code.
     */
    protected void collect(T data) {
        collectInput(data);
        save(data);
    }

    /**
     * Hooks of populate and collect that subclasses override instead of them.
     */
    protected void displayInput(Object data) {
    }

    protected void load(Object data) {
    }

    protected void collectInput(Object data) {
    }

    protected void save(Object data) {
    }

    /**
     * Ensures that the control is not blank. Highlights the control and shows a message if the
     * control's text is null or blank.
     *
     * @param tf
     * @param caption
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireNonBlank(TextInputControl tf, Label caption) throws InvalidInputException {
        String val = tf.getText();
        // Whitespace-only text such as "   " counts as blank. The message is shown before
        // throwing, so validation stops at the first failing field.
        if (val == null || val.trim().isEmpty()) {
            messageDialog.showMessage("Input Validation Error", caption.getText() + " cannot be blank");
            tf.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Ensures that the control is not blank. Highlights the control and shows a message if the
     * control's text is null or blank.
     *
     * @param tf
     * @param caption
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireNonBlank(TextInputControl tf, String caption) throws InvalidInputException {
        String val = tf.getText();
        if (val == null || val.trim().isEmpty()) {
            // Here caption is the whole message, not a label prefixed to "cannot be blank".
            messageDialog.showMessage("Input Validation Error", caption);
            tf.requestFocus();
            throw new InvalidInputException();
        }
    }

    protected void requireInput(TextInputControl tf, String caption) throws InvalidInputException {
        requireNonBlank(tf, caption);
    }

    /**
     * Ensures that the control's value is actually number. Highlights the control and shows a message if the
     * control's value isn't a number.
     *
     * @param tf
     * @param caption
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireNumber(TextInputControl tf, Label caption) throws InvalidInputException {
        // Uses the same int-only test as isNumeric, so "1.5", "" and "3000000000" are all
        // rejected.
        if (!isNumeric(tf.getText())) {
            messageDialog.showMessage("Input Validation Error", caption.getText() + " is not a valid number");
            // Selecting the text lets the user retype the value directly.
            tf.selectAll();
            tf.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Ensures that the control's value is actually number. Highlights the control and shows a message if the
     * control's value isn't a number.
     *
     * @param tf
     * @param caption
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireNumber(TextInputControl tf, String caption) throws InvalidInputException {
        if (!isNumeric(tf.getText())) {
            messageDialog.showMessage("Input Validation Error", caption);
            tf.selectAll();
            tf.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Ensures that at least on of the provided controls has numbers.
     *
     * @param caption
     * @param tfS
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireAnyNumber(String caption, TextInputControl... tfS) throws InvalidInputException {
        // With no controls passed this always fails. Unlike the other helpers, no control receives
        // focus.
        for (TextInputControl tf : tfS) {
            if (isNumeric(tf.getText())) {
                return;
            }
        }
        messageDialog.showMessage("Input Validation Error", caption);
        throw new InvalidInputException();
    }

    /**
     * Ensures that the object is not null.
     *
     * @param caption
     * @param focusys
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireNonNull(Object val, String caption, Node focusys) throws InvalidInputException {
        if (val == null) {
            messageDialog.showMessage("Input Validation Error", caption);
            // focusys is optional here.
            if (focusys != null) {
                focusys.requestFocus();
            }
            throw new InvalidInputException();
        }
    }

    /**
     * Ensures that the collection is not null or empty.
     *
     * @param caption
     * @param focusys
     * @throws InvalidInputException
     */
    @SneakyThrows
    protected void requireNonEmpty(Collection val, String caption, Node focusys) throws InvalidInputException {
        if (val == null || val.isEmpty()) {
            messageDialog.showMessage("Input Validation Error", caption);
            // Unlike requireNonNull, focusys must not be null here.
            focusys.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Sets the int number as text in the control without forcing to reset the
     * control. This can be used can be used in cases like binding a control twoWays
     * to a property but the java converters haven't yet been called since the focus
     * hasn't been changed yet. So this can be used to avoid overriding the user
     * input if force is false. Good cases for using this method is when resting the text
     * to initial values or to perform manual validation.
     *
     * @param tf
     * @param val
     */
    protected void setIntText(TextInputControl tf, int val) {
        setIntText(tf, val, false);
    }

    /**
     * Sets the int number as text in the control without forcing to reset the
     * control. This can be used can be used in cases like binding a control twoWays
     * to a property but the java converters haven't yet been called since the focus
     * hasn't been changed yet. So this can be used to avoid overriding the user
     * input if force is false. Good cases for using this method is when resting the text
     * to initial values or to perform manual validation.
     *
     * @param tf
     * @param val
     * @param force whether to force setting when the text in the field is already the same
     */
    protected void setIntText(TextInputControl tf, int val, boolean force) {
        String s = String.valueOf(val);
        // Without force, setText is skipped when the text already matches, so the field is not
        // rewritten. For val 5, "5" stays as it is and "05" becomes "5".
        if (force) {
            tf.setText(s);
        } else if (!s.equals(tf.getText())) {
            tf.setText(String.valueOf(val));
        }
    }

    /**
     * Sets the double number as text in the control without forcing to reset the
     * control. This can be used can be used in cases like binding a control twoWays
     * to a property but the java converters haven't yet been called since the focus
     * hasn't been changed yet. So this can be used to avoid overriding the user
     * input if force is false. Good cases for using this method is when resting the text
     * to initial values or to perform manual validation.
     *
     * @param tf
     * @param val
     */
    protected void setDoubleText(TextInputControl tf, double val) {
        setDoubleText(tf, val, false);
    }

    /**
     * Sets the double number as text in the control without forcing to reset the
     * control. This can be used can be used in cases like binding a control twoWays
     * to a property but the java converters haven't yet been called since the focus
     * hasn't been changed yet. So this can be used to avoid overriding the user
     * input if force is false. Good cases for using this method is when resting the text
     * to initial values or to perform manual validation.
     *
     * @param tf
     * @param val
     * @param force whether to force setting when the text in the field is already the same
     */
    protected void setDoubleText(TextInputControl tf, double val, boolean force) {
        // String.valueOf(double) always includes a decimal part, e.g. 2 gives "2.0". So a field
        // showing "2" is still replaced.
        String s = String.valueOf(val);
        if (force) {
            tf.setText(s);
        } else if (!s.equals(tf.getText())) {
            tf.setText(String.valueOf(val));
        }
    }

    /**
     * Cleans up the state of the windows to ensure that subsequent invokations of
     * this dialog will show the dialog in it's first default state. Ideally, any reset of
     * controls will be handled by this method. Subclasses can override.
     */
    protected void resetState() {
        // Every show and showAndWait variant calls this first, before populate. Overrides must
        // call super so the cancelled flag is reset.
        setCancelled(true);
    }

    /**
     * Default cancel edit behavior.
     */
    protected void cancelEdit() {
        setCancelled(true);
        stage.close();
    }

    /**
     * Default confirm edit behavior.
     *
     * @return
     */
    protected boolean confirm() {
        // On a failed validation the stage stays open and the flag stays cancelled. collect gets
        // the data field, which DialogController itself never assigns. A subclass must set it, or
        // collect receives null.
        if (validate()) {
            collect(data);
            stage.close();
            setCancelled(false);
            return true;
        } else {
            setCancelled(true);
            return false;
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    protected MessageDialogBox getMessageDialog() {
        return messageDialog;
    }

    public void setMessageDialog(MessageDialogBox messageDialog) {
        this.messageDialog = messageDialog;
    }

    /**
     * Shows the dialog using the previously set title. The dialog will get the focus and
     * it will block the user input. This method returns immediately but it gets
     * executed in the next pulse. The controller must handle proper resetting of the fields
     * if necessary. The cancelled flag is reset and the dialog's title is preserved.
     *
     * @param parentWindow
     */
    public void show(Window parentWindow) {
        show(parentWindow, getTitle());
    }

    /**
     * Shows the dialog with the given title. The dialog will get the focus and
     * it will block the user input. This method returns immediately but it gets
     * executed in the next pulse. The controller must handle proper resetting of the fields
     * if necessary. The cancelled flag is reset and the dialog's title is set to the given title.
     *
     * @param owner
     * @param titleText
     */
    public void show(final Window owner, final String titleText) {
        // Everything runs later on the FX thread. This returns before the dialog is reset or
        // visible, and it may be called from any thread.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                resetState();
                // initOwner throws IllegalStateException once the stage has been shown. A reused
                // dialog must therefore always get the same owner; the check skips the call when
                // it already matches.
                if (stage.getOwner() != owner) {
                    stage.initOwner(owner);
                }
                setTitle(titleText);
                stage.show();
            }
        });
    }

    /**
     * Shows the dialog with the given data and title. The dialog will get the focus and
     * it will block the user input. This method returns immediately but it gets
     * executed in the next pulse. The controller must handle proper resetting of the fields
     * if necessary. The cancelled flag is reset and the dialog's title is set to the given title.
     *
     * @param owner
     * @param titleText
     */
    public void show(final Window owner, final String titleText, final T item) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                resetState();
                // populate follows resetState so the reset does not wipe the values just filled
                // in.
                populate(item);
                if (stage.getOwner() != owner) {
                    stage.initOwner(owner);
                }
                setTitle(titleText);
                stage.show();
            }
        });
    }

    /**
     * Shows the dialog with the given title and waits until the dialog is confirmed or
     * cancelled back by the user.
     *
     * @param owner
     * @param titleText
     */
    public void showAndWait(final Window owner, final String titleText) {
        // Unlike show, this runs immediately and must be called on the FX application thread. It
        // blocks until the stage is hidden. The same owner rule as in show applies.
        resetState();
        if (stage.getOwner() != owner) {
            stage.initOwner(owner);
        }
        setTitle(titleText);
        stage.showAndWait();
    }

    /**
     * Shows the dialog with the given data and title and waits until the dialog is confirmed or
     * cancelled back by the user.
     *
     * @param owner
     * @param titleText
     */
    public void showAndWait(final Window owner, final String titleText, final T item) {
        resetState();
        populate(item);
        if (stage.getOwner() != owner) {
            stage.initOwner(owner);
        }
        setTitle(titleText);

        stage.showAndWait();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets the dialog's title.
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
        // Needs the injected stage; calling this before createDialog finishes throws
        // NullPointerException.
        this.stage.setTitle(title);
    }

    /**
     * Parses integer value of the object returning 0 if the value
     * is not a number.
     *
     * @param val
     * @return
     */
    protected final int parseIntOrZero(Object val) {
        if (val == null) {
            return 0;
        }
        try {
            // parseInt does not trim. "12" gives 12, while " 12", "1.0" and null give 0.
            return Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected final boolean isNumeric(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // Only int values count: "-7" is numeric, but "3.0" and "2147483648" are not.
            Integer.parseInt(obj.toString());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isConfirmed() {
        return !cancelled;
    }

    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws E {
        // E is inferred as RuntimeException at the call site and the cast is erased. Checked
        // exceptions therefore pass through undeclared and unwrapped.
        throw (E) ex;
    }
}
