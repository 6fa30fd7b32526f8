/*
 * Pairs web links with the DownloadSettings to apply to them.
 */
package draravik.model;

import java.util.ArrayList;
import java.util.List;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

/**
 * Links together with their download settings
 */
public class LinkSession {

	private DownloadSettings settings;
	private List<WebLink> links;
	
	/**
	 * Settings stay null until set. getLinks returns the live list, so callers edit it in place.
	 */
	public LinkSession() {
		this.links = new ArrayList<>();
	}
	
	public DownloadSettings getSettings() {
		return settings;
	}
	
	public void setSettings(DownloadSettings settings) {
		this.settings = settings;
	}
	
	public List<WebLink> getLinks() {
		return links;
	}
	
	public void setLinks(List<WebLink> links) {
		this.links = links;
	}

}
