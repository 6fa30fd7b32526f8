/*
 * Plain data holder for one media item: its page and download links, title, description, file
 * name, MIME type, URLs, duration and size.
 */
package org.talnovik.wfdownloader.linksfetcher.finder;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

public class MediaInfo {

	private WebLink pageLink;
	private WebLink downloadLink;
	private String title;
	private String description;
	private String fileName;
	private String mimeType;
	private String downloadUrl;
	private String thumbnailUrl;
	private long duration;
	private long size;
	
	
}
