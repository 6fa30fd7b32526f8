package draravik.ui;

/**
 * This is dummy FXML representing annotation
 */
public @interface FXML {

}
