/*
 * Carries one web address together with how to request it: timeout, hotlink flag, method, headers,
 * POST data, free-form properties and the chain of referring pages. Equality, hashing and ordering
 * use only the address, so sets and sorted collections treat links with the same address as one,
 * whatever their settings. The header and property maps and the referral list are created on first
 * write. copy duplicates them into new collections, while the constructors and setters keep the
 * caller's objects. Static helpers convert between address strings and links.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.talnovik.wfdownloader.utils.HttpRequestMethod;

/**
 * With field access JAXB binds the private fields directly, and the public no-argument constructor
 * lets it create instances.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class WebLink implements Comparable<WebLink> {

    public static final String CUSTOM_FOLDER_NAME = "CustomFolderName",
            CUSTOM_FILE_NAME = "CustomFileName",
            CUSTOM_FILE_EXTENSION = "CustomFileExtension",
            FILE_EXTENSION_HANDLE_METHOD = "FileExtensionHandleMethod";

    private String address;

    /**
     * -1 when no timeout is given to a constructor.
     */
    private int connectionTimeOut = -1;

    private boolean hotlinkProtected;

    /**
     * Null until set; the enum overload stores the constant's name and turns null into GET.
     */
    private String requestMethod;

    private Map<String, String> headerPropertiesMap;

    private Map<String, String> postDataMap;

    private Map<String, String> otherPropertiesMap;

    /**
     * The last entry is the current referring page.
     */
    private List<String> referralHistory;

    public WebLink() {
    }

    public WebLink(String address) {
        this(address, -1, null);
    }

    public WebLink(String address, int connectionTimeOut, Map<String, String> headerPropertiesMap) {
        this(address, false, connectionTimeOut, headerPropertiesMap);
    }

    /**
     * Keeps the caller's header map itself, so later changes on either side are shared.
     */
    public WebLink(String address, boolean hotlinkProteted, int connectionTimeOut, Map<String, String> headerPropertiesMap) {
        this.address = address;
        this.hotlinkProtected = hotlinkProteted;
        this.connectionTimeOut = connectionTimeOut;
        this.headerPropertiesMap = headerPropertiesMap;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String url) {
        this.address = url;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public Map<String, String> getHeaderPropertiesMap() {
        return headerPropertiesMap;
    }

    public void setHeaderPropertiesMap(Map<String, String> headerPropertiesMap) {
        this.headerPropertiesMap = headerPropertiesMap;
    }

    public Map<String, String> getPostDataMap() {
        return postDataMap;
    }

    public void setPostDataMap(Map<String, String> postDataMap) {
        this.postDataMap = postDataMap;
    }

    public Map<String, String> getOtherPropertiesMap() {
        return otherPropertiesMap;
    }

    public void setOtherPropertiesMap(Map<String, String> otherPropertiesMap) {
        this.otherPropertiesMap = otherPropertiesMap;
    }

    /**
     * Only the address counts: two links with the same address but different headers are equal,
     * and two null addresses are equal too.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof WebLink) {
            WebLink anotherLink = ((WebLink) obj);
            return Objects.equals(address, anotherLink.address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }

    @Override
    public String toString() {
        return address;
    }

    /**
     * The new maps and list hold the same strings, so editing the copy's headers or history leaves
     * this link untouched.
     */
    public WebLink copy() {
        WebLink l = new WebLink(address);
        l.connectionTimeOut = connectionTimeOut;
        l.hotlinkProtected = hotlinkProtected;
        l.requestMethod = requestMethod;
        l.headerPropertiesMap = headerPropertiesMap == null ? null : new HashMap<>(headerPropertiesMap);
        l.postDataMap = postDataMap == null ? null : new HashMap<>(postDataMap);
        l.otherPropertiesMap = otherPropertiesMap == null ? null : new HashMap<>(otherPropertiesMap);
        l.referralHistory = referralHistory == null ? null : new ArrayList<>(referralHistory);
        return l;
    }

    /**
     * Converts a collection of web addresses to a corresponding collection of
     * WebLink instances
     *
     * @param strings a list of web addresses to be converted
     * @return a corresponding collection of WebLink instances
     */
    public static Set<WebLink> toWebLinks(Collection<String> strings) {
        // LinkedHashSet keeps first-seen order and drops repeats: ["a", "b", "a"] gives a, b.
        Set<WebLink> links = new LinkedHashSet<WebLink>();
        for (String str : strings) {
            links.add(new WebLink(str));
        }
        return links;
    }

    public static Set<WebLink> toWebLinks(Collection<String> strings, boolean hotlinkProtected) {
        Set<WebLink> links = new LinkedHashSet<WebLink>();
        for (String str : strings) {
            WebLink link = new WebLink(str);
            link.setHotlinkProtected(hotlinkProtected);
            links.add(link);
        }
        return links;
    }

    /**
     * Unlike toWebLinks, this keeps duplicates and their order.
     */
    public static List<WebLink> toWebLinksAsList(Collection<String> strings, boolean hotlinkProtected) {
        List<WebLink> links = new ArrayList<WebLink>();
        for (String str : strings) {
            WebLink link = new WebLink(str);
            link.setHotlinkProtected(hotlinkProtected);
            links.add(link);
        }
        return links;
    }

    public static List<String> toURLAddresses(Collection<WebLink> links) {
        List<String> urls = new ArrayList<String>();
        for (WebLink link : links) {
            urls.add(link.getAddress());
        }
        return urls;
    }

    /**
     * Changes the given links in place.
     */
    public static void toggleHotLinkTag(Collection<WebLink> links, boolean hotTag) {
        for (WebLink link : links) {
            link.setHotlinkProtected(hotTag);
        }
    }

    public boolean isHotlinkProtected() {
        return hotlinkProtected;
    }

    public void setHotlinkProtected(boolean hotLinkProtected) {
        this.hotlinkProtected = hotLinkProtected;
    }

    @Override
    public int compareTo(WebLink o) {
        // Uses String.compareTo on the addresses, so both must be non-null or it throws
        // NullPointerException.
        return address.compareTo(o.address);
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setRequestMethod(HttpRequestMethod requestMethod) {
        if (requestMethod == null) {
            this.requestMethod = HttpRequestMethod.GET.name();
        } else {
            this.requestMethod = requestMethod.name();
        }
    }

    /**
     * Each call creates a new LinkInfo and runs updateInfo; a failure propagates as IOException.
     */
    public LinkInfo getLinkInfo() throws IOException {
        LinkInfo info = new LinkInfo(this);
        info.updateInfo();
        return info;
    }

    /**
     * Reads without creating the list; returns null when the list is absent or empty.
     */
    public String getReferringPage() {
        return referralHistory == null ? null
                : referralHistory.isEmpty()
                ? null : referralHistory.get(referralHistory.size() - 1);
    }

    /**
     * Replaces the whole history with this one page. Null leaves it empty, and the list is created
     * if absent.
     */
    public void setReferringPage(String referringPage) {

        List<String> history = getReferralHistory();
        history.clear();

        if (referringPage != null) {
            history.add(referringPage);
        }

    }

    /**
     * Created on the first call and returned live, so callers' edits change this link.
     */
    public List<String> getReferralHistory() {
        if (referralHistory == null) {
            referralHistory = new ArrayList<String>();
        }
        return referralHistory;
    }

    public void setReferralHistory(List<String> referralHistory) {
        this.referralHistory = referralHistory;
    }

    /**
     * Synchronized so two first puts on this link create one map, not two that overwrite each
     * other.
     */
    public synchronized void putHeader(String key, String value) {
        if (headerPropertiesMap == null) {
            headerPropertiesMap = new HashMap<String, String>();
        }
        headerPropertiesMap.put(key, value);
    }

    /**
     * Does nothing when no header map was ever created.
     */
    public synchronized void removeHeader(String key) {
        if (headerPropertiesMap != null) {
            headerPropertiesMap.remove(key);
        }
    }

    /**
     * Null both when no header map exists and when the key is absent.
     */
    public String getHeader(String key) {
        if (headerPropertiesMap == null) {
            return null;
        } else {
            return headerPropertiesMap.get(key);
        }
    }

    /**
     * Same lazy creation as putHeader, for the free-form property map.
     */
    public synchronized void putProperty(String key, String value) {
        if (otherPropertiesMap == null) {
            otherPropertiesMap = new HashMap<String, String>();
        }
        otherPropertiesMap.put(key, value);
    }

    public synchronized void removeProperty(String key) {
        if (otherPropertiesMap != null) {
            otherPropertiesMap.remove(key);
        }
    }

    public String getProperty(String key) {
        if (otherPropertiesMap == null) {
            return null;
        } else {
            return otherPropertiesMap.get(key);
        }
    }

}
