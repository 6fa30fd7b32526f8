package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.BasicValueSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.DelayCondition;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FileNameFormat;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FormSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.HttpRequest;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.LabelDefinition;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.LinkSource;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.RequestConfig;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.SelectorTrace;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TagNodeList;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TypedKey;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.ValueSpec;
import org.talnovik.wfdownloader.utils.AppConfig;
import org.talnovik.wfdownloader.utils.JsonUtils;

/**
 * Describes how links are fetched from a page. Specs can be nested through
 * an inner spec and can hold child specs.
 */
public class LinkSpec {
    private static final Logger LOGGER = Logger.getLogger(LinkSpec.class.getName());


    /**
     * Whether the label applies to this spec
     */
    private boolean labelled;

    /**
     * The label to use in labelling links
     */
    private String label;

    /**
     * Whether or not to keep the referral history of the fetched links ("keepLinksReferralHistory").
     * The default setting is {@code false}
     */
    private boolean keepReferralHistory;

    /**
     * Whether the pages are cloudflare protected, so a failed page load is retried once.
     */
    private boolean cloudflareProtected;

    /**
     * Max number of links to fetch, -1 if not set
     */
    private int maxNumLinks = -1;

    /**
     * Index of the last link to retrieve. Also caps {@code maxNumLinks}, see {@link #setEndIndex(int)}
     */
    private int endIndex = -1;

    /**
     * Max number of links fetched indirectly ("fetch N yielding"), -1 if not set
     */
    private int maxIndirectLinks = -1;


    /**
     * The offset index to use when fetching links.
     */
    private int offsetIndex = 0;

    /**
     * Index of the site request used as the start rule
     */
    private int pageConnectionId = -1;

    /**
     * Index of the site request used when creating links
     */
    private int linkConnectionId = -1;

    /**
     * Regex to use to filter urls, applied according to {@link #filterMode}
     */
    private String regexFilter;
    /**
     * With this default, a regex filter set without a mode acts as a black list.
     */
    private FilterMode filterMode = FilterMode.EXCLUSION;

    /**
     * Namespace of this spec; taken from the outer spec when not set
     */
    private String namespace;

    /**
     * Name of the custom handler that fetches the links ("fetch via customhandler 'name'")
     */
    private String handlerName;

    /**
     * The format of content to be loaded e.g html, json etc
     */
    private ContentFormat contentFormat = ContentFormat.HTML;

    /**
     * Specifies wether we want to fetch from the start or end. Defaults to start
     */
    private FetchDirection fetchDirection = FetchDirection.FROM_START;

    /**
     * Specifies the type of link(s) to retrieve. Defaults to direct if not otherwise specified.
     */
    private ResolveMode resolveMode = ResolveMode.DIRECT;

    /**
     * Whether this spec is a child of another spec. Defaults to false
     */
    private boolean nested;

    /**
     * Whether to skip duplicates.
     */
    private boolean skipDuplicates;

    /**
     * Whether the next pages found on next pages are followed too. Defaults to false
     */
    private boolean followNextPagesOfNextPages;

    /**
     * Max number of next pages to follow (0 none), -1 if not set (no limit)
     */
    private int maxNextPages = -1;


    /**
     * The link paths used in extracting links
     */
    private List<SelectorTrace> linkRules;

    /**
     * The link types to extract, see {@link LinkTypes}
     */
    private List<TypedKey> attributeRules;

    private List<TagNodeList> jsonTraces;

    private LabelDefinition labelDefinition;

    private DelayCondition delay;

    private LinkSpec inner;
    private LinkSpec outer;
    private FormSpec form;
    private HttpRequest webApiRequest;

    /**
     * The site config this spec belongs to
     */
    private FetchConfig config;

    private LinkSource nextPageSource;

    private List<LinkSpec> children;

    private ValueSpec customFileName;

    private BasicValueSpec customSubfolder;

    private FileNameFormat urlRewriter;
    private Map<String, String> params;

