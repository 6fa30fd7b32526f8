/*
 * Builds a single shared About popup and fills it with the licence text, an app build label and
 * the running OS name and Java version. The first call to getInstance loads the FXML, takes the
 * controller that the FXML load created, runs init on it and places the loaded pane inside that
 * controller's popup. Later calls return the same controller, so getPopup always returns the same
 * popup.
 */
package draravik.ui;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Popup;

import draravik.util.TextUtils;

public class AboutDialogController implements Initializable {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AboutDialogController instance;
	
	/**
	 * Created in init, before the loaded pane is added to its content.
	 */
	private Popup popup;
	
	@FXML private ImageView imgVLogo;
	@FXML private Color x1;
	@FXML private Font x3;
	@FXML private Button btnClose;
	@FXML private TextArea taLicenses;
	@FXML private Label lbOSVersion; 
	@FXML private Label lbJavaVersion;
	@FXML private Label lbAppVersion;
	
	private void init() {
		popup = new Popup();
		// Auto-hide closes the popup when focus moves elsewhere, in addition to the Close button.
		popup.setAutoHide(true);
		// Replaces the text area's default context menu with an empty one.
		taLicenses.setContextMenu(new ContextMenu());
		
		String licensesText;
		// All four setText calls share one try, so if reading the licence resource throws, the
		// version labels are left unset as well.
		try {
			licensesText = TextUtils.readResource("/licenses/Licenses.txt");
			taLicenses.setText(licensesText);
			lbAppVersion.setText("App Build Version: Beta-0.60");
			lbOSVersion.setText("Operating System: " + System.getProperty("os.name"));
			lbJavaVersion.setText("Java: " + System.getProperty("java.version"));
		}
		catch(Exception ignored) {}
	}
	
	public static AboutDialogController getInstance() {
		try {
			if(instance == null) {
				FXMLLoader loader = new FXMLLoader();
				// Sets the package folder as the loader's base location, so relative references
				// inside the FXML resolve against it.
				loader.setLocation(AboutDialogController.class.getResource("/draravik/ui"));
				Pane pane;
				try (InputStream fxmlStream = AboutDialogController.class.getResource("/draravik/ui/AboutDialog.fxml").openStream()) {
					pane = loader.load(fxmlStream);
				}
				pane.setStyle("-fx-background-color: white; -fx-border-color: black;");
				// The controller comes from the FXML load, not from a constructor call here, so
				// init must run on this instance.
				instance = loader.getController();
				instance.init();
				
				instance.popup.getContent().add(pane);
			}	 			
			
			return instance;
		} catch (Throwable e) {
			// The original throwable, including a checked IOException from the stream, reaches the
			// caller unwrapped.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		
	}
	
	@FXML 
	private void btnClose(ActionEvent evt) {
		popup.hide();
	}

	public Popup getPopup() {
		return popup;
	}

	// Rethrows any throwable unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
