/*
 * Base for editor dialogs. It holds the stage, the message box, the edited object and a cancelled
 * flag. Each show method calls prepareShow, optionally loadData, sets the owner and title, and
 * then shows the stage. trySave runs validate and, only if it passes, saveData, then closes the
 * stage. The require helpers each show a message and throw InvalidInputException, so a validate
 * implementation can stop at the first failure.
 */
package draravik.ui;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dialog interface for editing object properties, reading and writing to objects as needed.
 * @param <T> The type of the object that will be edited
 */
public abstract class DialogController<T> 
{
	protected Stage stage;
	protected MessageDialogBox messageBox;
	protected String title;
	protected T data;
	/**
	 * Starts true and becomes false only after a successful trySave, so closing the window any
	 * other way reads as cancelled.
	 */
	protected boolean cancelled;
	
	public DialogController()
	{
		this.cancelled = true;
	}
	
	/**
	 * Has the same signature as an FXML controller initializer and hands off to init.
	 */
	public void initialize(URL location, ResourceBundle resources)
	{
		this.init();
	}
	
	protected abstract void init();
	
	protected abstract boolean validate();
	
	protected abstract void loadData(T data);
	
	protected abstract void saveData(T data);
	
	protected void requireNotBlank(TextInputControl field, Label label) throws InvalidInputException
	{
		String val = field.getText();
		if(val == null || val.trim().isEmpty())
		{
			this.messageBox.showOk("Input Validation Error", label.getText() + " cannot be blank");
			field.requestFocus();
			throw new InvalidInputException();
		}
	}
	
	protected void requireNotBlank(TextInputControl field, String message) throws InvalidInputException
	{
		String val = field.getText();
		if(val == null || val.trim().isEmpty())
		{
			this.messageBox.showOk("Input Validation Error", message);
			field.requestFocus();
			throw new InvalidInputException();
		}
	}
	
	/**
	 * Uses isInt, so surrounding spaces make a value invalid: " 5" is rejected.
	 */
	protected void requireNumber(TextInputControl field, Label label) throws InvalidInputException
	{
		if(!this.isInt(field.getText()))
		{
			this.messageBox.showOk("Input Validation Error", label.getText() + " is not a valid number");
			field.selectAll();
			field.requestFocus();
			throw new InvalidInputException();
		}
	}
	
	protected void requireNumber(TextInputControl field, String message) throws InvalidInputException
	{
		if(!this.isInt(field.getText()))
		{
			this.messageBox.showOk("Input Validation Error", message);
			field.selectAll();
			field.requestFocus();
			throw new InvalidInputException();
		}
	}
	
	/**
	 * Passes as soon as any field holds a whole number; with no fields it always fails, and unlike
	 * the other checks it moves no focus.
	 */
	protected void requireAnyNumber(String message, TextInputControl ... fields) throws InvalidInputException
	{
		for(TextInputControl f : fields)
		{
			if(this.isInt(f.getText()))
			{
				return;
			}
		}
		
		this.messageBox.showOk("Input Validation Error", message);
		throw new InvalidInputException();
	}
	
	protected void requireNonNull(Object val, String message, Node control) throws InvalidInputException
	{
		if(val == null)
		{
			this.messageBox.showOk("Input Validation Error", message);
			if(control != null) control.requestFocus();
			throw new InvalidInputException();
		}
	}
	
	protected void requireNonEmpty(Collection<?> col, String message, Node control) throws InvalidInputException
	{
		if(col == null || col.isEmpty())
		{
			this.messageBox.showOk("Input Validation Error", message);
			control.requestFocus();
			throw new InvalidInputException();
		}
	}
	
	protected void setIntText(TextInputControl tic, int val)
	{
		this.setIntText(tic, val, false);
	}
	
	/**
	 * Writes the text only when force is set or the field shows something else; for example, 5
	 * against existing "5" leaves the field untouched.
	 */
	protected void setIntText(TextInputControl tic, int val, boolean force)
	{
		String str = String.valueOf(val);
		if(force)
		{
			tic.setText(str);
		}
		else if(!str.equals(tic.getText()))
		{
			tic.setText(String.valueOf(val));
		}
	}
	
	protected void setDoubleText(TextInputControl tic, double val)
	{
		this.setDoubleText(tic, val, false);
	}
	
