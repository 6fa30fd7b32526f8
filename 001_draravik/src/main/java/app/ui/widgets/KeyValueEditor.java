/*
 * Shows an editable table of string pairs with a read-only row-number column, and add and remove
 * buttons above it. Rows are KeyValueItem objects held in the table's own item list, which every
 * public method reads or replaces. Text typed into a cell reaches its item only through the
 * columns' commit handlers. Callers load content with setItems or setItemsFromMap and read it back
 * with getItems or toMap.
 */
package app.ui.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class KeyValueEditor extends VBox {
    /**
     * These positions follow the column order in createTable, where the row-number column sits at
     * 0; reordering the columns there breaks setColumnHeaders and both width setters.
     */
    private static final int KEY_COLUMN_INDEX = 1;
    private static final int VALUE_COLUMN_INDEX = 2;

    private static final Image REMOVE_ICON = new Image("/app_icons/minus_sm-16x16.png");
    private static final Image ADD_ICON = new Image("/app_icons/add_sm-16x16.png");

    private Button addButton;
    private Button removeButton;
    private Label placeholderLabel;
    private TableView<KeyValueItem> table;


    public KeyValueEditor() {
        // Layout must run first because wireActions attaches handlers to the buttons and table it
        // creates.
        buildLayout();
        wireActions();
    }

    private void buildLayout() {
        this.addButton = new Button();
        addButton.setGraphic(new ImageView(ADD_ICON));
        Tooltip tooltip = new Tooltip("Add row");
        addButton.setTooltip(tooltip);

        this.removeButton = new Button();
        removeButton.setGraphic(new ImageView(REMOVE_ICON));
        tooltip = new Tooltip("Remove row");
        removeButton.setTooltip(tooltip);

        placeholderLabel = new Label("No content in table");

        table = createTable();
        table.setPlaceholder(placeholderLabel);

        HBox buttonBar = new HBox();
        buttonBar.setSpacing(5F);
        buttonBar.getChildren().addAll(addButton, removeButton);

        getChildren().addAll(buttonBar, (Node) table);
        setSpacing(5F);
        setPrefHeight(USE_COMPUTED_SIZE);
    }

    private TableView createTable() {
        TableView<KeyValueItem> table = new TableView<>();
        table.setEditable(true);
        table.setMinHeight(50D);
        table.setMaxHeight(500D);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // The row-number column is 30 wide and may stretch to at most 50.
        final TableColumn<KeyValueItem, String> indexColumn = createColumn(table, "#");
        int width = 30;
        indexColumn.setPrefWidth(width);
        indexColumn.setMinWidth(width);
        indexColumn.setMaxWidth(width + 20);

        final TableColumn<KeyValueItem, String> keyColumn = new TableColumn<>();
        keyColumn.setText("Key");
        // KeyValueItem has no keyProperty() method, so PropertyValueFactory falls back to getKey()
        // and wraps the value read-only; the cell never writes back by itself, which is why the
        // commit handler below calls setKey.
        keyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        keyColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        keyColumn.setOnEditCommit((CellEditEvent<KeyValueItem, String> e) -> {
            e.getRowValue().setKey(e.getNewValue());
            table.requestFocus();
        });

        final TableColumn<KeyValueItem, String> valueColumn = new TableColumn<>();
        valueColumn.setText("Value");
        // Same fallback as the key column: getValue() is read, and the commit handler stores the
        // edit with setValue.
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        valueColumn.setOnEditCommit((CellEditEvent<KeyValueItem, String> e) -> {
            e.getRowValue().setValue(e.getNewValue());
            table.requestFocus();
        });

        table.getColumns().addAll(indexColumn, keyColumn, valueColumn);

        return table;
    }

    private void wireActions() {
        addButton.setOnAction((e) -> {
            // New rows start with empty strings for both key and value, never null.
            table.getItems().add(new KeyValueItem());
        });

        removeButton.setOnAction((e) -> {
            final ObservableList<KeyValueItem> tableContent = table.getItems();
            System.err.println(tableContent);
            final ObservableList<KeyValueItem> selectedItems = table.getSelectionModel().getSelectedItems();
            // With no selection the last row goes, e.g. three rows and none selected removes the
            // third; an empty table is left as it is.
            if (selectedItems == null || selectedItems.isEmpty()) {
                int lastIdx = tableContent.size();
                if (lastIdx > 0)
                    tableContent.remove(lastIdx - 1);
            } else {
                // The selection is copied first because removing rows changes the live
                // selected-items list while it is being walked.
                new ArrayList<>(selectedItems).forEach(tableContent::remove);
            }
        });
    }

    /**
     * Get the items in the table.
     * All mutating operations performed on the returned list will throw UnsupportedOperationException.
     */
    public List<KeyValueItem> getItems() {
        // The wrapper is a view, so it shows rows added or removed later through the editor.
        return Collections.unmodifiableList(table.getItems());
    }

    /**
     * Converts the editor's key-value pair contents into a map.
     *
     * @return a new non-null HashMap with the editor's contents copied.
     */
    public Map<String, String> toMap() {
        final HashMap<String, String> newMap = new HashMap<>();
        final List<KeyValueItem> items = table.getItems();
        if (items != null) {
            // Rows are put in table order, so for a repeated key the lower row wins: rows (a->1)
            // then (a->2) give {a=2}. Two blank rows collapse into one empty-string key.
            items.forEach(item -> newMap.put(item.getKey(), item.getValue()));
        }
        return newMap;
    }

    /**
     * Set the items in this editor from the provided list of KeyValueItems.
     */
    public void setItems(List<KeyValueItem> list) {
        final ObservableList<KeyValueItem> items = table.getItems();
        items.clear();
        // The given KeyValueItem objects themselves are added, so later edits in the table change
        // the caller's items.
        if (list != null)
            items.addAll(list);
    }

    /**
     * Set the text content in this editor from the provided key-value pairs.
     */
    public void setItemsFromMap(Map<String, String> map) {
        final ObservableList<KeyValueItem> items = table.getItems();
        items.clear();
        if (map != null)
            map.forEach((k, v) -> items.add(new KeyValueItem(k, v)));
    }

    public void setPlaceholderText(String text) {
        placeholderLabel.setText(text);
    }

    public void setColumnHeaders(String keyHeader, String valueHeader) {
        final ObservableList<TableColumn<KeyValueItem, ?>> cols = table.getColumns();
        cols.get(KEY_COLUMN_INDEX).setText(keyHeader);
        cols.get(VALUE_COLUMN_INDEX).setText(valueHeader);
    }

    public void setKeyColumnWidth(int width) {
        table.getColumns().get(KEY_COLUMN_INDEX).setPrefWidth(width);
    }

    public void setValueColumnWidth(int width) {
        table.getColumns().get(VALUE_COLUMN_INDEX).setPrefWidth(width);
    }

    @Override
    public void requestFocus() {
        table.requestFocus();
    }

    private static <S> TableColumn<S, String> createColumn(TableView<S> table, String header) {
        TableColumn<S, String> column = new TableColumn<>(header);
        column.setCellValueFactory(new Callback<CellDataFeatures<S, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<S, String> c) {
                // The number is the item's list position plus one, found by indexOf on each call:
                // the third item shows "3". KeyValueItem does not override equals, so lookup is by
                // identity and an instance added twice shows its first position.
                return new ReadOnlyObjectWrapper<>(table.getItems().indexOf(c.getValue()) + 1 + "");
            }
        });
        // Sorting is off because the numbers come from list position, not from a stored value.
        column.setSortable(false);
        return column;
    }

    /**
     * One table row; toString renders it as (key->value), e.g. (host->local).
     */
    public static class KeyValueItem {
        SimpleStringProperty keyProperty;
        SimpleStringProperty valueProperty;

        public KeyValueItem() {
            this("", "");
        }

        public KeyValueItem(String key, String value) {
            this.keyProperty = new SimpleStringProperty(key);
            this.valueProperty = new SimpleStringProperty(value);
        }

        public String getKey() {
            return keyProperty.get();
        }

        public void setKey(String val) {
            keyProperty.set(val);
        }

        public String getValue() {
            return valueProperty.get();
        }

        public void setValue(String val) {
            valueProperty.set(val);
        }

        @Override
        public String toString() {
            return "(" + keyProperty.get() + "->" + valueProperty.get() + ")";
        }
    }
}
