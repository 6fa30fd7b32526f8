package draravik.ui;

import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLImageElement;

public class HelpView extends HelpViewBase {

    private ChangeListener<Worker.State> imageListener;

    /**
     * The resource must exist. For a jar URL, the text up to the last "!" becomes the base, and
     * srcs starting "images/" are redirected. For example, "jar:file:/a.jar!/h/x.html" gives the
     * base "jar:file:/a.jar!", and "images/p.png" becomes that base + imagesPath + "/p.png". Outside a
     * jar the base is empty.
     */
    public void loadHelpPage(String resource, String imagesPath) {

        URL url2 = this.getClass().getResource(resource);
        String url3 = url2.toExternalForm();
        String str = "";
        if (url3 != null && url3.contains("!")) {
            str = url3.substring(0, url3.lastIndexOf("!") + 1);
        }
        final String finalPath = str;

        final WebEngine engine = webView.getEngine();
        if (imageListener != null) {
            engine.getLoadWorker().stateProperty().removeListener(imageListener);
        }
        imageListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> prop, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    NodeList imgs = engine.getDocument().getElementsByTagName("img");
                    for (int i = 0; i < imgs.getLength(); i++) {
                        HTMLImageElement img = (HTMLImageElement) imgs.item(i);
                        String src = img.getSrc();

                        if (!src.startsWith("jar:") && src.startsWith("images/")) {
                            // replace rewrites every "images/" in src, not only the leading one.
                            img.setSrc(src.replace("images/", finalPath + imagesPath + "/"));
                        }
                    }
                }
            }
        };
        engine.getLoadWorker().stateProperty().addListener(imageListener);

        webView.getEngine().load(url3);
    }
}
