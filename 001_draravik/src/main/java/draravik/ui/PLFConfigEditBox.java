/*
 * Edits the values of a SiteParams object in a dialog built on EditorDialog. loadData passes the
 * object to populate, which adds one row per runtime parameter, each with a radio group of its
 * allowed values. saveData passes it to saveOptions, which writes each row's selected value back
 * with setValue. prepareShow empties the rows and the status text, and hasOptions records whether
 * the children are OptionRow instances or only the placeholder label.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.talnovik.wfdownloader.linksfetcher.fetch.model.RuntimeParam;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteParams;

/**
 * Lets the user pick one value for each option of a links fetcher config.
 */
public class PLFConfigEditBox extends EditorDialog {

    private Button acceptButton;
    private Button cancelButton;

    private Label statusLabel;
    private Label emptyLabel;

    private VBox optionsBox;

    /**
     * True only after populate has added OptionRow children; saveOptions relies on it because the
     * placeholder label is not an OptionRow and casting it would fail.
     */
    private boolean hasOptions;

    public PLFConfigEditBox() {
        setTitle("Links Preference Box");
        buildLayout();
    }

    private void buildLayout() {

        // root belongs to the base class and is cast back to VBox here to set spacing, padding and
        // size limits.
        root = new VBox();
        VBox rootBox = (VBox)root;
        rootBox.setSpacing(12);
        rootBox.setPadding(new Insets(20, 20, 20, 20));
        rootBox.setMinHeight(150);
        rootBox.setMaxWidth(650);

        statusLabel = new Label();
        emptyLabel = new Label("Nothing to set");

        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");

        acceptButton.setOnAction(e -> trySave());
        cancelButton.setOnAction(e -> cancelEdit());

        HBox buttonsBox = new HBox(acceptButton, cancelButton);
        buttonsBox.setSpacing(8);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);

        optionsBox = new VBox();
        VBox.setVgrow(optionsBox, Priority.ALWAYS);

        VBox headerBox = new VBox();
        headerBox.setSpacing(4);
        headerBox.getChildren().addAll(statusLabel, new Separator(Orientation.HORIZONTAL));

        root.getChildren().addAll(headerBox, optionsBox, buttonsBox);

        Scene scene = new Scene(root);
        setScene(scene);
    }

    @Override
    protected void prepareShow() {
        // Clears the rows from an earlier populate so that a new object's options are not appended
        // to the old ones.
        hasOptions = false;
        statusLabel.setText(null);
        optionsBox.getChildren().clear();
    }

    @Override
    protected boolean validate() {
        // Any state is accepted: a row with allowed values starts with its first button selected,
        // so it already has a choice.
        return true;
    }

    protected void populate(SiteParams data) {
        this.data = data;
        statusLabel.setText("Set preference for " + ((SiteParams)this.data).getSiteId());
        List<RuntimeParam> optionList = ((SiteParams)this.data).getParameters();
        if (optionList != null && !optionList.isEmpty()) {
            optionList.forEach(opt -> {
                OptionRow optionRow = new OptionRow(opt);
                // Replaces the default first-button selection with the stored value when a button
                // has exactly that text; otherwise the first value stays selected.
                optionRow.selectValue(((SiteParams)this.data).getValue(opt));
                optionsBox.getChildren().add(optionRow);
            });
            hasOptions = true;
        } else {
            // A null or empty parameter list shows the placeholder instead, and a later save then
            // writes nothing.
            optionsBox.getChildren().add(emptyLabel);
            hasOptions = false;
        }
    }

    protected void saveOptions(SiteParams data) {
        List<Node> rows = optionsBox.getChildren();
        if (rows != null && hasOptions) {
            rows.forEach(r -> {
                // The cast holds because, when hasOptions is true, every child was added as an
                // OptionRow.
                OptionRow row = (OptionRow)r;
                data.setValue(row.getOption(), row.selectedValue());
            });
        }
    }

    @Override
    protected void saveData(Object data) {
        saveOptions((SiteParams)data);
    }

    @Override
    protected void loadData(Object data) {
        populate((SiteParams)data);
    }

    /**
     * One row per parameter: the name label followed by a wrapping pane of radio buttons in one
     * toggle group, one button per allowed value.
     */
    private static class OptionRow extends HBox {
        private final Label nameLabel;
        private List<RadioButton> radioButtons;
        private final ToggleGroup toggleGroup;
        private final RuntimeParam option;

        private OptionRow(RuntimeParam option) {
            nameLabel = new Label(option.getName());

            this.option = option;

            toggleGroup = new ToggleGroup();
            createRadioButtons(option.getAllowedValues());
            layoutRow();
        }

        private void createRadioButtons(List<String> values) {
            // With null or no allowed values, radioButtons stays null and the row shows only the
            // name. selectedValue then returns null, so setValue receives null for that option.
            if (values != null && !values.isEmpty()) {
                radioButtons = new ArrayList<>();
                values.forEach(v -> {
                    RadioButton button = new RadioButton(v);
                    button.setToggleGroup(toggleGroup);
                    radioButtons.add(button);
                });
                radioButtons.get(0).setSelected(true);
            }
        }

        private void layoutRow() {
            this.setSpacing(10);
            FlowPane radioButtonsBox = new FlowPane();
            radioButtonsBox.setHgap(8);
            if (radioButtons != null) radioButtonsBox.getChildren().addAll(radioButtons);
            this.getChildren().addAll(nameLabel, radioButtonsBox);
        }

        private String selectedValue() {
            Toggle sel = toggleGroup.getSelectedToggle();
            if (sel != null) {
                RadioButton radioButton = (RadioButton)sel;
                return radioButton.getText();
            }
            // Null when nothing in the group is selected, as for a row with no allowed values.
            return null;
        }

        public RuntimeParam getOption() {
            return option;
        }

        private void selectValue(String value) {
            if (value != null && radioButtons != null) {
                // The match is exact and case-sensitive; if an allowed value appears twice, the
                // first matching button is chosen.
                Optional<RadioButton> found = radioButtons.stream().filter(btn -> btn.getText().equals(value)).findFirst();
                if (found.isPresent()) {
                    found.get().setSelected(true);
                }
            }
        }
    }
}