    /**
     * Values that the runtime parameters of the site must have, keyed by parameter name
     */
    private Map<String, String> requiredParams;
    private String referrer;

    public boolean isLabelled() {
        return labelled;
    }

    public void setLabelled(boolean labelled) {
        this.labelled = labelled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMaxNumLinks() {
        return maxNumLinks;
    }

    public void setMaxNumLinks(int maxNumLinks) {
        this.maxNumLinks = maxNumLinks;
    }

    public FetchDirection getFetchDirection() {
        return fetchDirection;
    }

    public void setFetchDirection(FetchDirection fetchDirection) {
        this.fetchDirection = fetchDirection;
    }

    public ContentFormat getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(ContentFormat contentFormat) {
        this.contentFormat = contentFormat;
    }

    /**
     * Compared with equals on the constant, so a null content format makes isHtml, isXml and
     * isJson all false.
     */
    public boolean isHtml() {
        return ContentFormat.HTML.equals(getContentFormat());
    }

    public boolean isXml() {
        return ContentFormat.XML.equals(getContentFormat());
    }

    public boolean isJson() {
        return ContentFormat.JSON.equals(getContentFormat());
    }

    /**
     * Created and stored on first access so callers can add to the returned list. The same holds
     * for getLinkRules and getAttributeRules. A copy keeps the list null if it was never read.
     */
    public List<TagNodeList> getJsonTraces() {
        if (jsonTraces == null) {
            jsonTraces = new ArrayList<>();
        }
        return jsonTraces;
    }

    public List<SelectorTrace> getLinkRules() {
        if (linkRules == null) {
            linkRules = new ArrayList<>();
        }
        return linkRules;
    }

    public List<TypedKey> getAttributeRules() {
        if (attributeRules == null) {
            attributeRules = new ArrayList<>();
        }
        return attributeRules;
    }


    /**
     * Without a site, a plain link is made from the url. With a site, the request config is looked
     * up at getLinkConnectionId() as it stands, including the default of -1. A null config also gives a
     * plain link.
     */
    public WebLink createLink(String u) {
        RequestConfig rule = getRuleAt(getLinkConnectionId());
        if (rule == null) {
            return new WebLink(u);
        }
        else {
            return new WebLink(u, rule.isHotlinkProtected(), -1, rule.getVariablesMap());
        }
    }


    /**
     * Returns null when no site is set, otherwise whatever the site's request configs give for the
     * index.
     */
    private RequestConfig getRuleAt(int index) {
        FetchConfig fc = getConfig();
        if (fc == null) {
            return null;
        }

        return fc.getRequestConfigs().get(index);
    }


    public RequestConfig getStartRule() {
        return getRuleAt(getPageConnectionId());
    }

    @Override
    public String toString() {
        // The label appears only when labelled is set.
        String s = isLabelled() ? getLabel() : "";
        s += " maxNumLinks: " + getMaxNumLinks() + " linkType(s): '" + getAttributeRules() + "' fetchDirection: " + getFetchDirection()
                + " offsetIndex: " + getOffsetIndex() + "regexFilter: " + getRegexFilter();

        s += "\nLink-Paths:[";
        for (SelectorTrace trace : getLinkRules()) {

            s += "\n " + trace.toString();
        }
        s += "\n]";

        s += "\nnamespace: " + getNamespace();
        if (getInner() != null) {
            s += "\nInner->\n" + getInner().toString();
        }
        return s;
    }

    private String toJsonString() {
        return JsonUtils.toJson(this);
    }

    public LinkSpec getInner() {
        return inner;
    }

    /**
     * Walks the inner chain level steps, and zero or negative gives this spec. For A -> B -> C,
     * level 2 gives C, level 3 gives null and level 4 throws NullPointerException.
     */
    public LinkSpec getInnerAt(int level) {
        if (level <= 0) {
            return this;
        }

        LinkSpec rule = this;
        for (int i = 0; i < level; i++) {
            rule = rule.getInner();
        }
        return rule;
    }

    /**
     * Keeps the back-links consistent: the previous inner spec has its outer cleared before the
     * new one is linked to this spec.
     */
    public void setInner(LinkSpec inner) {
        if (this.inner != null) {
            this.inner.setOuter(null);
        }
        this.inner = inner;
        if (this.inner != null) {
            this.inner.setOuter(this);
        }
    }


    public boolean isSkipDuplicates() {
        return skipDuplicates;
    }

    public void setSkipDuplicates(boolean skipDuplicates) {
        this.skipDuplicates = skipDuplicates;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public void setRegexFilter(String regexFilter) {
        this.regexFilter = regexFilter;
    }

    public boolean hasRegexFilter() {
        return getRegexFilter() != null;
    }

    public FilterMode getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        this.filterMode = filterMode;
    }

    public int getOffsetIndex() {
        return offsetIndex;
    }

    public void setOffsetIndex(int offsetIndex) {
        this.offsetIndex = offsetIndex;
    }

    public LinkSpec getOuter() {
        return outer;
    }

    public void setOuter(LinkSpec outer) {
        this.outer = outer;
    }

    /**
     * Follows outer links recursively. Children have their outer set by addChild, so they reach
     * the same root as inner specs do.
     */
    public LinkSpec getRoot() {
        if (getOuter() == null) {
            return this;
        }
        else {
            return getOuter().getRoot();
        }
    }

    /**
     * If the namespace is null, pick up the namespace from
     * the rule that owns this. This is to give a 'global namespace-like' behavior
     *
     * @return the namespace
     */
    public String getNamespace() {
        // Any non-null value stops the lookup up the outer chain.
        if (namespace == null) {
            if (getOuter() != null) {
                return getOuter().getNamespace();
            }
        }
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }


    public LinkSource getNextPageSource() {
        return nextPageSource;
    }

    /**
     * @param rule the next-page source to set
     */
    void setNextPageSource(LinkSource rule) {
        this.nextPageSource = rule;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public ResolveMode getResolveMode() {
        return resolveMode;
    }

    public void setResolveMode(ResolveMode resolveMode) {
        this.resolveMode = resolveMode;
    }

    public int getMaxNextPages() {
        return maxNextPages;
    }

    public void setMaxNextPages(int maxNextPages) {
        this.maxNextPages = maxNextPages;
    }


    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Set the last index value up to a which a certain rule needs to be retrieved.
     * It also lowers 'maxNumLinks' to it when 'maxNumLinks' is unset or greater
     *
     * @param endIndex the end index
     */
    public void setEndIndex(int endIndex) {
        // With maxNumLinks -1 and endIndex 20, maxNumLinks becomes 20. With 50 and 20 it becomes
        // 20, and with 10 and 20 it stays 10. An endIndex of -1 leaves it alone. The cap is not
        // undone by a later, larger endIndex, and a later setMaxNumLinks overrides it.
        this.endIndex = endIndex;

        int newMaxNum = getMaxNumLinks();
        if (newMaxNum <= -1 && endIndex > -1) {
            setMaxNumLinks(endIndex);
        } else if (newMaxNum > -1 && endIndex > -1 && endIndex < newMaxNum) {
            setMaxNumLinks(endIndex);
        }
    }

    public LabelDefinition getLabelDefinition() {
        return labelDefinition;
    }

    public void setLabelDefinition(LabelDefinition labelDefinition) {
        this.labelDefinition = labelDefinition;
    }


    public FetchConfig getConfig() {
        return config;
    }

    public void setConfig(FetchConfig config) {
        this.config = config;
    }


    public int getPageConnectionId() {
        return pageConnectionId;
    }

    public void setPageConnectionId(int pageConnectionId) {
        this.pageConnectionId = pageConnectionId;
    }

    public int getLinkConnectionId() {
        return linkConnectionId;
    }

    public void setLinkConnectionId(int linkConnectionId) {
        this.linkConnectionId = linkConnectionId;
    }


    /**
     * Copies this spec. If a parent is given, the copy is set as its inner spec.
     *
     * @param parent the parent of the copy, or {@code null}
     * @return the copy
     */
    private LinkSpec copyWithParent(LinkSpec parent) {
        // The copy is detached from this spec's outer. Values this spec inherits through
        // getNamespace, isKeepReferralHistory and isCloudflareProtected are therefore not carried over unless
        // they are set on it directly. Rule lists, params and nested specs get new containers,
        // while the site is shared.
        LinkSpec next = new LinkSpec();

        if (parent == null) {
            next.setOuter(null);
        } else {
            parent.setInner(next);
        }

        // Fields are read directly rather than through the getters, so only this spec's own flags
        // and namespace are copied, never inherited ones.
        next.nested = nested;

        next.labelled = labelled;
        next.label = label;
        next.keepReferralHistory = keepReferralHistory;
        next.cloudflareProtected = cloudflareProtected;
        next.followNextPagesOfNextPages = followNextPagesOfNextPages;
        next.skipDuplicates = skipDuplicates;

        next.setLabelDefinition(LabelDefinition.copyOf(labelDefinition));
        next.setDelay(DelayCondition.copyOf(delay));

        // The site is shared by reference, so both specs see changes to the same FetchConfig.
        next.config = this.config;

        next.contentFormat = contentFormat;

        next.fetchDirection = fetchDirection;
        next.resolveMode = resolveMode;
        next.maxNumLinks = maxNumLinks;

        next.endIndex = endIndex;
        next.maxIndirectLinks = maxIndirectLinks;
        next.maxNextPages = maxNextPages;
        next.namespace = namespace;
        next.handlerName = handlerName;
        next.offsetIndex = offsetIndex;
        next.pageConnectionId = pageConnectionId;
        next.linkConnectionId = linkConnectionId;
        next.regexFilter = regexFilter;
        next.filterMode = this.filterMode;
        next.referrer = referrer;
        next.setNextPageSource(this.nextPageSource == null ? null : nextPageSource.copy());

        // Each rule is duplicated into a new list. A null list stays null rather than becoming
        // empty.
        if (this.jsonTraces == null) {
            next.jsonTraces = null;
        } else {
            next.jsonTraces = new ArrayList<>();
            for (TagNodeList r : this.jsonTraces) {
                next.jsonTraces.add(r.duplicate());
            }
        }

        if (this.linkRules == null) {
            next.linkRules = null;
        } else {
            next.linkRules = new ArrayList<>();
            for (SelectorTrace r : this.linkRules) {
                next.linkRules.add(r.duplicate());
            }
        }

        if (this.attributeRules == null) {
            next.attributeRules = null;
        } else {
            next.attributeRules = new ArrayList<>();
            for (TypedKey r : this.attributeRules) {
                next.attributeRules.add(r.duplicate());
            }
        }

        // Copy child rules
        if (this.children == null) {
            next.children = null;
        } else {
            for (LinkSpec c : this.children) {
                next.addChild(c.copy());
            }
        }

        // Copy params
        if (this.params == null) {
            next.params = null;
        } else {
            // A new map with the same entries, so adding or removing params on the copy leaves
            // this spec's map unchanged.
            next.params = new HashMap<>(params);
        }

        if (this.requiredParams == null) {
            next.requiredParams = null;
        } else {
            next.requiredParams = new HashMap<>(this.requiredParams);
        }

        // Copy nested object(s)
        if (this.inner != null) {
            // The inner copy is made with the new spec as its parent, so its outer points to the
            // copy and not to this spec.
            next.inner = this.inner.copyWithParent(next);
        }

        next.setForm(FormSpec.copyOf(form));
        next.setWebApiRequest(HttpRequest.copyOf(webApiRequest));
        next.setCustomFileName(ValueSpec.copyOf(customFileName));
        next.setCustomSubfolder(BasicValueSpec.copyOf(customSubfolder));

        next.setUrlRewriter(FileNameFormat.copyOf(urlRewriter));
        return next;
    }

    public LinkSpec copy() {
        return copyWithParent(null);
    }

    /**
     * Referral history is kept if set on this spec, set globally or set on an outer spec.
     */
    public boolean isKeepReferralHistory() {
        // True if this spec, the global AppConfig flag or any outer spec has it set. At the root
        // with none of these set, the result is false.
        if (keepReferralHistory || AppConfig.keepReferralHistory) {
            return true;
        }
        LinkSpec parent = getOuter();
        if (parent == null) {
            return keepReferralHistory;
        }
        return parent.isKeepReferralHistory();
    }

    /**
     * Sets the flag on the outermost spec.
     */
    public void setKeepReferralHistory(boolean keepReferralHistory) {
        // Setting it on any spec in a chain changes the flag seen by the whole chain. An inner
        // spec's own field is left as it is, so a true it already holds, for example from copying,
        // is not cleared by passing false.
        LinkSpec parent = getOuter();
        if (parent != null) {
            parent.setKeepReferralHistory(keepReferralHistory);
        } else {
            this.keepReferralHistory = keepReferralHistory;
        }
    }

    /**
     * Like isKeepReferralHistory but without a global flag: true if this spec or any outer spec has it
     * set.
     */
    public boolean isCloudflareProtected() {
        if (cloudflareProtected) {
            return true;
        }
        LinkSpec parent = getOuter();
        if (parent == null) {
            return cloudflareProtected;
        }
        return parent.isCloudflareProtected();
    }

    /**
     * Sets the flag on the outermost spec.
     */
    public void setCloudflareProtected(boolean cloudflareProtected) {
        // Writes only to the outermost spec, the same way setKeepReferralHistory does.
        LinkSpec parent = getOuter();
        if (parent != null) {
            parent.setCloudflareProtected(cloudflareProtected);
        } else {
            this.cloudflareProtected = cloudflareProtected;
        }
    }

    public FormSpec getForm() {
        return form;
    }

    public void setForm(FormSpec form) {
        this.form = form;
    }

    public HttpRequest getWebApiRequest() {
        return webApiRequest;
    }

    public void setWebApiRequest(HttpRequest webApiRequest) {
        this.webApiRequest = webApiRequest;
    }

    public boolean isFollowNextPagesOfNextPages() {
        return followNextPagesOfNextPages;
    }

    public void setFollowNextPagesOfNextPages(boolean followNextPagesOfNextPages) {
        this.followNextPagesOfNextPages = followNextPagesOfNextPages;
    }

    public DelayCondition getDelay() {
        return delay;
    }

    public void setDelay(DelayCondition delay) {
        this.delay = delay;
    }

    public boolean isNested() {
        return nested;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    /**
     * Adds a child spec, marking it as nested and setting this spec as its outer spec.
     */
    public void addChild(LinkSpec child) {
        // A child already held by another spec is not removed from that spec's list; only its
        // outer link is replaced. A null child throws NullPointerException.
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setNested(true);
        child.setOuter(this);
        children.add(child);
    }

    /**
     * Unlike the rule list getters, this returns null until a child is added.
     */
    public List<LinkSpec> getChildren() {
        return children;
    }

    public ValueSpec getCustomFileName() {
        return customFileName;
    }

    public void setCustomFileName(ValueSpec customFileName) {
        this.customFileName = customFileName;
    }

    public BasicValueSpec getCustomSubfolder() {
        return customSubfolder;
    }

    public void setCustomSubfolder(BasicValueSpec customSubfolder) {
        this.customSubfolder = customSubfolder;
    }

    public int getMaxIndirectLinks() {
        return maxIndirectLinks;
    }

    public void setMaxIndirectLinks(int maxIndirectLinks) {
        this.maxIndirectLinks = maxIndirectLinks;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    /**
     * Created and stored on first access, so the returned map can be filled directly.
     */
    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public FileNameFormat getUrlRewriter() {
        return urlRewriter;
    }

    public void setUrlRewriter(FileNameFormat urlRewriter) {
        this.urlRewriter = urlRewriter;
    }

    /**
     * Checks the required params against the given values, which are keyed by "siteId.paramName".
     * Nested specs use the site of their outer spec. Returns {@code true} when there is nothing to check.
     */
    public boolean matchesParams(Map<String, String> values) {
        // A nested spec checks against its outer spec's site, one level up, and needs an outer
        // spec to be set. With requiredParams {quality=hd} and site id s1, the check passes only
        // if values holds s1.quality=hd. A missing key gives null and fails. Null or empty values,
        // no required params, or a missing or blank site id all return true.
        FetchConfig fc = isNested() ? getOuter().getConfig() : getConfig();
        if (values != null && !values.isEmpty() && requiredParams != null && !requiredParams.isEmpty() && fc != null
                && fc.getId() != null && !fc.getId().trim().isEmpty()) {
            String siteId = fc.getId();
            for (Map.Entry<String, String> entry : requiredParams.entrySet()) {
                String name = entry.getKey();
                if (!Objects.equals(entry.getValue(), getQualifiedValue(siteId, name, values))) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private String getQualifiedValue(String siteId, String name, Map<String, String> values) {
        // Same "siteId.paramName" key format that SiteParams.toQualifiedMap produces.
        return values.get(siteId + "." + name);
    }

    public Map<String, String> getRequiredParams() {
        return requiredParams;
    }

    public void setRequiredParams(Map<String, String> requiredParams) {
        this.requiredParams = requiredParams;
    }

    public static class LinkTypes {
        private LinkTypes() {

        }

        public final static String ALL = "all";

        /**
         * Retrieve links found in the text of the document
         */
        public static final String TEXT_LINKS = "textlinks";

        /**
         * Retrieve links found in the attributes of the document
         */
        public static final String ATTRIBUTE = ".attribute";

        /**
         * Retrieve links found in the comments of the document
         */
        public static final String COMMENT_LINKS = "commentlinks";

        /**
         * Retrieve links found in the cdata blocks of the document
         */
        public static final String CDATA_LINKS = "cdatalinks";

        /**
         * Find links that are obfuscated in the javascript of the document
         */
        public final static String JS_OBFUSCATED_LINKS = "jsobfuscatedlinks";
    }

    /**
     * The scheme to use in resolving the final link to load
     */
    public enum ResolveMode {
        /**
         * Just return the url as it appears in the page as is
         */
        DIRECT,

        /**
         * Treat the url as a url that must be loaded for the required link
         */
        INDIRECT,

        /**
         * Load the page programmatically
         */
        INDIRECT_PROGRAMMATICALLY

    }

    /**
     * The direction to walk when fetching links for a page.
     */
    public enum FetchDirection {
        /**
         * The fetch starts from the start
         */
        FROM_START,

        /**
         * The fetch starts from the end
         */
        FROM_END
    }

    public enum PageScope {
        ALL_PAGES,

        ONLY_BEFORE_PAGES,

        ONLY_AFTER_PAGES
    }

    public enum FormElementSource {
        FORM_INPUT_ELEMENT,
        CUSTOM,
        ALL_FORM_ELEMENTS,
        HTML_ELEMENT_VALUE, // The text value of the given HTML element
        REGEX_PATTERN_IN_DOC, // The regex match result when applied to the whole document
    }

    public enum FilterMode {
        /**
         * Denotes that the filter is a white list
         */
        INCLUSION,

        /**
         * Denotes that the filter is a black list
         */
        EXCLUSION,
    }


    public enum ContentFormat {
        HTML,
        XML,
        JSON,
    }


}
