/*
 * Sets up the batch tree with one shared "All Batches" root, the caller's context menu, a
 * BatchItemTreeCell for each row and the caller's selection listener. The root job is a single
 * static instance shared by every initializer, and initialize applies all of this to the given
 * tree.
 */
package draravik.ui.misc;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import draravik.DownloadJob;

public class WFTreeInitializer {
    public final static DownloadJob allBatches = createAllBatchesRoot();
    private final TreeView<DownloadJob> tree;
    private final ContextMenu contextMenu;
    private final ChangeListener<TreeItem<DownloadJob>> selectListener;
    
    public WFTreeInitializer(TreeView<DownloadJob> wftree, ContextMenu contextMenu, ChangeListener<TreeItem<DownloadJob>> selectListener){
        this.tree = wftree;
        this.contextMenu = contextMenu;
        this.selectListener = selectListener;
    }


    public void initialize() {
      tree.setContextMenu(contextMenu);
      tree.setRoot(new TreeItem<>(allBatches));
      // The later setEditable(true) is the one that takes effect, so the tree ends up editable.
      tree.setEditable(false);
      tree.setShowRoot(true);
      tree.setEditable(true);
      tree.setCellFactory(p -> new BatchItemTreeCell());
      tree.getSelectionModel().selectedItemProperty().addListener(selectListener);
    }



    private static DownloadJob createAllBatchesRoot() {
        DownloadJob root = new DownloadJob();
        root.setName("All Batches");
        return root;
    }
}
