/*
 * Decides whether a link is kept, in a fixed order. It checks the blocked and then the allowed
 * extension lists. Only if either content-type list is non-empty does it check the blocked and
 * then the allowed content types. Last comes whichever of the images, videos or binaries modes is
 * set first. Each mode accepts by extension when default allowance resolves true, or by a
 * content-type check. A link matching nothing, or with no mode set, is rejected. Callers fill the
 * live lists through the getters.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.utils.AppConfig;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HttpUtils;

public class ContentTypeFilter implements UrlFilter {

    private final static Logger LOGGER = Logger.getLogger(ContentTypeFilter.class.getName());

    /**
     * Extension lists use exact equals against the lowercased extension, so entries must be
     * lowercase. Content-type entries match as case-sensitive substrings, so "image" matches
     * "image/png".
     */
    private List<String> allowedExtensions = new ArrayList<String>(),
            blockedExtensions = new ArrayList<String>(),
            allowedContentTypes = new ArrayList<String>(),
            blockedContentTypes = new ArrayList<String>();

    /**
     * Null means fall back to AppConfig.defaultAllowByExtension.
     */
    private Boolean defaultAllow;

    private boolean imagesOnly;

    private boolean videosOnly;

    private boolean binariesOnly;

    @Override
    public boolean acceptsUrl(String url) {
        return accepts(new WebLink(url));
    }

    @Override
    public boolean accepts(WebLink link) {

        String url = link.getAddress();

        // Only logs; the decision is unaffected.
        if (url.contains(".torrent")) {
            LOGGER.log(Level.FINE, "torrent link: {0}", url);
        }

        String fileExtension = HttpUtils.getFileExtension(url).toLowerCase();

        // The extension lists are compared with the lowercased file extension of the url, not with
        // its host.
        if (getBlockedExtensions().contains(fileExtension)) {
            // Checked before the allowed list, so an extension found in both lists is rejected.
            return false;
        }

        if (getAllowedExtensions().contains(fileExtension)) {
            return true;
        }

        System.out.println("testing " + url);

        // block/allow the url by its content type
        if (!getBlockedContentTypes().isEmpty()
                || !getAllowedContentTypes().isEmpty()) {

            String contentType = HttpUtils.getContentTypeOf(link);
            System.out.println("contenttype: " + contentType + " link: " + url);

            // A null content type throws rather than letting the link through or blocking it.
            if (contentType == null) {
                throw new NullPointerException("Cannot determine the content type of link '"
                        + url + "' making me unable to decide whether it should be filtered "
                        + "out or allowed");
            }

            // Blocked types win. Once either list is non-empty, a type found in neither list falls
            // through to the mode checks.
            for (String blockedContentType : getBlockedContentTypes()) {
                if (contentType.contains(blockedContentType)) {
                    return false;
                }
            }

            for (String allowedContentType : getAllowedContentTypes()) {
                if (contentType.contains(allowedContentType)) {
                    return true;
                }
            }
        }

        // "Photo.JPG?w=100" becomes "photo.jpg", so the suffix lists can match.
        url = stripQuery(url);

        if (isImagesOnly()) {
            // Only the suffix test depends on default allowance; isImageLink can still accept the
            // link on its own.
            return (resolveDefaultAllow() && CacheWriter.endsWithAny(url,
                    new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tiff"}))
                    || HttpUtils.isImageLink(link);
        } else if (isVideosOnly()) {
            return (resolveDefaultAllow() && CacheWriter.endsWithAny(url,
                    new String[]{".mp4", ".flv", ".mkv", ".avi", ".webm", ".mov", ".wmv", ".3gp", ".3gpp", ".f4v",
                    ".swf"}))
                    || CacheWriter.containsAny(true, HttpUtils.getContentTypeOf(link), new String[]{"video", "octet"});
        } else if (isBinariesOnly()) {
            return (resolveDefaultAllow() && CacheWriter.endsWithAny(url,
                    new String[]{".exe", ".msi", ".dmg", ".rpm", ".so", ".dex"}))
                    || String.valueOf(HttpUtils.getContentTypeOf(link)).toLowerCase().contains("application");
        }

        // With no mode set, anything that gets past the list checks is rejected.
        return false;
    }

    private String stripQuery(String url) {
        int queryIndex = url.indexOf("?");
        url = url.substring(0, queryIndex != -1 ? queryIndex : url.length());
        return url.toLowerCase();
    }

    private boolean resolveDefaultAllow() {
        Boolean defaultAllow = getDefaultAllow();
        return defaultAllow == null
                ? AppConfig.defaultAllowByExtension
                : defaultAllow;
    }

    public Boolean getDefaultAllow() {
        return defaultAllow;
    }

    public void setDefaultAllow(Boolean defaultAllow) {
        this.defaultAllow = defaultAllow;
    }

    public boolean isImagesOnly() {
        return imagesOnly;
    }

    public void setImagesOnly(boolean imagesOnly) {
        this.imagesOnly = imagesOnly;
    }

    public boolean isVideosOnly() {
        return videosOnly;
    }

    public void setVideosOnly(boolean videosOnly) {
        this.videosOnly = videosOnly;
    }

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public List<String> getBlockedExtensions() {
        return blockedExtensions;
    }

    /**
     * Each factory sets exactly one mode; the extension and content-type lists start empty.
     */
    public static ContentTypeFilter createImageFilter() {
        ContentTypeFilter filter = new ContentTypeFilter();
        filter.setImagesOnly(true);
        filter.setVideosOnly(false);
        return filter;
    }

    public static ContentTypeFilter createVideoFilter() {
        ContentTypeFilter filter = new ContentTypeFilter();
        filter.setImagesOnly(false);
        filter.setVideosOnly(true);
        return filter;
    }

    public boolean isBinariesOnly() {
        return binariesOnly;
    }

    public void setBinariesOnly(boolean binariesOnly) {
        this.binariesOnly = binariesOnly;
    }

    public List<String> getAllowedContentTypes() {
        return allowedContentTypes;
    }

    public List<String> getBlockedContentTypes() {
        return blockedContentTypes;
    }

    /**
     * Clears the lists and modes but leaves defaultAllow as it is.
     */
    public void reset() {
        getAllowedContentTypes().clear();
        getAllowedExtensions().clear();
        getBlockedContentTypes().clear();
        getBlockedExtensions().clear();

        setBinariesOnly(false);
        setImagesOnly(false);
        setVideosOnly(false);
    }
}
