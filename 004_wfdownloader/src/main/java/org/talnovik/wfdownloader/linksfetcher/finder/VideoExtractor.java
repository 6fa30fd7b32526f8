/*
 * Contract for a site-specific video extractor: callers ask canHandle about an address, then call
 * extractLinks for download links or extractMediaInfo for item details.
 */
package org.talnovik.wfdownloader.linksfetcher.finder;

import java.util.Collection;

import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

public interface VideoExtractor {

	String getBaseUrl();
	String getSiteName();
	boolean canHandle(String linkAddress);
	Collection<WebLink> extractLinks(String linkAddress) throws LinkFetchException;
	Collection<MediaInfo> extractMediaInfo(String linkAddress);
}
