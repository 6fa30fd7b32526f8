package org.talnovik.wfdownloader.linksfetcher.video.sites;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.finder.MediaInfo;
import org.talnovik.wfdownloader.linksfetcher.finder.VideoExtractor;

public class YoutubeExtractor  implements VideoExtractor {

	private static final String BASE_URL = "http://www.youtube.com";
	private static final String SITE_NAME = "youtube";
	private static final String VIDEO_URL_REGEX =
			"https?://(www.)?youtube.com/watch\\?v=([\\w-])+";
	/**
	 * Matches "v=ID" or "video_id=ID", where ID is letters, digits, underscores or hyphens.
	 */
	private static final String VIDEO_ID_REGEX =
			"(v=[\\w-]+)|video_id=[\\w-]+";
	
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
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Collection<WebLink> extractLinks(String linkAddress) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Collection<MediaInfo> extractMediaInfo(String linkAddress) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	protected String extractVideoId(String videoPageUrl) {
		Matcher m = Pattern.compile(VIDEO_ID_REGEX).matcher(videoPageUrl);
		if(m.find()) {
			// Keeps the text after the first '=' inside the match, so "watch?v=ab-C_1&t=5" gives
			// "ab-C_1".
			return videoPageUrl.substring(videoPageUrl.indexOf("=", m.start()) + 1, m.end());
		}
		return null;
	}
	
	protected String buildVideoInfoUrl(String videoUrl) {
		String id = extractVideoId(videoUrl);
		// With no id there is no info URL, and null is returned.
		if(id == null)
			return null;
		
		return "http://www.youtube.com/get_video_info?video_id=" + id;
	}

}
