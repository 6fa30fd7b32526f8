/*
 * Turns Vimeo addresses into download links. canHandle accepts video, staff-pick, moogaloop and
 * search URLs. extractLinks sends search URLs to extractChipLinks, which queries the result page
 * for chip anchors and feeds each one back into extractLinks. By default, other URLs go to
 * extractFromPlayerConfig, which puts the numeric id into the player config URL, fetches its JSON
 * with headerPropertiesMap and collects the "url" values under "progressive". With usePlayerConfig
 * off, they go to the download page instead, queried through ScriptQueryEngine.
 */
package org.talnovik.wfdownloader.linksfetcher.video.sites;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.finder.MediaInfo;
import org.talnovik.wfdownloader.linksfetcher.finder.VideoExtractor;
import org.talnovik.wfdownloader.linksfetcher.fetch.ScriptQueryEngine;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.JsonUtils;

public class VimeoExtractor  implements VideoExtractor {

    private final static Logger LOGGER = Logger.getLogger(VimeoExtractor.class.getName());

	private static final String BASE_URL = "http://www.vimeo.com";
	private static final String SITE_NAME = "vimeo";
	/**
	 * Whole-address match for a numeric video, a staff pick, a moogaloop player with one numeric
	 * query value, or a search with an optional page number.
	 */
	private static final String VIDEO_URL_REGEX =
			"https?://(www.)?vimeo.com/(\\d+|channels/staffpicks/\\d+|moogaloop.swf\\?\\w+=\\d+|search(/page:\\d+)?\\?q=.*)";
	/**
	 * The same alternatives minus search, so a search address yields no video id.
	 */
	private static final String VIDEO_PAGE_REGEX =
			"https?://(www.)?vimeo.com/(\\d+|channels/staffpicks/\\d+|moogaloop.swf\\?\\w+=\\d+)";
	private static final String SEARCH_URL_REGEX =
			"https?://(www.)?vimeo.com/search(/page:\\d+)?\\?q=.*";
	/**
	 * Used with find, so it takes the first run of digits, e.g. 678 from a channels/staffpicks/678
	 * path or 999 from moogaloop.swf?clip_id=999.
	 */
	private static final String VIDEO_ID_REGEX = "\\d+";

	private static final String PLAYER_CONFIG_URL =
			"https://player.vimeo.com/video/{id}/config?autoplay=0&"
			+ "byline=0&bypass_privacy=1&context=clip.main&default_to_hd=1&portrait=0&title=0";
	
	/**
	 * ScriptQueryEngine script that fetches every anchor href inside the download-links div,
	 * sending Referer and X-Requested-With request headers.
	 */
	private static final String DOWNLOAD_LINKS_QUERY = ""
            + "goto [absolute 1:<div class=\"download_links clearfix\">] fetch all a_href using connection_props_id 1 @props["
            + "\n#id:1("
            + "\n @headerField: \"Referer\" = \"https://vimeo.com\""
            + "\n @headerField: \"X-Requested-With\" = \"XMLHttpRequest\"" + "\n)" + "\n];";

	private static final String CHIP_LINKS_QUERY = ""
			+ "goto 'a.iris_chip-box' fetch all .attribute_href;";
	
	private final ScriptQueryEngine queryEngine;

	private final Pattern videoUrlPattern;
	private final Pattern videoPagePattern;
	private final Pattern searchUrlPattern;
	private final Pattern videoIdPattern;
	/**
	 * Headers sent with each player config request: the base URL as Referer, plus
	 * X-Requested-With.
	 */
	private final Map<String, String> headerPropertiesMap;

	/**
	 * On by default; decides whether non-search URLs use the player config JSON or the download
	 * page.
	 */
	private boolean usePlayerConfig = true;

	public VimeoExtractor() {
		queryEngine = new ScriptQueryEngine();

		videoUrlPattern = Pattern.compile(VIDEO_URL_REGEX);
		videoPagePattern = Pattern.compile(VIDEO_PAGE_REGEX);
		searchUrlPattern = Pattern.compile(SEARCH_URL_REGEX);
		videoIdPattern = Pattern.compile(VIDEO_ID_REGEX);

		headerPropertiesMap = new HashMap<String, String>();
		headerPropertiesMap.put("Referer", getBaseUrl());
		headerPropertiesMap.put("X-Requested-With", "XMLHttpRequest");
	}

