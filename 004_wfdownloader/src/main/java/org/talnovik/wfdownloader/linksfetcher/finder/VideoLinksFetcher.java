package org.talnovik.wfdownloader.linksfetcher.finder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.AbstractLinkFetcher;
import org.talnovik.wfdownloader.linksfetcher.ContentTypeFilter;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.LinkFilter;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.video.sites.VimeoExtractor;
import org.talnovik.wfdownloader.utils.HtmlFetcher;
import org.talnovik.wfdownloader.utils.LinkNormalizer;

/**
 * Finds video links for a page. Matching site extractors are tried first, then the page's own
 * links and its embedded frames are scanned.
 */
public class VideoLinksFetcher extends AbstractLinkFetcher {
	
	private final static Logger LOGGER = Logger.getLogger(VideoLinksFetcher.class.getName());
	
	private final ContentTypeFilter linkFilter;
	private final LinkFilter linkResolver;
	
	private List<VideoExtractor> extractors;
	private boolean filterStaticFiles;
	private boolean nativeFallback;

	public VideoLinksFetcher() {
		linkFilter = new ContentTypeFilter();
		// Only links that the content filter classes as video get through linkResolver.
		linkFilter.setVideosOnly(true);
		
		linkResolver = new LinkFilter();
		linkResolver.setThreadCount(5);
		
		extractors = new ArrayList();
		registerDefaultExtractors(extractors);
		// Called here so that the static-file blocklist is filled from the start.
		setFilterStaticFiles(true);
	}
	
	/**
	 * Runs from the constructor, so an override executes before the subclass's own fields are
	 * initialised.
	 */
	protected void registerDefaultExtractors(List<VideoExtractor> s) {
		s.add(new VimeoExtractor());
	}

	/**
	 * Registers a video extractor.
	 */
	public void addExtractor(VideoExtractor e) {
		extractors.add(e);
	}
	
	/**
	 * Defines a video extractor as the last extractor checked
	 */
	public void appendExtractor(VideoExtractor e) {
		extractors.add(e);
	}

	/**
	 * Clears all registered link extractors
	 */
	public void clearExtractors() {
		extractors.clear();
	}

	@Override
	public Collection<WebLink> fetch(String url, AbortHandle h)
			throws LinkFetchException {
		try {
			return resolveLinks(url, h);
		} catch(IOException e) {
			throw new LinkFetchException(e);
		}
	}

	protected Collection<WebLink> resolveLinks(String url, AbortHandle abortHandle)
			throws LinkFetchException {
		// Extractors are tried in registration order. The first non-empty result is returned and
		// the remaining extractors are skipped.
		List<VideoExtractor> l = findMatchingExtractors(url);
		Collection<WebLink> links = new ArrayList();
		
		for(VideoExtractor s : l) {
			//TODO: maybe add a verify() method for links. Maybe also make extractLinks method able to handle embed pages
			links = s.extractLinks(url);
			if( links != null && !links.isEmpty() )
				return links;
		}
		
		
		LOGGER.fine(l.isEmpty() ? 
				"No registered downloaders for given webpage " + url  
						+ ". Will now use native video extractor." 
				: "Registered video downloaders failed for " + url );
		
		String webpageUrl = url;
		
		// The native scan runs when no extractor matched, or when nativeFallback is on and every
		// matching extractor came back empty. Otherwise the last extractor's result is returned,
		// which may be null or empty.
		if (l.isEmpty() || isNativeFallback() ) {

			links = collectPageLinks(webpageUrl);
			
			Collection<WebLink> iframes = collectFrameLinks(webpageUrl);
			// A frame (object/embed) already found as a video link is the video itself, not a page.
			iframes.removeAll(links);
			for(WebLink iframe : iframes) {
				// Frames are scanned only for markup media links, not for all URLs as the page
				// itself is. Their results are appended.
				links.addAll(collectMediaLinks(iframe.getAddress()));
			}
		}
		
		return links;
	}

	/**
	 * Triggers all defined page link collector methods and 
	 * invokes filter methods
	 * 
	 * @param address
	 * @return valid links
	 */
	protected Collection<WebLink> collectPageLinks(String address) {
		Set<WebLink> links = collectAllLinks(address);

		// Relative links are made absolute before those that do not start with "http" are dropped.
		LinkNormalizer.normalize(links, address);
		removeInvalidLinks(links);
		
		return linkResolver.filter(links, linkFilter);
	}
	
