/*
 * Sets up the download table with six columns, multi-row selection and the given context menu: a
 * row-number column first, then five columns bound to item properties by name. The caller supplies
 * both the table and the menu, and initialize applies them.
 */
package draravik.ui.misc;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import draravik.objects.WFDownloadItem;

public class WFTableInitializer {
    private final TableView<WFDownloadItem> table;
    private final ContextMenu contextMenu;
    
    public WFTableInitializer(TableView<WFDownloadItem> wfTable, ContextMenu contextMenu){
        this.table = wfTable;
        this.contextMenu = contextMenu;
    }


    /**
     * Selection is set to MULTIPLE so the context-menu actions can act on several rows at once.
     */
    public void initialize() {

       setupColumns(table);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
      table.setContextMenu(contextMenu);
    }


  private void setupColumns(TableView<WFDownloadItem> view) {
    List cols = new ArrayList<>();
    

    TableColumn indexCol = createIndexColumn(view, "#");
    indexCol.setMinWidth(30);
    indexCol.setPrefWidth(40);
    cols.add(indexCol);

    // Only File Name gets a minimum width (350); the other property columns keep just the shared
    // preferred width of 110.
    TableColumn fileNameCol = createPropertyColumn("File Name", "fileName");
    fileNameCol.setMinWidth(350);
    cols.add(fileNameCol);

    cols.add(createPropertyColumn("Size", "size"));

    cols.add(createPropertyColumn("Progress", "progress"));
    cols.add(createPropertyColumn("Transfer Rate", "transferRate"));
    cols.add(createPropertyColumn("Time Left", "timeLeft"));

    view.getColumns().setAll(cols);
}

  
  /**
   * Passes -1 as the width, which makes the helper skip setMinWidth.
   */
  private <S, T> TableColumn<S, T> createPropertyColumn(String colName, final String propertyName) {
      return createPropertyColumnWithWidth(colName, propertyName, -1);
  } 

    private <S, T> TableColumn<S, T> createPropertyColumnWithWidth(String colName, final String propertyName, int width) {
        TableColumn<S, T> col = new TableColumn<>(colName);
        // PropertyValueFactory looks up the named property on each row item, e.g. "fileName" reads
        // the item's fileNameProperty() or getFileName().
        col.setCellValueFactory(new PropertyValueFactory(propertyName));
        if(width > 0){
            col.setMinWidth(width);
        }
        col.setPrefWidth(110);  
        return col;
  }
  
  /**
   * Creates a column that shows the index of a row.
   */
  private <S> TableColumn<S,String> createIndexColumn(final TableView<S> view, final String colName) {
      TableColumn<S,String> col = new TableColumn<>(colName);

      col.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<S, String>, ObservableValue<String>>() {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<S, String> p) {

            // The number is the row's position in the table's item list plus one, so the first row
            // shows "1"; an item present twice shows its first position.
            return new ReadOnlyObjectWrapper(view.getItems().indexOf(p.getValue()) + 1 + "");
        }
      });

      // Sorting is off because the values come from row positions, not from the items' data.
      col.setSortable(false);
      return col;
}
}
