/*
 * Static JavaFX helpers for the user interface. They cover a lazily created directory chooser and
 * size formatter, opening files and URLs on the desktop, scrolling a ScrollPane toward a node, and
 * filling a text field from a directory dialog. They also cover a copy menu for labels and table
 * column factories. chooseDirectoryInto reuses the one DirectoryChooser from getDirectoryChooser,
 * so a title or initial directory set by one call carries into the next unless overwritten. The
 * class has no instances.
 */
package draravik.parse;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.util.Callback;

import org.talnovik.wfdownloader.utils.SizeFormatter;

public class FxSupport {

  private static final Logger LOGGER = Logger.getLogger(FxSupport.class.getName());

  /**
   * Created on first use and kept for the life of the class, shared by every caller of
   * chooseDirectoryInto.
   */
  private static DirectoryChooser directoryChooser;
  private static SizeFormatter sizeFormatter;

  private FxSupport() {
  }

  public static synchronized DirectoryChooser getDirectoryChooser() {
    if (directoryChooser == null) {
      directoryChooser = new DirectoryChooser();
    }
    return directoryChooser;
  }

  /**
   * Creates the formatter on the first call and hands back that same object afterwards.
   */
  public static SizeFormatter getSizeFormatter() {
    if (sizeFormatter == null) {
      sizeFormatter = new SizeFormatter();
    }
    return sizeFormatter;
  }

  /**
   * Opens the file with the system's default application on a new background thread, so the caller
   * never blocks. If Desktop is unsupported nothing happens, and IO errors are only logged.
   */
  public static void openFile(File file) {
    new Thread(() -> {
      try {
        if (Desktop.isDesktopSupported()) {
          Desktop.getDesktop().open(file);
        }
      } catch (IOException ex) {
        LOGGER.log(Level.SEVERE, "Error opening file " + file.getAbsolutePath(), ex);
      }
    }).start();
  }

  /**
   * Same pattern as openFile, using the default browser. A malformed URL is logged as a
   * URISyntaxException rather than thrown to the caller.
   */
  public static void openUrl(String url) {
    new Thread(() -> {
      try {
        if (Desktop.isDesktopSupported()) {
          Desktop.getDesktop().browse(new URI(url));
        }
      } catch (IOException | URISyntaxException ex) {
        LOGGER.log(Level.SEVERE, "Error opening url " + url, ex);
      }
    }).start();
  }

  /**
   * When the node lies wholly above or below the viewport, shifts the scroll value by the node's
   * scene position over the content height. A node that overlaps the viewport leaves the value
   * unchanged. For example, content 2000 high, viewport 400 and a node starting at 1000 give
   * yOffset (1000+400)/2000 = 0.7, which is added to the current value.
   */
  public static void scrollToNode(ScrollPane scrollPane, Node node) {
    Bounds viewportBounds = scrollPane.getViewportBounds();
    double contentHeight = scrollPane.getContent().localToScene(scrollPane.getContent().getBoundsInLocal()).getHeight();
    double nodeStart = node.localToScene(node.getBoundsInLocal()).getMinY();
    double nodeEnd = node.localToScene(node.getBoundsInLocal()).getMaxY();
    double yOffset = 0;
    double origVV = scrollPane.getVvalue();
    if (nodeEnd < 0) { // node is before viewport
      yOffset = (nodeStart - viewportBounds.getHeight()) / contentHeight;
    } else if (nodeStart > viewportBounds.getHeight()) {
      yOffset = (nodeStart + viewportBounds.getHeight()) / contentHeight;
    }
    scrollPane.setVvalue(origVV + yOffset);
  }

  /**
   * Shows a modal dialog, and the target's text is replaced only when a directory is chosen, so
   * cancelling keeps the current value. A null initialDirectory leaves the shared chooser's
   * earlier initial directory in place.
   */
  public static void chooseDirectoryInto(Window ownerWindow, String title, File initialDirectory, TextInputControl target) {
    DirectoryChooser chooser = getDirectoryChooser();
    chooser.setTitle(title);
    if (initialDirectory != null) {
      chooser.setInitialDirectory(initialDirectory);
    }
    File selectedDirectory = chooser.showDialog(ownerWindow);
    if (selectedDirectory != null) {
      target.setText(selectedDirectory.getAbsolutePath());
    }
  }

  /**
   * The copy action reads the label's text at the moment of the click, not at this call, and puts
   * it on the system clipboard. The icon is optional.
   */
  public static void addCopyMenu(Label label, Image img) {
    MenuItem copyMenuItem = new MenuItem("Copy");
    if (img != null) {
      copyMenuItem.setGraphic(new ImageView(img));
    }
    copyMenuItem.setOnAction((ActionEvent e) -> {
      final Clipboard clipboard = Clipboard.getSystemClipboard();
      final ClipboardContent content = new ClipboardContent();
      content.putString(label.getText());
      clipboard.setContent(content);
    });
    // Replaces any context menu the label already had.
    label.setContextMenu(new ContextMenu(copyMenuItem));

  }

  /**
   * Shows each row's 1-based position by looking the item up in the table's current list, so the
   * third item shows "3". Sorting is disabled because the numbers come from position, not from a
   * row property. indexOf scans the list for each cell and returns the first match, so equal items
   * show the same number.
   */
  public static <S> TableColumn<S, String> createRowNumberColumn(TableView<S> table, String title) {
    TableColumn<S, String> column = new TableColumn<>(title);
    column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<S, String>, ObservableValue<String>>() {
      @Override
      public ObservableValue<String> call(TableColumn.CellDataFeatures<S, String> p) {
        // p.getValue() returns the S instance for a particular TableView row
        return new ReadOnlyObjectWrapper<>(table.getItems().indexOf(p.getValue()) + 1 + "");
      }
    });
    column.setSortable(false);
    return column;
  }

  /**
  * Easy way of creating columns for a table. The min width is not specified.
  */
  public static <S, T> TableColumn<S, T> createColumn(String columnTitle, String propertyName) {
    // Passing -1 makes createColumnWithMinWidth skip setting a minimum width.
    return createColumnWithMinWidth(columnTitle, propertyName, -1);
  }

  /**
   * Easy way of creating columns for a table. If min width is greater than 0, it is set.
   */
  public static <S, T> TableColumn<S, T> createColumnWithMinWidth(String columnTitle, String propertyName, int minWidth) {
    TableColumn<S, T> column = new TableColumn<>(columnTitle);
    // PropertyValueFactory reads the value from the row object's property named propertyName,
    // through its nameProperty() method or a getter.
    column.setCellValueFactory(new PropertyValueFactory<S, T>(propertyName));
    if (minWidth > 0) {
      column.setMinWidth(minWidth);
    }
    // Every column starts with a preferred width of 110, whatever minWidth is given.
    column.setPrefWidth(110.0);
    return column;
  }
}
