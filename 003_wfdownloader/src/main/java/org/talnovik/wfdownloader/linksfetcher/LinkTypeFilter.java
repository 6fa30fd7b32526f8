/*
 * Decides whether a URL is wanted by trying, in order, blocked and allowed extensions, then
 * blocked and allowed content types, then the image, video or application mode checks. The first
 * rule that decides wins, and anything left undecided is rejected. Lists are configured by
 * mutating the lists the getters return, and modes through the setters or the two factory methods.
 * Content types come from HttpUtils.getContentType, called with the link's connection properties.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.Defaults;
import org.talnovik.wfdownloader.utils.HttpUtils;

/**
 * This filter takes care of file-extensions and Content-Types.
 * This filter offers a default behaviour that is used when the supplied blocked- and allowed lists fail to cover
 * an URL.
 * <br/><br/>
 * USAGE: <br/>
 * 1. create an instance and add the blocked extensions or blocked content types<br/>
 * 2. you can use the convenience-methods or manually set the to-be filtered type images / videos / files<br/>
 */
public class LinkTypeFilter implements LinkFilter{

    /**
     * Tri-state: null means resolveDefault falls back to Defaults.DEFAULT_ALLOWED; reset leaves
     * this field as it is.
     */
    private Boolean defaultAllowed;
    
    /**
     * Checked in the order image, video, application, so if several are set only the first one
     * takes effect.
     */
    private boolean imageMode, videoMode, applicationMode;

    private List<String> allowedExtensions = new ArrayList<>();

    private List<String> blockedExtensions = new ArrayList<>();
    
    private List<String> allowedContentTypes = new ArrayList<>();
    
    private List<String> blockedContentTypes = new ArrayList<>();

    @Override
    public boolean acceptsUrl(String url) {
        return checkUrl(url, null);
    }
    
    /**
     * For hotlink-protected links HttpUtils.addReferer runs first, so the connection properties
     * read afterwards are the ones passed to the content-type lookups.
     */
    @Override
    public boolean acceptsLink(WebLink link) {
        if(link.isHotlinkProtected()) {
            HttpUtils.addReferer(link);
        }
        return checkUrl(link.getAddress(), link.getConnectionPropertiesMap());
    }

    protected boolean checkUrl(String url, Map<String, String> connectionProperties) {
        if (url.contains(".torrent")) {
            System.out.println("torrent link: " + url);
        }
        String link = stripQuery(url);
        int lastDot = link.lastIndexOf(".");
        String extension = (lastDot > -1) ? link.substring(lastDot) : null;
        // If a extension is in the blocked list, skip this link
        if(extension != null && getBlockedExtensions().contains(extension)) {
            return false;
        }
        // If the extension is in the whitelist, allow this link
        if(extension != null && getAllowedExtensions().contains(extension)) {
            return true;
        }
        
        System.out.println("testing " + url);
        
        // Test against content-types
        if(!getBlockedContentTypes().isEmpty() || !getAllowedContentTypes().isEmpty()) {
            String cType = HttpUtils.getContentType(url, connectionProperties);
            System.out.println("contenttype: " + cType + " link: " + url);
            if(cType == null) {
                throw new NullPointerException("Cannot determine the content type of link '" + url + "' making me unable to decide whether it should be filtered out or allowed");
            }
            // If this link contains a blocked content type, don't allow it
            for(String blockedType: getBlockedContentTypes()) {
                if(cType.contains(blockedType)) {
                    return false;
                }
            }
            // If it contains an allowed content type, allow it
            for(String allowedType: getAllowedContentTypes()) {
                if(cType.contains(allowedType)) {
                    return true;
                }
            }
        }
        
        // In each mode the extension shortcut only counts when the default resolves to true;
        // otherwise acceptance depends solely on the content-type checks. Video also accepts types
        // containing 'octet'.
        if (isImageMode()) {
            return (resolveDefault() && CacheWriter.matchesAny(stripQuery(url), new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tiff"}))
                    || HttpUtils.isImage(url, connectionProperties);
        } else if (isVideoMode()) {
            return (resolveDefault() && CacheWriter.matchesAny(stripQuery(url), new String[]{".mp4", ".flv", ".mkv", ".avi", ".webm", ".mov", ".wmv", ".3gp", ".3gpp", ".f4v", ".swf"}))
                    || contentTypeContains(url, connectionProperties, "video")
                    || contentTypeContains(url, connectionProperties, "octet");
        } else if (isApplicationMode()) {
            return (resolveDefault() && CacheWriter.matchesAny(stripQuery(url), new String[]{".exe", ".msi", ".dmg", ".rpm", ".so", ".dex"}))
                    || contentTypeContains(url, connectionProperties, "application");
        }
        return false;
    }
    
    /**
     * Cuts at the first '?' (or keeps the whole string when there is none) and lowercases the
     * rest.
     */
    private String stripQuery(String url) {
        int qIdx = url.indexOf("?");
        if (qIdx == -1) {
            qIdx = url.length();
        }
        return url.substring(0, qIdx).toLowerCase();
    }

    /**
     * Unlike the list checks, this lowercases the content type before the substring test and
     * treats an unknown type as no match.
     */
    private static boolean contentTypeContains(String url, Map<String, String> connectionProperties, String part) {
        String cType = HttpUtils.getContentType(url, connectionProperties);
        return cType != null && cType.toLowerCase().contains(part);
    }

    private boolean resolveDefault() {
        Boolean b = getDefaultAllowed();
        if (b == null) {
            return Defaults.DEFAULT_ALLOWED;
        }
        return b;

    }


//------------------------------------------------------------------------------
    public Boolean getDefaultAllowed() {
        return defaultAllowed;
    }

    public void setDefaultAllowed(Boolean defaultAllowed) {
        this.defaultAllowed = defaultAllowed;
    }

    public boolean isImageMode() {
        return imageMode;
    }

    public void setImageMode(boolean imageMode) {
        this.imageMode = imageMode;
    }

    public boolean isVideoMode() {
        return videoMode;
    }

    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
    }

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public List<String> getBlockedExtensions() {
        return blockedExtensions;
    }

    /**
     * Only image mode is switched on; application mode stays at its false default.
     */
    public static LinkTypeFilter createImageFilter() {
        LinkTypeFilter filter = new LinkTypeFilter();
        filter.setImageMode(true);
        filter.setVideoMode(false);
        return filter;
    }

    public static LinkTypeFilter createVideoFilter() {
        LinkTypeFilter filter = new LinkTypeFilter();
        filter.setImageMode(false);
        filter.setVideoMode(true);
        return filter;
    }

    public boolean isApplicationMode() {
        return applicationMode;
    }

    public void setApplicationMode(boolean applicationMode) {
        this.applicationMode = applicationMode;
    }

    public List<String> getAllowedContentTypes() {
        return allowedContentTypes;
    }

    public List<String> getBlockedContentTypes() {
        return blockedContentTypes;
    }
    
    /**
     * Empties all four lists and turns off every mode, so checkUrl rejects every URL until a list
     * or a mode is set again.
     */
    public void reset() {
        getAllowedContentTypes().clear();
        getAllowedExtensions().clear();
        getBlockedContentTypes().clear();
        getBlockedExtensions().clear();
        setApplicationMode(false);
        setImageMode(false);
        setVideoMode(false);
    }

//------------------------------------------------------------------------------

}