	protected void setDoubleText(TextInputControl tic, double val, boolean force)
	{
		String str = String.valueOf(val);
		if(force)
		{
			tic.setText(str);
		}
		else if(!str.equals(tic.getText()))
		{
			tic.setText(String.valueOf(val));
		}
	}
	
	/**
	 * Unlike requireNotBlank, text made only of spaces counts as not blank here.
	 */
	protected boolean isBlank(TextInputControl tic)
	{
		String s = tic.getText();
		
		return (s == null || s.isEmpty());
	}
	
	protected void prepareShow()
	{
		this.setCancelled(true);
	}
	
	protected void cancelEdit()
	{
		this.setCancelled(true);
		this.stage.close();
	}
	
	/**
	 * On failure the stage stays open so the user can correct the input.
	 */
	protected boolean trySave()
	{
		if(this.validate())
		{
			this.saveData(this.data);
			this.stage.close();
			this.setCancelled(false);
			return true;
		}
		else
		{
			this.setCancelled(true);
			return false;
		}
	}
	
	public void setStage(Stage stage)
	{
		this.stage = stage;
	}
	
	protected MessageDialogBox getMessageBox()
	{
		return this.messageBox;
	}
	
	public void setMessageBox(MessageDialogBox messageBox)
	{
		this.messageBox = messageBox;
	}
	
	public void showFor(Window owner)
	{
		this.showLater(owner, this.getTitle());
	}
	
	/**
	 * Queues the work on the JavaFX application thread, so it can be called from other threads. A
	 * stage's owner can only be set before it is first shown, so a later call with a different
	 * owner throws IllegalStateException.
	 */
	public void showLater(Window owner, String title)
	{
		Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					DialogController.this.prepareShow();
					if(DialogController.this.stage.getOwner() != owner)
					{
						DialogController.this.stage.initOwner(owner);
					}
					DialogController.this.setTitle(title);
					DialogController.this.stage.show();
				}
			});
	}
	
	/**
	 * Runs loadData after prepareShow so the loaded values replace the reset defaults.
	 */
	public void showLaterWithData(Window owner, String title, T data)
	{
		Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					DialogController.this.prepareShow();
					DialogController.this.loadData(data);
					if(DialogController.this.stage.getOwner() != owner)
					{
						DialogController.this.stage.initOwner(owner);
					}
					DialogController.this.setTitle(title);
					DialogController.this.stage.show();
				}
			});
	}
	
	/**
	 * Blocks until the stage closes, so callers can read isConfirmed right after it returns;
	 * showAndWait must be called on the JavaFX application thread.
	 */
	public void showModal(Window owner, String title)
	{
		this.prepareShow();
		if(this.stage.getOwner() != owner)
		{
			this.stage.initOwner(owner);
		}
		this.setTitle(title);
		this.stage.showAndWait();
	}
	
	public void showModalWithData(Window owner, String title, T data)
	{
		this.prepareShow();
		this.loadData(data);
		if(this.stage.getOwner() != owner)
		{
			this.stage.initOwner(owner);
		}
		this.setTitle(title);
		this.stage.showAndWait();
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
		this.stage.setTitle(title);
	}
	
	/**
	 * Example: "12" gives 12, while "12a", a null value or a number beyond the int range gives 0.
	 */
	protected final int parseIntOrZero(Object o)
	{
		if(o == null)
		{
			return 0;
		}
		
		int val;
		
		try
		{
			String str = o.toString();
			val = Integer.parseInt(str);
		}
		catch(NumberFormatException ex)
		{
			val = 0;
		}
		
		return val;
	}

	/**
	 * Catches any exception, so any object whose text does not parse as an int yields false.
	 */
	protected final boolean isInt(Object o)
	{
		if(o == null)
		{
			return false;
		}
		else
		{
			boolean isInt;
			try
			{
				String str = o.toString();
				Integer.parseInt(str);
				isInt = true;
			}
			catch(Exception ex)
			{
				isInt = false;
			}

			return isInt;
		}
	}
	
	public boolean isCancelled()
	{
		return this.cancelled;
	}
	
	public boolean isConfirmed()
	{
		return !this.cancelled;
	}
	
	protected void setCancelled(boolean val)
	{
		this.cancelled = val;
	}
	
	/**
	 * Carries no message, because each check has already shown its message before throwing.
	 */
	public static class InvalidInputException extends Exception
	{

	}
}
