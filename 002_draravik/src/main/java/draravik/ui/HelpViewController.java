package draravik.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLImageElement;

/**
 * Loads a help page from the class path into a WebView and, once the page finishes loading,
 * repoints its relative image sources at a given images folder, keeping the jar prefix when the
 * page comes from inside a jar.
 */
public class HelpViewController implements Initializable {

    @FXML
    private WebView wbView;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void loadHelpPage(String url, final String imagesPath) {
        String path = this.getClass().getResource(url).toExternalForm();
        // Everything up to and including the last "!" of a jar URL, e.g. "jar:file:/app.jar!" from
        // "jar:file:/app.jar!/help/index.html"; empty for plain file URLs.
        final String jarPrefix = path != null && path.contains("!") ? path.substring(0, path.lastIndexOf("!") + 1) : "";
        final WebEngine engine = wbView.getEngine();
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> ov,
                    Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    NodeList links = engine.getDocument().getElementsByTagName("img");
                    for (int i = 0; i < links.getLength(); i++) {
                        HTMLImageElement img = (HTMLImageElement) links.item(i);
                        String src = img.getSrc();
                        // Only sources beginning with "images/" are rewritten; with imagesPath
                        // "/help/img", "images/a.png" becomes the jar prefix followed by
                        // "/help/img/a.png".
                        if (!src.startsWith("jar:") && src.startsWith("images/")) {
                            img.setSrc(src.replace("images/", jarPrefix + imagesPath + "/"));
                        }
                    }
                }
            }
        });
        wbView.getEngine().load(path);
    }
}