	/**
	 * Triggers all defined media link collector methods and 
	 * invokes filter methods
	 * 
	 * @param address
	 * @return valid links
	 */
	protected Collection<WebLink> collectMediaLinks(String address) {
		Set<WebLink> links = collectMarkupLinks(address);

		LinkNormalizer.normalize(links, address);
		removeInvalidLinks(links);

		return linkResolver.filter(links, linkFilter);
	}

	/**
	 * Collects all file links found in parsible text
	 * 
	 * e.g. given source file:
	 * ...
	 * <code>
	 * var url = "http://i21.vlipsy.com/vlipsy-vdownload-id-3RLwX33kt9WYXFRGR8mesA84qgYFWGkn.mp4";
	 * ...
	 * </code>
	 * 
	 * @return Set of web links from text 
	 */
	protected Set<WebLink> collectTextLinks(String address) {
		Set<WebLink> links = new HashSet<WebLink>();
		
		links.addAll(WebLink.toWebLinks(HtmlFetcher.getScriptUrls(address)));
		
		return links;
	}

	/**
	 * Collects all file links found in tags and attributes
	 * 
	 * Within:
	 * <code>
	 * <img data-m4v="http://i21.vlipsy.com/vlipsy-vdownload-id-3RLwX33kt9WYXFRGR8mesA84qgYFWGkn.mp4">
	 * <a href="download.php">
	 * </code>
	 * 
	 * @return Set of web links from tags and attributes 
	 */
	protected Set<WebLink> collectMarkupLinks(String address) {
		Set<WebLink> links = new HashSet<WebLink>();

		links.addAll(WebLink.toWebLinks(HtmlFetcher.getMediaUrls(address, false, true, true)));

		return links;
	}

	protected Set<WebLink> collectPlainLinks(String address) {
		Set<WebLink> links = new HashSet<WebLink>();

		links.addAll(WebLink.toWebLinks(HtmlFetcher.getMediaUrls(address, false, true, false)));

		return links;
	}
	
	/**
	 * Collects all links
	 * 
	 * @return all links
	 */
	protected Set<WebLink> collectAllLinks(String address) {
		Set<WebLink> links = new HashSet<WebLink>();

		links.addAll(WebLink.toWebLinks(HtmlFetcher.getAllUrls(address)));

		return links;
	}
	
	/**
	 * Iframe link collector.
	 */
	protected Set<WebLink> collectFrameLinks(String url) {
		Set<WebLink> frames = new HashSet<WebLink>();
		frames.addAll(WebLink.toWebLinks(HtmlFetcher.getEmbedUrls(url)));
		return frames;
	}
	
	/**
	 * Removes invalid links from given collection
	 * 
	 * @param links
	 */
	protected void removeInvalidLinks(Collection<WebLink> links) {
		Iterator<WebLink> iterator = links.iterator();
		while(iterator.hasNext()) {
			WebLink webLink = iterator.next();
			String address = webLink.getAddress();

			if(address.contains("#")
			|| address.contains(".") == false
			|| address.startsWith("http") == false) {
				//TODO: give some warnings
				iterator.remove();
				LOGGER.log(Level.FINE, "removed unnecessary link {0}", address);
				continue;
			}
		}
	}

	private List<VideoExtractor> findMatchingExtractors(String url) {
		List<VideoExtractor> foundExtractors = new ArrayList<VideoExtractor>();
		// Registration order is kept, which sets the order in which resolveLinks tries the
		// extractors.
		for(VideoExtractor extractor : extractors) {
			if(extractor.canHandle(url)) {
				foundExtractors.add(extractor);
			}
		}
		
		return foundExtractors;
	}

	public boolean isFilterStaticFiles() {
		return filterStaticFiles;
	}

	public void setFilterStaticFiles(boolean filterStaticFiles) {
		this.filterStaticFiles = filterStaticFiles;
		List blockedExtensions = linkFilter.getBlockedExtensions();
		
		// The list is rebuilt on every call, so switching the option off leaves it empty.
		blockedExtensions.clear();
		//TODO: check if using a static blacklist for each link is very ressource consuming
		if(this.filterStaticFiles) {
			blockedExtensions.addAll(Arrays.asList(".jpg", ".png", ".gif", ".bmp", ".css", ".js", ".ico"));
		}
		
	}
	
	public boolean isNativeFallback() {
		return this.nativeFallback;
	}
	
	public void setNativeFallback(boolean nativeFallback) {
		this.nativeFallback = nativeFallback;
	}
}
