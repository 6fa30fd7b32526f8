/*
 * Builds the about panel's node tree in code and leaves dismissal to subclasses. The constructor
 * makes every node, then sets its layout and text, then nests the nodes. A header row holds the
 * icon, the title and description column, and the close button. Below it come the disclaimer, a
 * column of three version labels, a read-only license area and a contact line. The fields are
 * protected and final, so a subclass can overwrite label and area text after construction. The
 * close button calls the abstract onCloseClicked, so each subclass decides how the panel goes
 * away.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public abstract class AboutDialogBase extends AnchorPane {

    protected final VBox mainBox;
    protected final HBox headerBox;
    protected final ImageView iconView;
    protected final VBox textBox;
    protected final Text text;
    protected final DropShadow shadow;
    protected final Label descriptionLabel;
    protected final HBox closeRow;
    protected final Button closeButton;
    protected final Label disclaimerLabel;
    protected final VBox versionBox;
    protected final Label buildVersionLabel;
    protected final Label osLabel;
    protected final Label javaLabel;
    protected final TextArea licenseArea;
    protected final Label contactLabel;

    /**
     * The order of the getChildren().add calls at the end sets the on-screen order. Within
     * mainBox, for example, the header comes first and the contact line last.
     */
    public AboutDialogBase() {

        mainBox = new VBox();
        headerBox = new HBox();
        iconView = new ImageView();
        textBox = new VBox();
        text = new Text();
        shadow = new DropShadow();
        descriptionLabel = new Label();
        closeRow = new HBox();
        closeButton = new Button();
        disclaimerLabel = new Label();
        versionBox = new VBox();
        buildVersionLabel = new Label();
        osLabel = new Label();
        javaLabel = new Label();
        licenseArea = new TextArea();
        contactLabel = new Label();

        setId("AnchorPane");
        // -1.0 is JavaFX's USE_COMPUTED_SIZE, so the pane's preferred size comes from its content.
        setPrefHeight(-1.0);
        setPrefWidth(-1.0);

        // Anchoring all four sides makes mainBox stretch with the pane while keeping a 25 px
        // margin on every edge.
        AnchorPane.setBottomAnchor(mainBox, 25.0);
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setAlignment(javafx.geometry.Pos.CENTER);
        mainBox.setId("VBox");
        mainBox.setSpacing(20.0);

        headerBox.setAlignment(javafx.geometry.Pos.CENTER);
        headerBox.setId("HBox");
        headerBox.setPrefWidth(500.0);
        headerBox.setSpacing(8.0);

        // A fit size of 0 together with preserveRatio shows the image at its own pixel size.
        iconView.setFitHeight(0.0);
        iconView.setFitWidth(0.0);
        iconView.setId("imgView");
        iconView.setOpacity(1.0);
        iconView.setPickOnBounds(true);
        iconView.setPreserveRatio(true);
        // The icon must be on the classpath; if it is not, getResource returns null and
        // toExternalForm throws during construction.
        iconView.setImage(new Image(getClass().getResource("/app_icons/wfdloader_icon-48x48.png").toExternalForm()));

        textBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        textBox.setId("VBox");
        textBox.setSpacing(0.0);

        text.setFill(javafx.scene.paint.Color.BLACK);
        text.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        text.setStrokeWidth(0.0);
        text.setText("WFDownloader App (Beta)");

        // Draws a small 1 px shadow, offset down and to the right, behind the title text.
        shadow.setHeight(3.0);
        shadow.setOffsetX(1.0);
        shadow.setOffsetY(1.0);
        shadow.setRadius(1.0);
        shadow.setWidth(3.0);

        text.setEffect(shadow);
        text.setFont(new Font("System Bold", 22.0));

        descriptionLabel.setPrefWidth(351.0);
        descriptionLabel.setText("A smart batch downloading application.");
        descriptionLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        descriptionLabel.setWrapText(true);
        descriptionLabel.setFont(new Font(15.0));

        closeRow.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        closeRow.setId("HBox");
        closeRow.setSpacing(8.0);

        closeButton.setMnemonicParsing(false);
        // The button does nothing itself and forwards to the subclass hook.
        closeButton.setOnAction((ActionEvent event) -> {
            onCloseClicked(event);
        });
        closeButton.setPrefHeight(30.0);
        closeButton.setPrefWidth(79.0);
        closeButton.setText("Close");

        // A 500 px cap with wrapping keeps the long disclaimer as wide as the 500 px header
        // instead of widening the panel.
        disclaimerLabel.setMaxWidth(500.0);
        disclaimerLabel.setPrefHeight(-1.0);
        disclaimerLabel.setPrefWidth(-1.0);
        disclaimerLabel.setText("This software is provided to you freely with no charge. It is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; without even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the Licenses for more details. ");
        disclaimerLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        disclaimerLabel.setWrapText(true);
        disclaimerLabel.setFont(new Font(14.0));

        versionBox.setAlignment(javafx.geometry.Pos.CENTER);
        versionBox.setPrefHeight(-1.0);
        versionBox.setPrefWidth(-1.0);

        buildVersionLabel.setAlignment(javafx.geometry.Pos.CENTER);
        buildVersionLabel.setId("lbOSVersion");
        buildVersionLabel.setMaxWidth(500.0);
        buildVersionLabel.setText("App Build Version: 0.00");
        buildVersionLabel.setWrapText(true);

        osLabel.setAlignment(javafx.geometry.Pos.CENTER);
        osLabel.setMaxWidth(500.0);
        osLabel.setText("OS Version: Windows 98");
        osLabel.setWrapText(true);

        javaLabel.setAlignment(javafx.geometry.Pos.CENTER);
        javaLabel.setMaxWidth(500.0);
        javaLabel.setText("Java version: jdk 1.7.67");
        javaLabel.setWrapText(true);

        // The area is not editable but stays enabled, so the license text can still be scrolled
        // and selected.
        licenseArea.setDisable(false);
        licenseArea.setEditable(false);
        licenseArea.setMaxWidth(500.0);
        licenseArea.setPrefHeight(231.0);
        licenseArea.setPrefWidth(500.0);
        licenseArea.setWrapText(true);
        // The 10 px top margin adds to mainBox's 20 px spacing above the license area.
        VBox.setMargin(licenseArea, new Insets(10.0, 0.0, 0.0, 0.0));

        contactLabel.setText("Contact e-mail: support@mailhost.example");
        contactLabel.setFont(new Font("System Italic", 13.0));

        // The header row reads left to right: the icon, then the title and description column,
        // then the close button row.
        headerBox.getChildren().add(iconView);

        textBox.getChildren().add(text);
        textBox.getChildren().add(descriptionLabel);

        headerBox.getChildren().add(textBox);

        closeRow.getChildren().add(closeButton);

        headerBox.getChildren().add(closeRow);

        mainBox.getChildren().add(headerBox);
        mainBox.getChildren().add(disclaimerLabel);

        versionBox.getChildren().add(buildVersionLabel);
        versionBox.getChildren().add(osLabel);
        versionBox.getChildren().add(javaLabel);

        mainBox.getChildren().add(versionBox);
        mainBox.getChildren().add(licenseArea);
        mainBox.getChildren().add(contactLabel);

        getChildren().add(mainBox);

    }

    /**
     * Called on every close-button action; subclasses hide or dispose of the panel here.
     */
    protected abstract void onCloseClicked(ActionEvent event);
    

}
