/*
 * Shows one shared about panel inside an auto-hiding popup. The first getInstance call builds the
 * panel, and init fills in the license text, app version, operating system and Java version, then
 * puts the panel into the popup. Callers show it through getPopup, and the close button hides the
 * popup again.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;

import draravik.DraraVik;
import draravik.parse.TextUtils;

public class AboutDialog extends AboutDialogBase {

    /** The popup we will use to display the dialog. **/
    private Popup popup;
    
    /**
     * Creates the popup and fills the labels. It runs once, from getInstance, before the panel is
     * added to the popup.
     */
    private void init() {
        popup = new Popup();
        popup.setAutoHide(true);

        // disable context menu for the text area
        licenseArea.setContextMenu(new ContextMenu());

        try {
            String txtMsg = TextUtils.readResourceText("/licenses/Licenses.txt");
            licenseArea.setText(txtMsg);

            // set application build version
            buildVersionLabel.setText("App Build Version: " + DraraVik.version);

            // get operating system
            osLabel.setText("Operating System: " + System.getProperty("os.name"));
            // get java version
            javaLabel.setText("Java: " + System.getProperty("java.version"));
        } catch (Exception ex) {}
    }
    
    private static AboutDialog instance;
    
    /**
     * Builds, styles and wires the panel only on the first call, so later calls return the same
     * panel and the same popup.
     */
    public static AboutDialog getInstance() {
        if (instance == null) {
            AboutDialog dlg = new AboutDialog();
            dlg.setStyle("-fx-background-color: white; -fx-border-color: black;");
            instance = dlg;
            // init has to run before the next line, because it creates the popup that the panel is
            // added to; without it the popup field is still null.
            instance.init();
            instance.popup.getContent().add(dlg);
        }
        
        return instance;
    }

    @Override
    protected void onCloseClicked(ActionEvent event) {
        popup.hide();
    }

    public Popup getPopup() {
        return popup;
    }
}
