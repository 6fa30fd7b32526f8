/*
 * Tree cells look up their context menu by the exact runtime class of their item, in a static
 * registry shared by every cell and filled through registerContextMenu.
 */
package app.ui.widgets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;

/**
 * A TreeCell that displays a ContextMenu based on class type.
 */
public class ContextMenuTreeCell extends TreeCell {
    /**
     * Lookup is by exact class, so a subclass of a registered class gets no menu; registering a
     * class again replaces its earlier menu.
     */
    private static final Map<Class, ContextMenu> menusByClass = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);

        // Cells are reused for other rows, so an empty cell must drop the text, graphic and menu
        // of its last item.
        if (empty) {
            setText(null);
            setGraphic(null);
            setContextMenu(null);
        } else {
            final TreeItem treeItem = getTreeItem();
            if (treeItem != null)
                setGraphic(treeItem.getGraphic());
            setText(item.toString());
            setContextMenu(menusByClass.get(item.getClass()));
        }
    }

    /**
     * Set the context menu (associated with specific item classes) to be displayed.
     */
    public static void registerContextMenu(Class c, ContextMenu menu) {
        menusByClass.put(c, menu);
    }

    public static ContextMenu lookupContextMenu(Class c) {
        return menusByClass.get(c);
    }
}
