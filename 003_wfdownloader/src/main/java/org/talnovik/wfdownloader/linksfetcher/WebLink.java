/*
 * Holds a URL plus the request settings used to fetch it: timeout, hotlink flag, request method,
 * connection properties, POST data, free-form properties and a history of referring pages.
 * Identity, hashing and ordering depend on the address alone, so two links with different settings
 * but the same address count as duplicates. The static helpers convert between URL strings and
 * WebLink collections, and getLinkInfo makes a LinkInfo request for this link. JAXB maps the
 * fields directly because of field access.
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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class WebLink implements Comparable<WebLink> {

    // Custom properties for WebLink
    public static final String CUSTOM_FOLDER_NAME = "CustomFolderName";

    public static final String CUSTOM_FILE_NAME = "CustomFileName";

    public static final String CUSTOM_FILE_EXTENSION = "CustomFileExtension";

    public static final String FILE_EXTENSION_HANDLE_METHOD = "FileExtensionHandleMethod";

    private String address;

    /**
     * Read by LinkTypeFilter.acceptsLink, which adds a referer before checking such links.
     */
    private boolean hotlinkProtected;

    /**
     * -1 is also the value the shorter constructors pass when no timeout is given.
     */
    private int connectionTimeOut = -1;

    private String requestMethod;

    private Map<String, String> connectionPropertiesMap;

    private Map<String, String> postDataMap;
    
    private Map<String, String> otherPropertiesMap;

    private List<String> referralHistory;

    public WebLink() {
    }

    /**
     * Chains to the full constructor with timeout -1, no connection properties and hotlink
     * protection off.
     */
    public WebLink(String address) {
        this(address, -1, null);
    }

    public WebLink(String address, int connectionTimeOut, Map<String, String> conProps) {
        this(address, false, connectionTimeOut, conProps);
    }

    public WebLink(String address, boolean hotlinkProteted, int connectionTimeOut, Map<String, String> conProps) {
        this.address = address;
        this.hotlinkProtected = hotlinkProteted;
        this.connectionTimeOut = connectionTimeOut;
        this.connectionPropertiesMap = conProps;
    }

    // Getters & Setters
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public Map<String, String> getConnectionPropertiesMap() {
        return connectionPropertiesMap;
    }

    public void setConnectionPropertiesMap(Map<String, String> connectionPropertiesMap) {
        this.connectionPropertiesMap = connectionPropertiesMap;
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

//------------------------------------------------------------------------------
    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        // Only the address is compared: equal addresses, including both null, make links equal
        // regardless of their other settings, and hashCode agrees with this.
        if (anObject instanceof WebLink) {
            WebLink anotherWebLink = (WebLink) anObject;
            return Objects.equals(this.address, anotherWebLink.address);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }
//------------------------------------------------------------------------------

    @Override
    public String toString() {
        return address;
    }

    /**
     * Creates an ordered set of WebLink from a given collection of String URLs
     *
     * @param urls
     * @return Set of WebLink
     */
    public static Set<WebLink> toWebLinks(Collection<String> urls) {
        // A LinkedHashSet keeps input order and, because equality is by address, drops repeats:
        // ['a', 'b', 'a'] yields links for 'a' then 'b'.
        Set<WebLink> webLinkSet = new LinkedHashSet<WebLink>();
        for (String url : urls) {
            WebLink webLink = new WebLink(url);
            webLinkSet.add(webLink);
        }

        return webLinkSet;
    }

    public static Set<WebLink> toWebLinks(Collection<String> urls, boolean hotlinkProtected) {
        Set<WebLink> webLinkSet = new LinkedHashSet<WebLink>();
        for (String url : urls) {
            WebLink webLink = new WebLink(url);
            webLink.setHotlinkProtected(hotlinkProtected);
            webLinkSet.add(webLink);
        }

        return webLinkSet;
    }

    /**
     * Unlike toWebLinks, the list keeps duplicate addresses, one WebLink per input string.
     */
    public static List<WebLink> toWebLinksAsList(Collection<String> urls, boolean hotlinkProtected) {
        List<WebLink> webLinkList = new ArrayList<WebLink>();
        for (String url : urls) {
            WebLink webLink = new WebLink(url);
            webLink.setHotlinkProtected(hotlinkProtected);
            webLinkList.add(webLink);
        }

        return webLinkList;
    }

    public static List<String> toURLAddresses(Collection<WebLink> webLinks) {
        List<String> urlAddresses = new ArrayList<String>();
        for (WebLink webLink : webLinks) {
            urlAddresses.add(webLink.getAddress());
        }

        return urlAddresses;
    }

    /**
     * Sets the same hotlink flag on each given link in place; nothing is copied.
     */
    public static void toggleHotLinkTag(Collection<WebLink> webLinks, boolean ProtectionTag) {
        for (WebLink webLink : webLinks) {
            webLink.setHotlinkProtected(ProtectionTag);
        }
    }

    public boolean isHotlinkProtected() {
        return hotlinkProtected;
    }

    public void setHotlinkProtected(boolean hotlinkProtected) {
        this.hotlinkProtected = hotlinkProtected;
    }

    /**
     * Orders by String.compareTo of the addresses, so a null address on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(WebLink o) {
        return address.compareTo(o.address);
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String rMethod) {
        requestMethod = rMethod;
    }

    /**
     * A null enum argument stores 'GET', while the String overload above stores its argument
     * unchanged, including null.
     */
    public void setRequestMethod(HttpRequestMethod rMethod) {
        if(rMethod == null) {
            requestMethod = HttpRequestMethod.GET.name();
        } else {
            requestMethod = rMethod.name();
        }
    }

    /**
     * Builds a new LinkInfo and performs its request on each call; nothing is cached on the
     * WebLink, and failures surface as IOException.
     */
    public LinkInfo getLinkInfo() throws IOException {
        LinkInfo info = new LinkInfo(this);
        info.updateInfo();
        return info;
    }

    /**
     * The most recent referrer is the last history entry; the result is null when the history is
     * absent or empty.
     */
    public String getReferringPage() {
        String ref = null;
        if (referralHistory != null && !referralHistory.isEmpty()) {
            ref = referralHistory.get(referralHistory.size() - 1);

        }
        return ref;
    }

    /**
     * Replaces the whole history with at most one entry; passing null leaves it empty.
     */
    public void setReferringPage(String referringPage) {
        List<String> refs = getReferralHistory();
        refs.clear();
        if (referringPage != null) {
            refs.add(referringPage);
        }
    }

    /**
     * Created lazily and returned live, so callers may add to it directly; after
     * setReferralHistory(null) the next call creates a new empty list.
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
     * Creates the property map on first use, so getProperty returns null both for a missing key
     * and before any property was put.
     */
    public synchronized void putProperty(String propKey, String propVal) {
        if(otherPropertiesMap == null) {
            otherPropertiesMap = new HashMap<>();
        }
        otherPropertiesMap.put(propKey, propVal);
    }
    
    public String getProperty(String propKey) {
        if(otherPropertiesMap == null) {
            return null;
        } else {
            return otherPropertiesMap.get(propKey);
        }
    }
    
}
