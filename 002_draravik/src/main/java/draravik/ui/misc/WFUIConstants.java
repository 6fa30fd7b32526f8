package draravik.ui.misc;

import javafx.scene.image.Image;

/**
 * Shared UI constants: the icons shown on the "Copy" menu of labels (FxSupport.addCopyMenu);
 * null shows the menu item without an icon.
 */
public class WFUIConstants {

    public static final Image LINKS_COPY_MENU_ICON = null;
    public static final Image COPY_MENU_ICON = null;

    private WFUIConstants() {
    }
}
