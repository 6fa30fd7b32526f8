package draravik.ui;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.talnovik.wfdownloader.FileExistsAction;
import org.talnovik.wfdownloader.utils.HttpRequestMethod;

import app.ui.widgets.KeyValueEditor;
import draravik.objects.DownloadItemProperties;

/**
 * Dialog for one download item's properties: address, credentials, timeouts, request headers,
 * referrer, request method and conflict action. The values are copied back into the given
 * DownloadItemProperties only when the dialog is accepted.
 */
public class DownloadItemPropertiesEditBox extends EditorDialog<DownloadItemProperties>
{
	protected final VBox contentBox = new VBox();
	protected final GridPane gridPane = new GridPane();
	protected final Label addressLabel = new Label("Address");
	protected final TextField addressField = new TextField();
	protected final Label usernameLabel = new Label("Username");
	protected final TextField usernameField = new TextField();
	protected final Label passwordLabel = new Label("Password");
	protected final PasswordField passwordField = new PasswordField();
	protected final Label connectTimeoutLabel = new Label("Connect timeout (ms)");
	protected final TextField connectTimeoutField = new TextField();
	protected final Label readTimeoutLabel = new Label("Read timeout (ms)");
	protected final TextField readTimeoutField = new TextField();
	protected final Label referrerLabel = new Label("Referrer");
	protected final TextField referrerField = new TextField();
	protected final Label methodLabel = new Label("Request method");
	protected final ComboBox<HttpRequestMethod> methodCombo = new ComboBox<>();
	protected final Label conflictLabel = new Label("Download conflict action");
	protected final ComboBox<FileExistsAction> conflictCombo = new ComboBox<>();
	protected final Label headersLabel = new Label("Request headers");
	protected final KeyValueEditor headersEditor = new KeyValueEditor();
	protected final HBox buttonBox = new HBox();
	protected final Button acceptButton = new Button("Accept");
	protected final Button cancelButton = new Button("Cancel");

	public DownloadItemPropertiesEditBox()
	{
		root = new AnchorPane();
		root.setMinWidth(560.0);

		methodCombo.getItems().addAll(HttpRequestMethod.GET, HttpRequestMethod.POST, HttpRequestMethod.HEAD);
		conflictCombo.getItems().addAll(FileExistsAction.values());
		headersEditor.setColumnHeaders("Header", "Value");
		headersEditor.setPlaceholderText("No extra headers");

		gridPane.setHgap(8.0);
		gridPane.setVgap(8.0);
		gridPane.addRow(0, addressLabel, addressField);
		gridPane.addRow(1, usernameLabel, usernameField);
		gridPane.addRow(2, passwordLabel, passwordField);
		gridPane.addRow(3, connectTimeoutLabel, connectTimeoutField);
		gridPane.addRow(4, readTimeoutLabel, readTimeoutField);
		gridPane.addRow(5, referrerLabel, referrerField);
		gridPane.addRow(6, methodLabel, methodCombo);
		gridPane.addRow(7, conflictLabel, conflictCombo);
		addressField.setPrefWidth(380.0);
		conflictCombo.setMaxWidth(Double.MAX_VALUE);

		contentBox.setSpacing(10.0);
		contentBox.getChildren().addAll(gridPane, headersLabel, headersEditor);
		AnchorPane.setLeftAnchor(contentBox, 25.0);
		AnchorPane.setRightAnchor(contentBox, 25.0);
		AnchorPane.setTopAnchor(contentBox, 25.0);
		AnchorPane.setBottomAnchor(contentBox, 70.0);

		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.setSpacing(8.0);
		buttonBox.getChildren().addAll(acceptButton, cancelButton);
		AnchorPane.setBottomAnchor(buttonBox, 25.0);
		AnchorPane.setRightAnchor(buttonBox, 25.0);
		acceptButton.setOnAction(event -> trySave());
		cancelButton.setOnAction(event -> cancelEdit());

		root.getChildren().addAll(contentBox, buttonBox);
		setScene(new Scene(root));
	}

	@Override
	protected boolean validate()
	{
		try
		{
			this.requireNotBlank(this.addressField, this.addressLabel);
			this.requireNumber(this.connectTimeoutField, this.connectTimeoutLabel);
			this.requireNumber(this.readTimeoutField, this.readTimeoutLabel);
		}
		catch(InvalidInputException ex)
		{
			return false;
		}
		return true;
	}

	@Override
	protected void loadData(DownloadItemProperties data)
	{
		this.data = data;
		this.addressField.setText(data.getAddress());
		this.usernameField.setText(data.getUsername());
		this.passwordField.setText(data.getPassword());
		this.setIntText(this.connectTimeoutField, data.getConnectTimeout(), true);
		this.setIntText(this.readTimeoutField, data.getReadTimeout(), true);
		this.referrerField.setText(data.getReferrer());
		this.methodCombo.getSelectionModel().select(HttpRequestMethod.isHead(data.getRequestMethod()) ? HttpRequestMethod.HEAD
				: HttpRequestMethod.isGet(data.getRequestMethod()) ? HttpRequestMethod.GET : HttpRequestMethod.POST);
		this.conflictCombo.getSelectionModel().select(data.getFileExistsAction() == null
				? FileExistsAction.ASK_WHAT_TO_DO : data.getFileExistsAction());
		this.headersEditor.setItemsFromMap(data.getHeaders());
	}

	@Override
	protected void saveData(DownloadItemProperties data)
	{
		data.setAddress(this.addressField.getText().trim());
		data.setUsername(this.usernameField.getText());
		data.setPassword(this.passwordField.getText());
		data.setConnectTimeout(this.parseIntOrZero(this.connectTimeoutField.getText()));
		data.setReadTimeout(this.parseIntOrZero(this.readTimeoutField.getText()));
		data.setReferrer(this.referrerField.getText());
		data.setRequestMethod(this.methodCombo.getSelectionModel().getSelectedItem().name());
		data.setFileExistsAction(this.conflictCombo.getSelectionModel().getSelectedItem());
		Map<String, String> headers = this.headersEditor.toMap();
		// Rows left without a header name are dropped.
		headers.remove("");
		data.setHeaders(headers);
	}
}
