/*
 * Shows a modal, non-resizable wait dialog attached to an owner window, with a spinning progress
 * indicator, a message and a Cancel button. Each show call decides whether the user may dismiss
 * it. When the dialog is not cancelable, the button is disabled and window close requests are
 * consumed, so only code can close it. Hiding or closing resets the indicator to zero. The Later
 * variants post that work to the JavaFX application thread, so background tasks can end the
 * dialog.
 */
package draravik.ui;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class WaitDialogBox extends Stage
{
	
	private Scene scene;
	private Pane root;
	private ProgressIndicator progressIndicator = new ProgressIndicator();
	private Label lbMessage = new Label();
	private Button btnCancel = new Button("Cancel");
	/**
	 * Read by the close-request handler on every close attempt, and set again by each
	 * showWithMessage call.
	 */
	private boolean cancelable = true;
	
	public WaitDialogBox(Window owner)
	{
		// Owner, modality and style must be set before the stage is first shown, which is why they
		// are fixed here in the constructor.
		initOwner(owner);
		initModality(Modality.WINDOW_MODAL);
		initStyle(StageStyle.UTILITY);

		root = buildLayout();
		scene = new Scene(root);

		bindHandlers();
		setResizable(false);
		setScene(scene);
	}

	private Pane buildLayout()
	{
		HBox panel = new HBox(8);
		panel.setStyle("-fx-padding: 10px;");

		panel.getChildren().add(progressIndicator);

		VBox vb = new VBox(8);

		HBox buttonBar = new HBox();
		// growing spacer that pushes the cancel button to the right
		Label red = new Label("");
		red.setMaxWidth(Integer.MAX_VALUE);
		HBox.setHgrow(red, Priority.ALWAYS);
		buttonBar.getChildren().addAll(red, btnCancel);

		vb.getChildren().addAll(lbMessage, buttonBar);

		panel.getChildren().add(vb);

		return panel;
	}
	
	private void bindHandlers()
	{
		setOnCloseRequest(new EventHandler<WindowEvent>()
		{
			@Override
			public void handle(WindowEvent event)
			{
				consumeCloseIfLocked(event);
			}

			public void consumeCloseIfLocked(WindowEvent event)
			{
				//if not cancellable always consume event
				if (!cancelable)
				{
					event.consume();
				}
			}
		});

		btnCancel.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent t)
			{
				close();
			}
		});
	}

	public void showWithMessage(String message, String subMessage, boolean cancelable)
	{
		this.cancelable = cancelable;
		lbMessage.setText(message);
		setTitle(subMessage == null ? "Please wait..." : subMessage);
		// A value of -1 makes the indicator indeterminate: it spins endlessly until hide or close
		// sets it back to 0.
		progressIndicator.setProgress(-1);
		btnCancel.setDisable(!cancelable);
		centerOnScreen();
		show();
	}

	public void showMessage(String message, boolean cancelable)
	{
		showWithMessage(message, null, cancelable);
	}

	@Override
	public void hide()
	{
		progressIndicator.setProgress(0);
		super.hide();
	}

	@Override
	public void close()
	{
		progressIndicator.setProgress(0);
		super.close();
	}

	public void closeLater()
	{
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				close();
			}
		});
	}

	public void hideLater()
	{
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				hide();
			}
		});
	}	
}
