/*
 * Turns a YouTube watch address into stream URLs. The id from the v= parameter goes into a
 * get_video_info request, whose query-string answer holds the stream map. Each stream's url is
 * decoded, streams with an s value are skipped, and a sig value is appended as a signature
 * parameter. A missing id, a failed request or a missing stream map each give an empty list.
 */
package org.talnovik.wfdownloader.linksfetcher.video.sites;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.finder.MediaInfo;
import org.talnovik.wfdownloader.linksfetcher.finder.VideoExtractor;
import org.talnovik.wfdownloader.utils.HttpUtils;

public class YoutubeExtractor  implements VideoExtractor {

	private final static Logger LOGGER = Logger.getLogger(YoutubeExtractor.class.getName());

	private static final String BASE_URL = "http://www.youtube.com";
	private static final String SITE_NAME = "youtube";
	private static final String VIDEO_URL_REGEX =
			"https?://(www.)?youtube.com/watch\\?v=([\\w-])+";
	private static final String VIDEO_ID_REGEX =
			"(v=[\\w-]+)|video_id=[\\w-]+";
	/**
	 * The key of the video info answer whose value lists the streams, comma separated, each a
	 * url-encoded query with its "url" (and "sig" when the url must be signed).
	 */
	private static final String STREAM_MAP_KEY = "url_encoded_fmt_stream_map";
	
	private String videoId;

	@Override
	public String getBaseUrl() {
		return BASE_URL;
	}

	@Override
	public String getSiteName() {
		return SITE_NAME;
	}

	@Override
	public boolean canHandle(String linkAddress) {
		// lookingAt only needs the start to match, so extra parameters after the id, such as
		// &t=10, are accepted.
		return Pattern.compile(VIDEO_URL_REGEX).matcher(linkAddress).lookingAt();
	}

	@Override
	public Collection<WebLink> extractLinks(String linkAddress) {
		String infoUrl = buildVideoInfoUrl(linkAddress);
		if(infoUrl == null)
			return new ArrayList<WebLink>();

		try {
			return WebLink.toWebLinks(parseStreamUrls(HttpUtils.fetchText(infoUrl, null, null)));
		} catch (IOException | InterruptedException e) {
			if(e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			LOGGER.log(Level.SEVERE, null, e);
			return new ArrayList<WebLink>();
		}
	}

	private Collection<String> parseStreamUrls(String videoInfo) {
		List<String> urls = new ArrayList<String>();
		// The answer body gets a leading "?" so it is parsed as a URL query.
		String streamMap = HttpUtils.parseQueryParams("?" + videoInfo).get(STREAM_MAP_KEY);
		if(streamMap == null) {
			LOGGER.log(Level.WARNING, "no {0} in the video info", STREAM_MAP_KEY);
			return urls;
		}
		// The whole value is URL-decoded once before it is split into streams.
		for(String stream : URLDecoder.decode(streamMap, StandardCharsets.UTF_8).split(",")) {
			Map<String, String> streamParams = HttpUtils.parseQueryParams("?" + stream);
			String url = streamParams.get("url");
			// An "s" value is a signature the player's script must decipher first.
			if(url == null || streamParams.containsKey("s"))
				continue;
			// The url value is still encoded inside the stream query, so it is decoded a second
			// time.
			url = URLDecoder.decode(url, StandardCharsets.UTF_8);
			if(streamParams.containsKey("sig"))
				url += "&signature=" + streamParams.get("sig");
			urls.add(url);
		}
		return urls;
	}

	@Override
	public Collection<MediaInfo> extractMediaInfo(String linkAddress) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	protected String extractVideoId(String videoPageUrl) {
		Matcher m = Pattern.compile(VIDEO_ID_REGEX).matcher(videoPageUrl);
		if(m.find()) {
			// Takes the text after the first "=" at or after the match start, e.g. v=ab-c_1 gives
			// ab-c_1 and video_id=xyz gives xyz.
			return videoPageUrl.substring(videoPageUrl.indexOf("=", m.start()) + 1, m.end());
		}
		return null;
	}
	
	protected String buildVideoInfoUrl(String videoUrl) {
		String id = extractVideoId(videoUrl);
		// A null id is passed on so extractLinks can return an empty list.
		if(id == null)
			return null;
		
		return "http://www.youtube.com/get_video_info?video_id=" + id;
	}

}