	@Override
	final public String getBaseUrl() {
		return BASE_URL;
	}

	@Override
	final public String getSiteName() {
		return SITE_NAME;
	}
	
	@Override
	public boolean canHandle(String linkAddress) {
		// matches() needs the whole address to fit, so a video URL with an extra path or query,
		// such as /123?x=1, is refused.
		return videoUrlPattern.matcher(linkAddress).matches();
	}
	
	protected boolean isSearchUrl(String address) {
		return searchUrlPattern.matcher(address).matches();
	}
	
	protected boolean isVideoPageUrl(String address) {
		return videoPagePattern.matcher(address).matches();
	}

	@Override
	public Collection<WebLink> extractLinks(String linkAddress) throws LinkFetchException {
		//TODO: careful: a search url can also point to a page with embedded videos
		if(isSearchUrl(linkAddress)) {
			// Checked first, because a search address has no video id for either extraction path.
			return extractChipLinks(linkAddress);
		}
		
		if(isUsePlayerConfig()) {
			return extractFromPlayerConfig(linkAddress);
		} else {
			return extractDownloadPageLinks(linkAddress);
		}
	}
	
	protected Collection<WebLink> extractDownloadPageLinks(String videoPageUrl) 
			throws LinkFetchException {
		return queryEngine.query(
				buildDownloadPageUrl(videoPageUrl), DOWNLOAD_LINKS_QUERY);
	}
	
	protected Collection<WebLink> extractChipLinks(String searchPageUrl) 
			throws LinkFetchException {
		Collection<WebLink> links = new ArrayList<WebLink>();
		for(WebLink webLink : queryEngine.query(
						searchPageUrl, CHIP_LINKS_QUERY)) {
			// Each chip link goes back through extractLinks. One that throws is logged and
			// skipped, so the remaining links are still collected.
			try {
				links.addAll(extractLinks(webLink.getAddress()));
			} catch (LinkFetchException e) {
				LOGGER.severe(e.toString());
			}
		}
		return links;
	}

	@Override
	public Collection<MediaInfo> extractMediaInfo(String linkAddress) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	public String extractVideoId(String url) {
		// Only video page addresses give an id; a search or any other address returns null.
		if( isVideoPageUrl(url) ) {
			Matcher m = videoIdPattern.matcher(url);
			if( m.find() ) {
				return m.group();
			}
			
			return null;
		} else {
			//TODO: maybe extract other ids
		}
		
		return null;
	}
	
	protected Collection<WebLink> extractFromPlayerConfig(String videoUrl) {
		String videoId = extractVideoId(videoUrl);
		// An address without an id gives an empty list instead of an exception.
		if (videoId == null) {
			LOGGER.warning(videoUrl + " is not a vimeo video page");
			return new ArrayList<WebLink>();
		}
		String requestUrl = PLAYER_CONFIG_URL.replaceFirst("\\{id\\}", videoId);

		try {
			return WebLink.toWebLinks(parsePlayerConfigUrls(
								HttpUtils.fetchJson(requestUrl, headerPropertiesMap)));
		} catch (IOException | InterruptedException e) {
		    // Restores the interrupt flag that catching InterruptedException cleared, so callers
		    // can still see it after the empty result.
		    if (e instanceof InterruptedException) {
		        Thread.currentThread().interrupt();
		    }
		    LOGGER.log(Level.SEVERE, null, e);
			return new ArrayList<WebLink>();
		}
	}
	
	private Collection<String> parsePlayerConfigUrls(String data) {
		return JsonUtils.collectValues(JsonUtils.getChild(JsonUtils.parse(data), "progressive"), "url");
	}

	protected String buildDownloadPageUrl(String videoPageUrl) {
		if(videoPageUrl == null || canHandle(videoPageUrl) == false)
			throw new IllegalArgumentException(videoPageUrl
					+ " is not a valid vimeo video url");

		String videoId = extractVideoId(videoPageUrl);
		return "https://vimeo.com/" + videoId + "?action=download";
	}

	public boolean isUsePlayerConfig() {
		return usePlayerConfig;
	}

	public void setUsePlayerConfig(boolean usePlayerConfig) {
		this.usePlayerConfig = usePlayerConfig;
	}
}
