/*
 * A mutable pair of a settings name and a save directory path, with no validation; both may be
 * null.
 */
package draravik.model;

/**
 * Download & save settings
 */
public class DownloadSettings {

	private String name;
	private String saveDirectory;
	
	public DownloadSettings() {
	}
	
	public DownloadSettings(String name, String saveDirectory) {
		this.name = name;
		this.saveDirectory = saveDirectory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSaveDirectory() {
		return saveDirectory;
	}

	public void setSaveDirectory(String saveDirectory) {
		this.saveDirectory = saveDirectory;
	}
	
}
