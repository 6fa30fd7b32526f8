package draravik.util;

import java.io.File;

import javafx.scene.control.TextInputControl;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

public class DirectoryDialogs {

	private static DirectoryChooser chooser;

	private DirectoryDialogs() {
		// hide constructor
	}

	public static synchronized DirectoryChooser getChooser() {
		if (chooser == null) {
			chooser = new DirectoryChooser();
		}
		return chooser;
	}

	/**
	 * Show directory chooser dialog
	 * 
	 * @param stage
	 *            owner window of the dialog
	 * @param title
	 *            chosen dialog title
	 * @param initialDir
	 *            initial directory
	 * @param textControl
	 *            text input where chosen directory will be put
	 */
	public static void chooseDirectory(Window stage, String title, File initialDir, TextInputControl textControl) {
		DirectoryChooser chooser = getChooser();
		chooser.setTitle(title);
		if (initialDir != null) {
			chooser.setInitialDirectory(initialDir);
		}
		File dir = chooser.showDialog(stage);
		if (dir != null) {
			textControl.setText(dir.getAbsolutePath());
		}
	}
}
