/*
 * Fills a 700x550 anchor pane with one WebView pinned to all four edges, with its context menu
 * turned off; subclasses load pages through the protected webView field.
 */
package draravik.ui;

import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;

public abstract class HelpViewBase extends AnchorPane {

    protected final WebView webView = new WebView();

    public HelpViewBase() {

        setId("AnchorPane");
        setPrefHeight(550.0);
        setPrefWidth(700.0);

        AnchorPane.setBottomAnchor(webView, 0.0);
        AnchorPane.setLeftAnchor(webView, 0.0);
        AnchorPane.setRightAnchor(webView, 0.0);
        AnchorPane.setTopAnchor(webView, 0.0);
        webView.setContextMenuEnabled(false);
        webView.setDisable(false);
        webView.setPrefHeight(200.0);
        webView.setPrefWidth(200.0);
        getChildren().add(webView);

    }
}
