/*
 * Mutable holder for a batch's title, URL and list of links; the setters store the given
 * references as they are, and the list is not copied.
 */
package draravik;

import java.util.List;

public class BatchInfo {
	private String title;
	private String url;
	private List<String> links;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getLinks() {
		return links;
	}

	public void setLinks(List<String> links) {
		this.links = links;
	}

}
