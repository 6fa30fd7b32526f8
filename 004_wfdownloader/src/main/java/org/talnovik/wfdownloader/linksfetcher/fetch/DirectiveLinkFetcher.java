/*
 * Collects download links from a web page by applying a tree of link rules, and returns them as
 * WebLink objects. fetchLinksForLink fetches the page once, as an HTML document or as JSON text.
 * It then runs the rule and each matching child rule through collectLinks and merges the results.
 * collectLinks picks one extraction path and resolves the addresses. It may then fetch every found
 * link again with an inner rule, on thread pools or through ScriptQueryEngine, and it walks next
 * pages with the same rule. Every nested and parallel call reads the crawl counter, page limit,
 * fetch params and thread count from this instance; the handler registry is a single static
 * object.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.talnovik.wfdownloader.exceptions.NotFoundException;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchAbortedException;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.AttributeNode;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.BasicValueSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.DelayCondition;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.ElementIndexMode;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FormElementSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FormSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.HttpRequest;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.LinkSource;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.RequestConfig;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.SelectorTrace;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TagNode;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TagNodeList;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TypedKey;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.ValueSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.WebApiParam;
import org.talnovik.wfdownloader.linksfetcher.handlers.HandlerException;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandlerRegistry;
import org.talnovik.wfdownloader.linksfetcher.handlers.PageUrlSource;
import org.talnovik.wfdownloader.utils.AppConfig;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HtmlFetcher;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.JsonUtils;
import org.talnovik.wfdownloader.utils.ScriptUtils;
import org.talnovik.wfdownloader.utils.UrlComparator;
import org.talnovik.wfdownloader.utils.UrlDecoder;

/**
 * Every nested and pooled call reads the instance settings while a fetch runs, so a setter called
 * during a fetch affects work that is already under way.
 */
public class DirectiveLinkFetcher {

    private static final Logger LOGGER = Logger.getLogger(DirectiveLinkFetcher.class.getName());

    /**
     * Key of the Document parameter for custom handlers
     */
    private static final String DOC_PARAM_KEY = "docParam";
    /**
     * Key of the JSON parameter for custom handlers
     */
    private static final String JSON_PARAM_KEY = "jsonParam";

    /**
     * getRegistry creates this lazily under the class lock, and every instance then shares it, so
     * handlers and page sources registered there are visible to all fetchers.
     */
    private static LinkHandlerRegistry registry;

    /**
     * Handed unchanged to each ScriptQueryEngine built in the programmatic resolve modes; nothing
     * else here reads it.
     */
    private LinkTransformer dictionary;

    /**
     * Each rule's and child rule's matchesParams is tested against this map before the rule is
     * applied, and nested ScriptQueryEngine instances receive the same map.
     */
    private Map<String,String> fetchParams;

    /**
     * Size of the fixed pool that each parallel indirect or programmatic fetch creates. Every such
     * call makes its own pool, so nested levels can each have this many threads running at once.
     */
    private int threadCount = 5;

    /**
     * Shared by all nested calls and by the engines built for programmatic fetches, so one count
     * covers the whole crawl. It stays null, and page counting is off, unless a caller sets it or
     * a threaded fetch creates it with a positive page limit.
     */
    private AtomicInteger crawlCounter;
    /**
     * Number of pages allowed per crawl. The default -1, like any value of 0 or below, turns the
     * limit check off.
     */
    private int pageLimit = -1;

    /**
     * Fetches links from the page url given and based on the fetch rule given.
     * @param abortHandle abort handle used to stop the link fetch. Can be left null.
     * @param pageUrl page url to download links from
     * @param fetchRule extract rule for fetching the links
     * @param threaded if true, the listener is told when the page starts and ends and a crawl counter is set up when a page limit is given.
     * @return link objects of at least url/address field in the list.
     * @throws org.talnovik.wfdownloader.linksfetcher.LinkFetchException
     */
    public Set<WebLink> fetchLinks(AbortHandle abortHandle, String pageUrl,
            LinkSpec fetchRule, boolean threaded, LinkFetchListener listener)
            throws LinkFetchException {
        // Starts a top-level fetch. The url becomes a WebLink without properties, inner and
        // extraFetch are false, and there is no referral history and no handler parameter map.
        return fetchLinksForLink(abortHandle, new WebLink(pageUrl), fetchRule, threaded, false, false, listener, null, null);
    }

    /**
     * Fetches links from the page of the parent link based on the rule directive given.
     *
     * @param parentLink the link whose page is fetched. Its custom properties are passed on to the found links.
     * @param fetchRule extract rule for fetching the links
     * @param threaded if true, the listener is told when the page starts and ends and a crawl counter is set up when a page limit is given.
     * @param inner true if we are in inner link fetch mode. This is true when a
     * fetched url is resubmitted for further web crawl.
     * @param extraFetch true when the page is a next page of another page; its own next pages are then not followed.
     * @return the links found
     * @throws LinkFetchException
     */
    private Set<WebLink> fetchLinksForLink(AbortHandle abortHandle, WebLink parentLink, LinkSpec fetchRule, boolean threaded, boolean inner, boolean extraFetch, LinkFetchListener listener, List<String> referrals, Map<String,Object> customHandlerParams) throws LinkFetchException {

        // The abort check runs before any listener call. The unchecked abort exception is wrapped,
        // so callers only ever see a LinkFetchException.
        checkAborted(abortHandle);

        String pageUrl = parentLink.getAddress();
        LOGGER.log(Level.INFO, "About to get links using LFDirective from {0}",
                pageUrl);

        // Holds a NotFoundException from the main rule until the child rules have run, and later
        // holds any exception, for the failure callback in the finally block.
        Exception lastEx = null;
        boolean linkFetchSuccessful = false;
        
        // Only threaded calls report page start and end to the listener. Inner and next-page calls
        // pass false, so they stay silent and reuse the counter set up here. The counter is
        // created only when none exists and a positive page limit is set.
        if(threaded) {
            if(listener != null) {
                listener.onPageStart(pageUrl);
            }
            if(getCrawlCounter() == null && getPageLimit() > 0) {
                setCrawlCounter(new AtomicInteger());
            }
        }

        try {
            // Thrown inside the try so that the catch wraps it in LinkFetchException and the
            // finally block still reports the failure.
            if (fetchRule == null) {
                throw new NullPointerException("the directive should not be null");
            }

            // Insertion order keeps links in the order they were found. Links that WebLink.equals
            // treats as equal are kept once, even when they come from different rules.
            Set<WebLink> urls = new LinkedHashSet<>();

            // A rule whose params don't match the fetch params is skipped without a request.
            // result then stays null, so a child rule can still trigger the fetch.
            boolean matchedParams = fetchRule.matchesParams(getFetchParams());
            FetchResult result = null;
            if(matchedParams) {
                result = fetchPage(pageUrl, fetchRule, referrals, customHandlerParams);

                try {
                  // A NotFoundException (no target elements or no form) is held rather than
                  // thrown, so child rules still get the page. Other exceptions leave at once.
                  urls.addAll(this.collectLinks(abortHandle, result.doc, result.responseBody, fetchRule, inner, parentLink, referrals, listener, extraFetch));
                } catch(NotFoundException ex) {
                    lastEx = ex;
                }
            }

            // Child rules read the same page as the parent, and the page is fetched only once. If
            // the parent rule did not match, the page is fetched on first need, still with the
            // parent rule's start config and content format.
            List<LinkSpec> otherLsps = fetchRule.getChildren();
            if(otherLsps != null && !otherLsps.isEmpty()) {
                LOGGER.info("Lfd siblings not empty. May use them to find links also.");
                for(LinkSpec otherLsp : otherLsps) {
                    // A child marked skip-duplicates acts as a fallback and runs only while no
                    // links have been found. Example: if the parent found 3 links, such a child is
                    // skipped; with 0 links it runs.
                    if(!otherLsp.isSkipDuplicates() || urls.isEmpty()) {
                        if(otherLsp.matchesParams(getFetchParams())) {
                            if(result == null) {
                                result = fetchPage(pageUrl, fetchRule, referrals, customHandlerParams);
                            }
                            try {
                                urls.addAll(this.collectLinks(abortHandle, result.doc, result.responseBody, otherLsp, inner, parentLink, referrals, listener, extraFetch));
                            } catch(Exception ex) {
                                // Any failure of a child rule, including NotFoundException, is
                                // logged and dropped, so the links already gathered survive.
                                LOGGER.log(Level.SEVERE, "Exception caught in sibling for url {0}. Ex: {1}", new Object[]{pageUrl,ex.toString()});
                            }
                        }
                    }
                }
            }

            // The held NotFoundException surfaces only when no rule found a link; a single link
            // from a child is enough to suppress it.
            if(lastEx != null && urls.isEmpty()) {
                throw (NotFoundException)lastEx;
            }
            
            // These checks run after all rules. An abort during extraction discards this page's
            // links, and so does a crawl count that nested fetches pushed past the page limit.
            // Example: with limit 10 and the counter at 11, this throws without incrementing.
            throwIfAborted(abortHandle);
            checkCrawlLimit(false);
            
            // The parent's custom file and folder names are prefixed onto every link found here,
            // after inner and next-page links have been merged in.
            propagateProperties(parentLink, urls);

            LOGGER.log(Level.INFO, "Total gotten {1} links using LFDirectvie from {0}",
                    new Object[]{pageUrl, urls.size()});
            
            linkFetchSuccessful = true;

            return urls;
        } catch (Exception ex) {
            lastEx = ex;
            if(ex instanceof LinkFetchException) {
                throw ((LinkFetchException)ex);
            } else {
                throw new LinkFetchException(ex);
            }
        } finally {
            // Threaded calls always end with onFailure, on success as well, passing the success
            // flag and the last exception. That exception can be a held NotFoundException even
            // when links were found.
            if(threaded) {
                if(listener != null) {
                    listener.onFailure(pageUrl, linkFetchSuccessful, lastEx);
                }
            }
        }
    }

    /**
     * Makes the single request for a page and returns its content. Which field of the result is
     * filled depends on the rule's content format, and both stay null in url-rewrite mode.
     */
    private FetchResult fetchPage(String pageUrl, LinkSpec fetchRule, List<String> referrals, Map<String, Object> customHandlerParams) throws IOException, InterruptedException, LinkFetchException {

        FetchResult result = new FetchResult();

        RequestConfig startRule = fetchRule.getStartRule();

        Map<String, String> variables = null;
        String requestMethod = null;
        Map<String, String> postData = null;
        if (startRule != null) {
            requestMethod = startRule.getRequestMethod();
            // The header map is copied so that the Referer added below does not change the start
            // rule's own map. Post data is used as stored.
            variables = startRule.getVariablesMap() == null ? null : new HashMap<>(startRule.getVariablesMap());
            postData = startRule.getPostDataMap();

            // Hotlink-protected rules get a referer built by HttpUtils.addReferer from the page's
            // own url.
            if(startRule.isHotlinkProtected()) {
                variables = HttpUtils.addReferer(pageUrl, variables, false);
            }
        }

        // The most recent referral sets the header. It is put after the hotlink step, so it
        // replaces any value under the same key. Example: referrals [A, B] send Referer B.
        if(referrals != null && !referrals.isEmpty()) {
            variables = variables == null ? new HashMap<String, String>() : variables;
            variables.put("Referer", referrals.get(referrals.size() - 1));
        }
        
        Document doc = null;
        String jsonContent = null;
        
        // The page is counted before the request, so it counts even if the request fails. A
        // rewrite-mode page also counts, although nothing is fetched. Example: with limit 3, the
        // fourth call raises the count to 4 and throws.
        checkCrawlLimit(true);
        
        if(fetchRule.isJson()) {
            // The JSON is read as raw text, with AppConfig.MAX_JSON_LENGTH passed as the length
            // argument; collectJsonLinks parses it later.
            jsonContent = HttpUtils.fetchContent(pageUrl, null, variables, requestMethod, postData, false, true, AppConfig.MAX_JSON_LENGTH, null);
            
            // When a handler param map is given, it receives the fetched content, so
            // followNextPages can read a next page's document after the call returns.
            putParam(customHandlerParams, JSON_PARAM_KEY, jsonContent);
        } else if(fetchRule.isHtml()) {
            doc = fetchDocument(fetchRule, pageUrl, variables, requestMethod, postData);

            putParam(customHandlerParams, DOC_PARAM_KEY, doc);
        } else if(fetchRule.getContentFormat() == null && fetchRule.getUrlRewriter() != null) {
            // This mode makes no request: the rule's url rewriter builds the link from the page
            // url alone.
            LOGGER.info("In rewrite url fetch mode for " + pageUrl);
        }

        result.doc = doc;
        result.responseBody = jsonContent;

        return result;
    }

    /**
     * Does nothing for a null map, which every caller passes except followNextPages when
     * followNextPagesOfNextPages is set.
     */
    private void putParam(Map<String, Object> params, String docParamKey, Object value) {
        if(params != null) {
            params.put(docParamKey, value);
        }
    }

    private Document fetchDocument(LinkSpec fetchRule, String pageUrl, Map<String, String> variables, String requestMethod, Map<String, String> postData) throws IOException {
        Document doc;
        try {
            doc = HtmlFetcher.loadDocument(pageUrl, variables, requestMethod, postData, false);
        } catch(Exception ioe) {
            LOGGER.log(Level.SEVERE, "Failed to get document from url " + pageUrl, ioe);
            // Only cloudflare-protected rules retry, and only once. If RetryPolicy declines, the original
            // exception is rethrown; a failure of the retry propagates as is.
            if(fetchRule.isCloudflareProtected()) {
                RetryPolicy retryPolicy = new RetryPolicy();
                // RetryPolicy gets a 3000 delay before it is asked whether to retry, and the retry
                // uses the same headers, method and post data.
                retryPolicy.setDelay(3000);
                if(retryPolicy.shouldRetry(pageUrl)) {
                    doc = HtmlFetcher.loadDocument(pageUrl, variables, requestMethod, postData, false);
                } else {
                    throw ioe;
                }
            } else {
                throw ioe;
            }
        }
        return doc;
    }
    
    /**
     * Turns one fetched page into links for one rule, then expands them. It resolves addresses,
     * may fetch each link with the inner rule or a script engine, and adds next-page links. doc or
     * jsonContent is null when the content format did not produce it.
     */
    private Set<WebLink> collectLinks(AbortHandle abortHandle, Document doc, String jsonContent, LinkSpec fetchRule, boolean inner, WebLink parentLink, List<String> referrals, LinkFetchListener listener, boolean extraFetch) throws InterruptedException, HandlerException {
        
        throwIfAborted(abortHandle);
                
        String pageUrl = parentLink.getAddress();
        Set<WebLink> urls = new LinkedHashSet<>();

        // Each extraction path sets this id; in indirect mode it is written into the inner rule as
        // that rule's page connection id.
        int linkConnectionId;

        // A named custom handler takes precedence over url rewriting, JSON and HTML extraction. A
        // null result counts as no links; any other result goes through the same direction, regex,
        // offset and maximum filtering.
        if (fetchRule.getHandlerName() != null) {
            // The handler receives the parent link, the HTML document (null for JSON rules) and
            // the rule's params.
            Collection<WebLink> links = fetchWithHandler(fetchRule.getHandlerName(), fetchRule.getParams(), parentLink, doc, listener);
            if(links == null) {
                links = new ArrayList<>();
            } else {
                // Copied into a list because filterLinks takes a List, which it may copy and
                // reverse.
                links = filterLinks(fetchRule, new ArrayList<>(links));
            }
            // Custom names for handler links are evaluated against the page document and the JSON
            // text, because these links carry no element.
            applyCustomProperties(fetchRule, links, doc, jsonContent);
            urls.addAll(links);
            linkConnectionId = fetchRule.getLinkConnectionId();
        } else if(fetchRule.getUrlRewriter() != null) {
            
            // The rewritten link is the only result for this rule.
            addRewrittenLink(fetchRule, parentLink, urls);
            
            linkConnectionId = fetchRule.getLinkConnectionId();
        } else if (fetchRule.isJson()) {
            collectJsonLinks(jsonContent, fetchRule, urls, inner, pageUrl);
            linkConnectionId = fetchRule.getLinkConnectionId();
        } else { // html (if undefined, all links will be downloaded in a scan mode)
            linkConnectionId = collectFromDocument(doc, fetchRule, urls, inner, pageUrl);
        }
        
        // Runs after every path, so relative addresses from text, JSON and handlers are also made
        // absolute against the page url.
        resolveAddresses(parentLink, urls);
            
        LOGGER.log(Level.FINE, "owning page of links: {0} numLinks: {1}",
                new Object[]{pageUrl, urls.size()});

        Set<WebLink> tempUrls = null;
        
        List<String> referralList = null;
        if(fetchRule.isKeepReferralHistory()) {
            // The referral list exists only when referral history is kept. It holds the earlier
            // referrals plus this page.
            referralList = copyReferrals(referrals, pageUrl, fetchRule);
        }

        // Read only by the INDIRECT branch below.
        LinkSpec innerDirective = fetchRule.getInner();

        // INDIRECT needs an inner rule and at least one link; otherwise the links fall through to
        // the direct branch and are returned as found. AppConfig.SKIP_INDIRECT turns both indirect
        // modes off.
        if (!AppConfig.SKIP_INDIRECT && fetchRule.getResolveMode().equals(LinkSpec.ResolveMode.INDIRECT) && innerDirective != null && urls.size() > 0) {

            LOGGER.log(Level.FINE, "parent webpage for inner directive: {0}", pageUrl);

            // A cap on the total number of links collected from inner pages, not on the number of
            // pages fetched.
            int fetchLimit = fetchRule.getMaxIndirectLinks();

            // The inner rule object is changed here: its page connection id becomes this page's link connection id.
            // In form and web API modes that value is the id of the request config stored for the
            // built link.
            innerDirective.setPageConnectionId(linkConnectionId);

            // A positive maxIndirectLinks switches to a sequential fetch that stops once that many links
            // are collected. Otherwise every link is fetched in parallel.
            if (fetchLimit > 0) {
                tempUrls = this.fetchIndirectLimited(abortHandle, urls, fetchLimit, innerDirective, listener, referralList);
            } else {
                tempUrls = fetchIndirectly(abortHandle, urls, innerDirective, listener, referralList);
            }
        } else if (!AppConfig.SKIP_INDIRECT && fetchRule.getResolveMode().equals(LinkSpec.ResolveMode.INDIRECT_PROGRAMMATICALLY)) {
            // Programmatic mode needs no inner rule. Each link address is handed to a new
            // ScriptQueryEngine, which fetches it.
            LOGGER.log(Level.FINE, "parent webpage for programmatic-inner directive: {0}", pageUrl);

            int fetchLimit = fetchRule.getMaxIndirectLinks();

            if (fetchLimit > 0) {
                tempUrls = this.fetchProgrammaticLimited(abortHandle, urls, fetchLimit, listener);
            } else {
                tempUrls = fetchProgrammatically(abortHandle, urls, listener);
            }
        } else {
            // Direct mode: links go out as found and each gets the referral history. The listener
            // is told of each link here; in the indirect modes the nested calls or engines do
            // that.
            tempUrls = urls;
            if(fetchRule.isKeepReferralHistory() && referralList != null) {
                for(WebLink link : tempUrls) {
                    link.getReferralHistory().addAll(referralList);
                }
                                        
            }
            
            notifyListener(listener, tempUrls);
        }

        // Next pages are walked only from a page that starts a walk. Next-page fetches pass
        // extraFetch true, so they never start walks of their own. Inner fetches pass false and
        // may walk their own next pages.
        if(!extraFetch) {
            followNextPages(pageUrl, fetchRule, doc, tempUrls, abortHandle, inner, listener, referralList);
        }

        LOGGER.log(Level.INFO, "Gotten {1} links using LFDirectvie from {0}", new Object[]{pageUrl, tempUrls.size()});

        return tempUrls;
    }

    /**
     * Fetches the pages listed by the rule's next-page source, applies the same rule to each, and
     * adds their links to tempUrls. A page counts toward the limit only when it is actually
     * fetched, and each url is fetched at most once per walk.
     */
    private void followNextPages(String pageUrl, LinkSpec fetchRule, Document doc, Set<WebLink> tempUrls, AbortHandle abortHandle, boolean inner, LinkFetchListener listener, List<String> referralList) {
        // scan for next pages; each walk works on its own copy of the next-page source
        final LinkSource nextPageSource = fetchRule.getNextPageSource() == null ? null : fetchRule.getNextPageSource().copy();
        // getMaxNextPages is read as the next-page limit: 0 disables following, -1 or below means
        // unlimited, and a positive value caps the number of pages fetched.
        int nextPageLimit = fetchRule.getMaxNextPages();
        LOGGER.log(Level.FINE, "max num of next-pages allowed by user = {0}", nextPageLimit);

        if (nextPageSource != null && nextPageLimit != 0) {
            // The copy is told the current page before handlers list pages from it.
            nextPageSource.setCurrentUrl(pageUrl);

            boolean followNextPagesOfNextPages = fetchRule.isFollowNextPagesOfNextPages();
            // A params map exists only with followNextPagesOfNextPages. It receives each fetched page's
            // document so the handler can be rerun on that page.
            Map<String, Object> params = followNextPagesOfNextPages ? new HashMap<String, Object>() : null;

            //get all future pages for this parent webpage
            applyNextPageHandler(nextPageSource, doc);

            // When no page is listed, the walk is skipped and the copy is left as it is.
            if (nextPageSource.hasNext()) {
                //ownerUrl is also included with the fetched extra pages, have to mark it as visited
                nextPageSource.markVisited(pageUrl);

                // Counts fetched pages only; null or already visited urls do not count.
                int count = 0;
                // Example: with limit 2 and listed pages p2, p3, p4, only p2 and p3 are fetched
                // and p4 stays unvisited. A limit of -1 keeps going until the source has no more
                // pages.
                while (nextPageSource.hasNext() && (nextPageLimit <= -1 || count < nextPageLimit)) {
                    String pageHref = nextPageSource.next();
                    // A url is marked visited before its fetch, so a page that lists itself or an
                    // earlier page is not fetched again.
                    if (pageHref != null && !nextPageSource.isVisited(pageHref)) {
                        nextPageSource.markVisited(pageHref);
                        count++;

                        try {
                            // Reuses the same rule for the next page. threaded is false and
                            // extraFetch is true. The referral list is copied so pages don't share
                            // history, and params collects the page's document.
                            Set<WebLink> newUrls = fetchLinksForLink(abortHandle, new WebLink(pageHref), fetchRule, false, inner, true, listener, copyList(referralList), params);

                            tempUrls.addAll(newUrls);

                            // The next page's document is scanned for its own next-page links,
                            // which then feed the source. The key is cleared afterwards, so a page
                            // that yields no document is not rescanned with the previous one.
                            if (followNextPagesOfNextPages) {
                                Object docObj = params.get(DOC_PARAM_KEY);
                                if(docObj != null) {
                                    applyNextPageHandler(nextPageSource, (Document)docObj);
                                }
                                params.put(DOC_PARAM_KEY, null);
                            }
                        } catch (Exception ex) {
                            // A failing next page is logged and skipped, and the walk goes on with
                            // the next listed url.
                            LOGGER.log(Level.SEVERE, "NextPageHandler link fetch error", ex);
                        }
                    }
                }
                // The source is reset once the walk ends.
                nextPageSource.reset();
            }
        }
    }

    private void collectJsonLinks(String jsonContent, LinkSpec fetchRule, Set<WebLink> urls, boolean inner, String pageUrl) {
        JsonElement rootEl = JsonUtils.parse(jsonContent);
        List<TagNodeList> jsonTraces = fetchRule.getJsonTraces();
        List<JsonElement> targetEls = new ArrayList<>();
        // Each json trace walks from the document root and the selections are concatenated. With no
        // rules, JsonUtils.rootElements decides what is scanned.
        if(jsonTraces != null && !jsonTraces.isEmpty()) {
            for(TagNodeList tnl : jsonTraces) {
                // Example: two traces selecting 3 and 2 elements give a list of 5, in trace order.
                selectJsonElementsAt(rootEl, tnl, 0, targetEls);
            }
        } else {
            targetEls = JsonUtils.rootElements(rootEl);
        }

        // The raw JSON text goes along so that custom-name regexes run over the whole response.
        List<WebLink> links = extractJsonLinks(jsonContent, fetchRule, targetEls);

        urls.addAll(links);
    }
    
    /**
     * Finds the rule's target elements in the HTML document and builds links in one of three ways:
     * a form submission link, a web API link, or links extracted from each target element. Returns
     * the connection id that the inner rule should use.
     */
    private int collectFromDocument(Document doc, LinkSpec fetchRule, Set<WebLink> urls, boolean inner, String pageUrl) throws InterruptedException {
        
        int linkConnectionId;
        List<Element> targetElements;
        
        List<SelectorTrace> targetLoc = fetchRule.getLinkRules();
        boolean pScan = false;
        // With neither link rules nor a label, a descendant-searching html node at index 1 acts as the trace. It
        // selects the <html> element and so scans the whole document.
        if (targetLoc.isEmpty() && fetchRule.getLabel() == null) {
            // pScan marks this whole-document scan; in that case the form and web API branches
            // search the document themselves instead of the selected element.
            pScan = true;
            AttributeNode rootTag = new AttributeNode();
            rootTag.setIndexMode(ElementIndexMode.SINGLE_ELEMENT);
            rootTag.setName("html");
            rootTag.setIndexInParent(1);
            rootTag.setSearchDescendants(true);
            SelectorTrace trace = new SelectorTrace();
            trace.addNode(rootTag);

            targetLoc = new ArrayList<>();
            targetLoc.add(trace);
        }

        targetElements = new ArrayList<>();
        SelectorTrace trace;
        // The selections of all traces are concatenated. An element matched by two traces is
        // processed twice, and the link set later drops the repeats.
        for (int l = 0; l < targetLoc.size(); l++) {
            trace = targetLoc.get(l);
            List<Element> elList = selectTargetElements(trace, doc);
            targetElements.addAll(elList);
        }

        // A missing target fails the top-level rule. Inner fetches pass inner true and carry on
        // with no elements.
        if (targetElements.isEmpty() && !inner) {
            throw new NotFoundException("Couldn't find target element(s) from the given parent html node in url: " + pageUrl + " {targetLoc: " + targetLoc + "}");
        }

        DelayCondition delayCondition = fetchRule.getDelay();

        // The wait happens after selection and before extraction, and it blocks this thread for
        // the configured number of whole seconds.
        if(delayCondition != null && delayCondition.isWaitEnabled()) {
            LOGGER.log(Level.INFO, "Waiting for {0} seconds.", delayCondition.getWaitSeconds());
            Thread.sleep(delayCondition.getWaitSeconds() * 1000);
        }
        if(delayCondition != null && delayCondition.isWaitEach()) {
            throw new UnsupportedOperationException("'wait each' command not yet supported");
        }

        if(fetchRule.getForm() != null) { // form post
            //collect form if html or targetElement if scan
            Element formEl = null;
            // With a trace, the first form element among the targets is used; in scan mode, the
            // first form in the document is used.
            if(!pScan) {
                for(Element el : targetElements) {
                    if(el.tagName().toLowerCase().equals("form")) {
                        formEl = el;
                        break;
                    }
                }
            } else {
                Elements elements = doc.getElementsByTag("form");
                if(!elements.isEmpty()) {
                    formEl = elements.first();
                }
            }

            if(formEl == null) {
                throw new NotFoundException("Couldn't find any form element for " + pageUrl + ". Either the page doesn't include any or the directive is pointing to the wrong location.");
            }

            // The method, action, fields and encoding come from the form element merged with the
            // rule's FormSpec.
            ConnectionProps conProps = buildFormConnection(doc, formEl, fetchRule.getForm());
            String requestMethod = conProps.getRequestMethod();
            Map<String,String> urlParams = conProps.getUrlParams();
            String url;
            // For GET, HttpUtils.buildGetUrl puts the fields into the url's query. For any other
            // method, the link is the bare action url.
            if(requestMethod == null || requestMethod.equalsIgnoreCase("GET")) {
                url = HttpUtils.buildGetUrl(conProps.getBaseURL(), urlParams);
            } else {
                url = conProps.getBaseURL();
            }
            String postdataEncoding = conProps.getPostDataEncoding();

            // set form request config to this site with linkConnectionId key
            RequestConfig requestConfig = fetchRule.getConfig().getRequestConfigs().get(fetchRule.getLinkConnectionId());
            if(requestConfig == null) {
                requestConfig = new RequestConfig();
                fetchRule.getConfig().addRequestConfig(requestConfig);
            }
            requestConfig.setRequestMethod(conProps.getRequestMethod());
            // POST fields are merged into the stored post-data map. Entries from earlier pages
            // that are not overwritten stay in it.
            if("POST".equalsIgnoreCase(requestMethod) && urlParams != null) {
                Map<String,String> postDataMap = requestConfig.getPostDataMap();
                postDataMap.putAll(urlParams);
            }
            if(postdataEncoding != null && !postdataEncoding.trim().isEmpty()) {
                Map<String,String> varsMap = requestConfig.getVariablesMap();
                varsMap.put("Content-Type", postdataEncoding);
            }

            // The stored config's own id is returned, so the inner rule fetches the link with
            // these settings.
            linkConnectionId = requestConfig.getId();

            // The form element is the parent, so custom-name values are read from its document.
            WebLink link = createLink(url, fetchRule, formEl);

            urls.add(link);
        } else if(fetchRule.getWebApiRequest() != null) { // web api

            List<Element> scripts;
            // Without a scan, the target elements are the scripts searched for JS variables; in
            // scan mode, every script tag in the document is searched.
            if(!pScan) {
                scripts = targetElements;
            } else {
                scripts = doc.getElementsByTag("script");
            }

            ConnectionProps conProps = buildWebApiConnection(doc, scripts, fetchRule.getWebApiRequest());
            Map<String,String> urlParams = conProps.getUrlParams();
            
            String url;
            // The web API link always carries its params in the query string, whatever the request
            // method.
            url = HttpUtils.buildGetUrl(conProps.getBaseURL(), urlParams);
            String postdataEncoding = conProps.getPostDataEncoding();

            RequestConfig requestConfig = fetchRule.getConfig().getRequestConfigs().get(fetchRule.getLinkConnectionId());
            if(requestConfig == null) {
                requestConfig = new RequestConfig();
                fetchRule.getConfig().addRequestConfig(requestConfig);
            }
            requestConfig.setRequestMethod(conProps.getRequestMethod());
            if(postdataEncoding != null && !postdataEncoding.trim().isEmpty()) {
                Map<String,String> varsMap = requestConfig.getVariablesMap();
                varsMap.put("Content-Type", postdataEncoding);
            }

            linkConnectionId = requestConfig.getId();

            // The document itself is the parent element for custom-name lookups.
            WebLink link = createLink(url, fetchRule, doc);

            urls.add(link);
        } else {
            // Default path: each target element yields links according to the rule's attribute
            // rules.
            for(Element el : targetElements) {
                extractLinks(el, fetchRule, urls);
            }
            linkConnectionId = fetchRule.getLinkConnectionId();
        }
        return linkConnectionId;
    }

    /**
     * Runs each link through a new nested, non-recursive ScriptQueryEngine on a fixed pool and
     * returns all their links. The set is synchronized because tasks add to it concurrently, so
     * its order follows completion, not input order.
     */
    private Set<WebLink> fetchProgrammatically(final AbortHandle abortHandle, Set<WebLink> urls, final LinkFetchListener linkFetchListener) throws InterruptedException {

        ExecutorService executor = Executors.newFixedThreadPool(getThreadCount());
        
        final Set<WebLink> tempUrls = Collections.synchronizedSet(new LinkedHashSet<WebLink>());

        for (final WebLink pageUrl : urls) {

            LOGGER.log(Level.FINE, "fetched p-url: {0}", pageUrl.getAddress());

            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A fresh engine per task. It shares the crawl counter, page limit, fetch
                        // params and listener with this fetcher, so the page limit spans the whole
                        // crawl.
                        ScriptQueryEngine engine = new ScriptQueryEngine(getDictionary());
                        engine.setNested(true);
                        engine.setCrawlCounter(getCrawlCounter());
                        engine.setPageLimit(getPageLimit());
                        engine.setFetchParams(getFetchParams());
                        engine.setListener(linkFetchListener);
                        engine.setRecursive(false);

                        Collection<WebLink> links = engine.fetch(pageUrl.getAddress(), abortHandle);

                        // The source link's custom names are prefixed onto the engine's links
                        // before they are merged.
                        propagateProperties(pageUrl, links);
                        
                        tempUrls.addAll(links);
                    } catch (LinkFetchException ex) {
                        // A failed link is logged and its task ends, while the other tasks carry
                        // on.
                        LOGGER.log(Level.SEVERE, "Error fetching prog using executors for " + pageUrl, ex);
                    }
                }
            };
            executor.submit(worker);
        }

        // After shutdown no new tasks are accepted, and the loop waits in 10-second slices until
        // every task has finished. An interrupt during the wait is logged and rethrown.
        executor.shutdown();
        try {
            while (!executor.isTerminated()) {
                executor.awaitTermination(10L, TimeUnit.SECONDS);
            }
            LOGGER.fine("stopped awaiting termination");
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, null, e);
            throw e;
        }

        return tempUrls;
    }

    /**
     * Fetches every link with the inner rule in parallel, one pool task per link, and returns the
     * union of their links.
     */
    private Set<WebLink> fetchIndirectly(final AbortHandle abortHandle, Set<WebLink> urls, final LinkSpec innerLfd, final LinkFetchListener listener, final List<String> referrals) throws InterruptedException {

        int threadCount = getThreadCount();

        ExecutorService executor = Executors.newFixedThreadPool(threadCount);

        final Set<WebLink> tempUrls = Collections.synchronizedSet(new LinkedHashSet<WebLink>());

        for (final WebLink pageUrl : urls) {
            LOGGER.log(Level.FINE, "fetched url: {0}", pageUrl.getAddress());

            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unless the inner rule only rewrites urls (no content format and a
                        // rewriter), a link that doesn't look like an HTML, XML or JSON page is
                        // skipped.
                        if (innerLfd.getContentFormat() != null || innerLfd.getUrlRewriter() == null) { // page parsing mode
                            if (!isHtmlLink(pageUrl)) {
                                return;
                            }
                        }

                        // inner is true, so missing target elements give no links instead of a
                        // NotFoundException. Each task gets its own copy of the referral list.
                        Set<WebLink> links = fetchLinksForLink(abortHandle, pageUrl, innerLfd, false, true, false, listener, DirectiveLinkFetcher.copyList(referrals), null);
                        tempUrls.addAll(links);
                    } catch (LinkFetchException ex) {
                        LOGGER.log(Level.SEVERE, "Error occurred fetching links indirectly using executors", ex);
                    }
                }
            };
            executor.submit(worker);
        }

        executor.shutdown();
        try {
            while (!executor.isTerminated()) {
                executor.awaitTermination(10L, TimeUnit.SECONDS);
            }
            LOGGER.fine("stopped awaiting termination");
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, null, e);
            throw e;
        }

        return tempUrls;
    }

    /**
     * True when the address ends with a page-like extension. Otherwise HttpUtils.getContentTypeOf
     * supplies the content type, which must contain html, xml or json. Example: a .php address
     * passes at once, while a .jpg address depends on its content type.
     */
    private boolean isHtmlLink(WebLink pageUrl) {
        return CacheWriter.endsWithAny(pageUrl.getAddress(), new String[]{".htm", ".html", ".aspx", ".php", ".jsp", ".xml", ".json"})
                || CacheWriter.containsAny(true, HttpUtils.getContentTypeOf(pageUrl), new String[]{"html", "xml", "json"});
    }

    /**
     * Sequential form of fetchIndirectly that stops once limit links are gathered. Example: with
     * limit 5, the first page gives 3 links (count 3). The second gives 4, of which 2 are taken
     * (count 5), and the loop breaks before the third page.
     */
    private Set<WebLink> fetchIndirectLimited(AbortHandle abortHandle, Set<WebLink> urls, int limit, LinkSpec innerLfd, LinkFetchListener listener, List<String> referrals) {

        int count = 0;
        boolean countable = limit > 0;

        Set<WebLink> tempUrls = new LinkedHashSet<WebLink>();

        for (WebLink pageUrl : urls) {
            LOGGER.log(Level.FINE, "fetched url: {0}", pageUrl.getAddress());
            try {

                if (innerLfd.getContentFormat() != null || innerLfd.getUrlRewriter() == null) {
                    if (!isHtmlLink(pageUrl)) {
                        continue;
                    }
                }

                Set<WebLink> links = fetchLinksForLink(abortHandle, pageUrl, innerLfd, false, true, false, listener, copyList(referrals), null);
                if (countable && links.size() > 0) {
                    int need = limit - count;
                    // Takes at most the number of links still needed, in the nested result's
                    // order. A link the set already holds still counts.
                    int end = links.size() < need ? links.size() : need;
                    Iterator<WebLink> iter = links.iterator();
                    for (int i = 0; i < end; i++) {
                        WebLink link = iter.next();
                        tempUrls.add(link);
                        count++;
                    }

                    if(count >= limit) {
                        break;
                    }
                } else {
                    tempUrls.addAll(links);
                }
            } catch (LinkFetchException ex) {
                LOGGER.log(Level.SEVERE, "Error fetching links indirectly for " + pageUrl, ex);
            }
        }
        return tempUrls;
    }

    /**
     * Sequential form of fetchProgrammatically with the same link cap as fetchIndirectLimited. Any
     * exception for one link is logged and the next link is tried.
     */
    private Set<WebLink> fetchProgrammaticLimited(AbortHandle abortHandle, Set<WebLink> urls, int limit, LinkFetchListener listener) {

        int count = 0;
        boolean countable = limit > 0;

        Set<WebLink> tempUrls = new LinkedHashSet<>();
        for (WebLink pageUrl : urls) {
            LOGGER.log(Level.FINE, "fetched p-url: {0}", pageUrl.getAddress());
            try {
                ScriptQueryEngine engine = new ScriptQueryEngine(getDictionary());
                engine.setNested(true);
                engine.setCrawlCounter(getCrawlCounter());
                engine.setPageLimit(getPageLimit());
                engine.setListener(listener);
                engine.setFetchParams(getFetchParams());
                engine.setRecursive(false);

                Collection<WebLink> links = engine.fetch(pageUrl.getAddress(), abortHandle);

                propagateProperties(pageUrl, links);

                if (countable && links.size() > 0) {
                    int need = limit - count;
                    int end = links.size() < need ? links.size() : need;
                    Iterator<WebLink> iter = links.iterator();
                    for (int i = 0; i < end; i++) {
                        tempUrls.add(iter.next());
                        count++;
                    }

                    if(count >= limit) {
                        break;
                    }
                } else {
                    tempUrls.addAll(links);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error fetching links programmatically for " + pageUrl, ex);
            }
        }
        return tempUrls;
    }

    /**
     * Picks the extraction for one target element from the rule's attribute rules and adds the
     * links to tempUrls, which it also returns. A single rule whose type is a keyword selects a
     * special mode; any other list is read as tag and attribute pairs.
     */
    private Set<WebLink> extractLinks(Element parentEl, LinkSpec fetchRule, Set<WebLink> tempUrls) {
        List<TypedKey> extractTraces = fetchRule.getAttributeRules();

        Pattern urlPattern = null;
        // The filter is compiled once per target element and shared by the chosen extraction.
        if (fetchRule.hasRegexFilter()) {
            LOGGER.log(Level.FINE, "compile regex filter {0}", fetchRule.getRegexFilter());
            urlPattern = Pattern.compile(fetchRule.getRegexFilter());
        }

        LOGGER.log(Level.FINE, "about to fetch links from {0}", HtmlFetcher.openTagWithAttributes(parentEl));

        if (extractTraces.isEmpty()) {

            /**
             * if none is provided, assume all links mode. The default is
             * anchor.
             */
            extractByTagAttribute(fetchRule, parentEl, "a", "href", urlPattern, tempUrls);
        } else if (extractTraces.size() == 1 && extractTraces.get(0).getType().equals("all")) {
            // links of every tag that carries one
            extractAllTags(fetchRule, parentEl, urlPattern, tempUrls);
        } else if (extractTraces.size() == 1 && extractTraces.get(0).getType().equals("textlinks")) {
            extractFromScriptText(fetchRule, parentEl, extractTraces.get(0).getValue(), urlPattern, tempUrls);
        } else if (extractTraces.size() == 1 && extractTraces.get(0).getType().equals("commentlinks")) {
            extractFromComments(fetchRule, parentEl, extractTraces.get(0).getValue(), urlPattern, tempUrls);
        } else if (extractTraces.size() == 1 && extractTraces.get(0).getType().equals("cdatalinks")) {
            throw new UnsupportedOperationException("cdatalinks not supported yet");
        } else if (extractTraces.size() == 1 && extractTraces.get(0).getType().equals("jsobfuscatedlinks")) {
            extractJsObfuscated(fetchRule, parentEl, extractTraces.get(0).getValue(), urlPattern, tempUrls);
        } else if (extractTraces.size() == 1 && extractTraces.get(0).getType().equals(".attribute")) {
            extractByAttribute(fetchRule, parentEl, extractTraces.get(0).getValue(), urlPattern, tempUrls, fetchRule.getMaxNumLinks());
        } else {
            // Each pair is applied in turn with its own max and offset count. Example: rules
            // a/href and img/src with max 3 can give up to 3 links from each.
            for (int g = 0; g < extractTraces.size(); g++) {
                TypedKey conf = extractTraces.get(g);
                extractByTagAttribute(fetchRule, parentEl, conf.getType(), conf.getValue(),  urlPattern, tempUrls);
            }
        }

        return tempUrls;
    }

    /**extract links from the text of parentEl
     * - uses data() for script tags, html() otherwise
     * - if that text is empty, falls back to html()
     * @param fetchRule
     * @param parentEl
     * @param delimList
     * @param urlPattern
     * @param tempUrls
     */
    private void extractFromScriptText(LinkSpec fetchRule, Element parentEl, String delimList, Pattern urlPattern, Set<WebLink> tempUrls) {
        //data() returns text of code section but not stylesheet code section
        String pText = null;
        // Script elements give their raw data, which keeps the script source as written; other
        // elements give their inner HTML.
        if(parentEl.tagName().toLowerCase().equals("script")) {
            pText = parentEl.data();
        } else {
            pText = parentEl.html();
        }
        if(pText == null || pText.trim().isEmpty()) {
            LOGGER.log(Level.FINER, "had to use inner-html text as data() text returned null for {0}", parentEl);
            pText = parentEl.html();
        }
        LOGGER.log(Level.FINER, "about to fetch links in parent text data ({0}\n[\n{1}\n])", new Object[]{HtmlFetcher.openTagWithAttributes(parentEl), pText});
        // delimList is the value of the single attribute rule; when it is null, UrlDecoder splits
        // by its defaults.
        this.extractByTextRegex(fetchRule, parentEl, pText, delimList, urlPattern, tempUrls);
    }

    /**extract links in outerhtml text after de-obfuscating it.
     *
     * @param fetchRule
     * @param parentEl
     * @param delimList
     * @param urlPattern
     * @param tempUrls
     */
    private void extractJsObfuscated(LinkSpec fetchRule, Element parentEl, String delimList, Pattern urlPattern, Set<WebLink> tempUrls) {
        String text = parentEl.outerHtml();
        LOGGER.log(Level.FINER, "about to fetch jsobfuscated links in parent text data ({0}\n[\n{1}\n])", new Object[]{HtmlFetcher.openTagWithAttributes(parentEl), text});
        if(ScriptUtils.isObfuscated(text)) {
            try {
                text = ScriptUtils.deobfuscate(text);
                LOGGER.log(Level.FINER, "deobfuscated jscode:\n{0}", text);
                
                this.extractByTextRegex(fetchRule, parentEl, text, delimList, urlPattern, tempUrls);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        } else {
            LOGGER.log(Level.FINER, "The code given is not an understood js obfuscated code\n{0}", text);
        }
    }

    /**extract comments section text from parentEl and fish out links in it
     *
     * @param fetchRule
     * @param parentEl
     * @param delimList
     * @param urlPattern
     * @param tempUrls
     */
    private void extractFromComments(LinkSpec fetchRule, Element parentEl, String delimList, Pattern urlPattern, Set<WebLink> tempUrls) {
        StringBuilder commentText = new StringBuilder();
        //get comment section from parentEl
        Node sourceNode;
        // Only direct child comment nodes are read, not comments nested deeper. Each node's
        // toString, markers included, is appended.
        for(Iterator<Node> iter = parentEl.childNodes().iterator(); iter.hasNext();) {
            sourceNode = iter.next();
            if(sourceNode.nodeName().equals("#comment")) {
                commentText.append(sourceNode.toString());
                LOGGER.log(Level.FINER, "added comment {0} from parent element {1}", new Object[]{sourceNode.toString(),parentEl});
            }
        }
        String text = commentText.toString();
        if(text != null && !text.trim().isEmpty()) {
            LOGGER.log(Level.FINER, "about to fetch links in parent text data ({0}\n[\n{1}\n])", new Object[]{HtmlFetcher.openTagWithAttributes(parentEl), text});
            this.extractByTextRegex(fetchRule, parentEl, text, delimList, urlPattern, tempUrls);
        } else { //not found comment section
            LOGGER.log(Level.FINER, "no comment found in parent element {0}", parentEl);
        }
            
    }

    /**extract links from string and add to list
     *
     * - delim-list, if given, is used to split the string into a list of tokens
     * @param fetchRule
     * @param parentEl
     * @param text
     * @param delimList
     * @param urlPattern
     * @param tempUrls
     */
    private void extractByTextRegex(LinkSpec fetchRule, Element parentEl, String text, String delimList, Pattern urlPattern, Set<WebLink> tempUrls) {
        boolean fetchFromEnd = fetchRule.getFetchDirection().equals(LinkSpec.FetchDirection.FROM_END);
        
        boolean inclusionMode = fetchRule.getFilterMode().equals(LinkSpec.FilterMode.INCLUSION);
        int maxNumLinks = fetchRule.getMaxNumLinks();

        // Tokens are taken as found; resolveAddresses resolves relative ones later.
        List<String> hrefs = delimList != null? UrlDecoder.split(text, delimList) : UrlDecoder.splitDefault(text);
        
        List<String> validHrefs = hrefs;
        
        if (fetchFromEnd) {
            validHrefs = new ArrayList<>(validHrefs);
            Collections.reverse(validHrefs);
        }
        
        int pos = 0, added = 0;
        int offsetIndex = fetchRule.getOffsetIndex();
        for (String href : validHrefs) {
            if(href == null || href.trim().isEmpty()) {
                continue;
            }
            // The max test comes before the filter, so the loop stops as soon as max links have
            // been added. Example: max 2 with five valid tokens gives the first two.
            if (maxNumLinks > 0 && added >= maxNumLinks) {
                break;
            }
            // matchesFilter returns true for tokens to drop: in inclusion mode, those the regex
            // doesn't find; otherwise, those it does find.
            if (fetchRule.hasRegexFilter() && matchesFilter(urlPattern, href, inclusionMode)) {
                LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{href, inclusionMode});
                continue;
            }

            // pos counts tokens that passed the filter, starting at 1. Example: offset 3 skips the
            // first two survivors and keeps the third onward; offset 0 or 1 keeps them all.
            if (++pos < offsetIndex) {
                continue;
            }

            WebLink link = createLink(href, fetchRule, parentEl);

            tempUrls.add(link);
            added++;
        }
    }

    /**collect attribute from level one parentEl and add to list
     *
     * - relative urls are resolved against the page
     * @param fetchRule
     * @param parentEl
     * @param customAttr
     * @param urlPattern
     * @param tempUrls set for haulage of urls
     * @param maxLinks
     */
    private void extractByAttribute(LinkSpec fetchRule, Element parentEl, String customAttr, Pattern urlPattern, Set<WebLink> tempUrls, int maxLinks) {

        LOGGER.log(Level.FINER, "about to fetch links in parent attribute ({0} [link-attribute: {1}])", new Object[]{HtmlFetcher.openTagWithAttributes(parentEl), customAttr});

        
        //did we reach maxnumlinks already?
        if(maxLinks > 0 && tempUrls.size() >= maxLinks) {
            // tempUrls also holds links from earlier target elements, so max caps the total over
            // all targets. Example: with max 4 and 4 links already gathered, nothing is added.
            return;
        }

        // Reads one attribute of the target element itself, not of its descendants, with no
        // direction or offset.
        boolean postfilter = fetchRule.getFilterMode().equals(LinkSpec.FilterMode.INCLUSION);

        // absUrl gives an empty string when the attribute is missing or can't be made absolute,
        // and such values are skipped.
        String hrefUrl = parentEl.absUrl(customAttr);
        if(hrefUrl == null || hrefUrl.trim().isEmpty()) {
            return;
        }
        
        if (fetchRule.hasRegexFilter() && matchesFilter(urlPattern, hrefUrl, postfilter)) {
            LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{hrefUrl, postfilter});
            return;
        }

        WebLink link = createLink(hrefUrl, fetchRule, parentEl);

        tempUrls.add(link);
    }

    private void extractByTagAttribute(LinkSpec fetchRule, Element parentEl, String targetTagName, String targetAtt, Pattern urlPattern, Set<WebLink> tempUrls) {
        LOGGER.log(Level.FINER, "about to fetch links by tag filter ({0}_{1})", new Object[]{targetTagName,targetAtt});
        boolean fetchFromEnd = fetchRule.getFetchDirection().equals(LinkSpec.FetchDirection.FROM_END);

        boolean inclusionMode = fetchRule.getFilterMode().equals(LinkSpec.FilterMode.INCLUSION);

        int maxNumLinks = fetchRule.getMaxNumLinks();

        // getElementsByTag also returns the target element itself when its tag matches; the
        // elements come in document order.
        List<Element> validEls = parentEl.getElementsByTag(targetTagName);
        logElementTags(validEls);

        if (fetchFromEnd) {
            validEls = new ArrayList<>(validEls);
            Collections.reverse(validEls);
        }

        int pos = 0, added = 0;
        int offsetIndex = fetchRule.getOffsetIndex();
        for (Element el : validEls) {
            // Missing or unresolvable attributes give empty strings and are passed over without
            // counting toward max or offset.
            String hrefUrl = el.absUrl(targetAtt);
            if(hrefUrl == null || hrefUrl.trim().isEmpty()) {
                continue;
            }
            if (maxNumLinks > 0 && added >= maxNumLinks) {
                break;
            }
            if (fetchRule.hasRegexFilter() && matchesFilter(urlPattern, hrefUrl, inclusionMode)) {
                LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{hrefUrl, inclusionMode});
                continue;
            }

            if (++pos < offsetIndex) {
                continue;
            }

            WebLink link = createLink(hrefUrl, fetchRule, el);

            tempUrls.add(link);
            added++;
        }
    }

    /**
     * Takes the url of every descendant that carries one, as HtmlFetcher.getUrlOf decides per
     * element, and skips the target element itself.
     */
    private void extractAllTags(LinkSpec fetchRule, Element parentEl, Pattern urlPattern, Set<WebLink> tempUrls) {

        LOGGER.finer("extracting links from compatible tags");

        boolean fetchFromEnd = fetchRule.getFetchDirection().equals(LinkSpec.FetchDirection.FROM_END);

        boolean inclusionMode = fetchRule.getFilterMode().equals(LinkSpec.FilterMode.INCLUSION);

        int maxNumLinks = fetchRule.getMaxNumLinks();

        List<Element> validEls = parentEl.getAllElements();
        logElementTags(validEls);

        if (fetchFromEnd) {
            validEls = new ArrayList<>(validEls);
            Collections.reverse(validEls);
        }

        // Here the offset trims the element list before filtering, so it counts elements, not
        // links. Example: offset 3 drops the first two elements of the list (possibly reversed),
        // including the target element when the list is not reversed. An offset past the end keeps
        // the whole list.
        int offsetIndex = fetchRule.getOffsetIndex() - 1;
        if(offsetIndex > 0 && offsetIndex < validEls.size()) {
            validEls = validEls.subList(offsetIndex, validEls.size());
        }

        int added = 0;
        for (Element el : validEls) {
            //skip origEl
            if (el.equals(parentEl)) {
                continue;
            }
            // Values are kept as returned; resolveAddresses makes them absolute later.
            String hrefvalue = HtmlFetcher.getUrlOf(el);
            if(hrefvalue == null || hrefvalue.trim().isEmpty()) {
                continue;
            }
            if (maxNumLinks > 0 && added >= maxNumLinks) {
                break;
            }
            if (fetchRule.hasRegexFilter() && matchesFilter(urlPattern, hrefvalue, inclusionMode)) {
                LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{hrefvalue, inclusionMode});
                continue;
            }

            WebLink link = createLink(hrefvalue, fetchRule, el);

            tempUrls.add(link);
            added++;
        }
    }

    /**
     * Adds the absolute url of the named attribute for each element with the named tag. With
     * allowNullValues, elements whose value is blank add that empty value too.
     */
    private Set<String> collectAbsUrls(Element parentEl, TypedKey attKey, boolean allowNullValues, Set<String> tempUrls) {
        String el = attKey.getType();
        String targetAtt = attKey.getValue();
        List<Element> validEls = parentEl.getElementsByTag(el);
        logElementTags(validEls);

        String href;
        for (Element ele : validEls) {
            href = ele.absUrl(targetAtt);
            if(href != null && !href.trim().isEmpty()) {
                tempUrls.add(href);
            } else {
                if(allowNullValues) {
                    tempUrls.add(href);
                }
            }
        }
        return tempUrls;
    }

    /**
     * Picks the children of parentEl that match the node's tag and attributes, then applies the
     * node's index mode. Matches are counted from 1 in document order, and indices refer to that
     * count, not to a child's position among all children.
     */
    private List<Element> selectChildElements(AttributeNode node, Element parentEl) {
        List<Element> resultEls = new ArrayList<>();
        // A searchDescendants node searches all descendants, not only direct children. getElementsByTag also
        // returns the parent itself when its tag matches, and the equals check below skips it.
        Elements children = node.isSearchDescendants()? parentEl.getElementsByTag(node.getName()) : parentEl.children();
        if (children.isEmpty()) {
            return resultEls;
        }
        
        String parentTagName = parentEl.tagName().toLowerCase();
        // Table rows sit inside a tbody in the parsed document. When the node asks for something
        // other than tbody and the first child is a tbody, the search moves into it, so a node for
        // tr under table still finds the rows.
        if(parentTagName.equals("table")) {
            String mainTagName = node.getName().toLowerCase();
            if(!mainTagName.equals("tbody")) {
                String firstChildTagName = children.get(0).tagName().toLowerCase();
                if(firstChildTagName.equals("tbody")) {
                    parentEl = children.get(0);
                    children = parentEl.children();
                    if (children.isEmpty()) {
                        return resultEls;
                    }
                }
            }
        }

        // These int flags act as booleans for the index mode. A null mode sets none of them, so
        // nothing is selected.
        int will = 0;//match
        int all = 0;
        int single = 0;
        int range = 0;
        int discre = 0;
        int dpos = -1;
        int rstart = -1;
        int rend = -1;
        String tname = node.getName().toLowerCase();
        int ppos = 0;
        Iterator<Integer> iter = null;
        ElementIndexMode selectType = node.getIndexMode();
        if (ElementIndexMode.ALL.equals(selectType)) {
            all = 1;
        } else if (ElementIndexMode.SINGLE_ELEMENT.equals(selectType)) {
            single = 1;
            // Example: index 2 over children p, div, p with tag p selects the second p.
            dpos = node.getIndexInParent();
        } else if (ElementIndexMode.RANGE_OF_ELEMENTS.equals(selectType)) {
            range = 1;
            // The range is inclusive. Example: start 2 and end 4 select matches 2, 3 and 4, and
            // the scan stops there.
            rstart = node.getRangeStart();
            rend = node.getRangeEnd();
        } else if (ElementIndexMode.DISCRETE_ELEMENTS.equals(selectType)) {
            discre = 1;
            // Indices are read in iteration order and must ascend. The pointer moves on once the
            // match count reaches it. Example: [1, 3] selects the first and third matches.
            iter = node.getDiscreteIndices().iterator();
            if (iter.hasNext()) {
                dpos = iter.next();
            }
        }

        LOGGER.log(Level.FINE, "parent: {0} looking for {1}", 
                new Object[]{HtmlFetcher.openTagWithAttributes(parentEl), describeTarget(node)});
        LOGGER.log(Level.FINE, "parent''s all children for {0}", HtmlFetcher.openTagWithAttributes(parentEl));
        logElementTags(children);

        Iterator<Element> childIter = children.iterator();
        Element child;
        while (childIter.hasNext()) {
            child = childIter.next();
            LOGGER.log(Level.FINE, " {0} child: {1}: {2}", new Object[]{++ppos, child.tagName(), HtmlFetcher.openTagWithAttributes(child)});

            // Skips the parent, which getElementsByTag returns for a matching tag in descendant
            // mode.
            if (!child.equals(parentEl)) {
                if (child.tagName().toLowerCase().equals(tname) && attributesMatch(child, node.getAttributes(), node)) {
                    will++;

                    if (all == 1) {
                        resultEls.add(child);
                    } else if (single == 1) {
                        if (will == dpos) {
                            resultEls.add(child);
                            break;
                        }
                    } else if (range == 1) {
                        if (will >= rstart) {
                            resultEls.add(child);
                        }
                        if (will >= rend) {
                            break;
                        }
                    } else if (discre == 1) {
                        if (will == dpos) {
                            resultEls.add(child);
                        }
                        if (will >= dpos) {
                            if (iter.hasNext()) {
                                dpos = iter.next();
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return resultEls;
    }
    
    /**
     * When the trace has a CSS selector, it replaces the node-by-node walk.
     */
    private List<Element> selectTargetElements(SelectorTrace trace, Element docEl) {
        List resultEls = new ArrayList();
        if(trace.hasCssSelector()) {
            resultEls.addAll(docEl.select(trace.getCssSelector()));
        } else {
            selectTargetElementsAt(trace, docEl, 0, resultEls);
        }
        return resultEls;
    }

    /**
     * Walks the trace one node per depth. The last node's matches are the result, and each earlier
     * match is searched for the next node. A node with no match only logs a warning, so that
     * branch contributes nothing. Example: html > body > div[2] > a[all] gives every a in the
     * second div.
     */
    private List<Element> selectTargetElementsAt(SelectorTrace trace, Element parentEl, int dpth, List<Element> resultEls) {
        int size = trace.size();
        AttributeNode node = trace.getNode(dpth);
        List<Element> children = selectChildElements(node, parentEl);
        if(children == null || children.isEmpty()) {
            String reason;
            int ipp = node.getIndexInParent();
            if(ipp > 0) {
                reason = "A " + ipp + "th <" + node.getName() + "> tag element does not exist in parent node <" + parentEl.tagName() + ">";
            } else {
                reason = "Couldn't find any <" + node.getName() + "> in parent <" + parentEl.tagName() + ">";
            }
            LOGGER.warning(reason);
        }

        if (dpth == (size - 1)) {
            resultEls.addAll(children);
        } else {
            for(Element child : children) {
                selectTargetElementsAt(trace, child, dpth + 1, resultEls);
            }
        }
        return resultEls;
    }

    /**
     * True means the url is dropped, and a null pattern drops nothing. find accepts a partial
     * match. Example: inclusion mode with \.jpg$ drops a.png and keeps b.jpg.
     */
    private boolean matchesFilter(Pattern regex, String original, boolean postfilter) {
        boolean holdsOut;
        if (regex == null) {
            return false;
        }
        if (postfilter) {
            holdsOut = !regex.matcher(original).find();
        } else {
            holdsOut = regex.matcher(original).find();
        }
        return holdsOut;
    }

    /**
     * Every entry of atts must hold for the element to match; null or empty atts accept any
     * element.
     */
    private boolean attributesMatch(Element el, Map<String, String> atts, AttributeNode another) {
        if (atts == null || atts.isEmpty()) {
            return true;
        }
        Map.Entry<String,String> entry;
        for (Iterator<Map.Entry<String,String>> iter = atts.entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();

            String nval = null;
            boolean special = false;
            // Keys starting with $ are pseudo attributes: $text is the element's text and $html
            // its inner HTML. Any other $ key throws.
            if (key.startsWith("$")) {
                special = true;
            }

            if (!el.hasAttr(key) && !special) {
                return false;
            } else if(special) {
                if (key.equals("$text")) {
                    nval = el.text();
                } else if (key.equals("$html")) {
                    nval = el.html();
                } else {
                    throw new RuntimeException("Unknown special attribute type '" + key + "' encountered");
                }
                // When the node reports the key through hasAttributeName, the value is a regex
                // searched anywhere in the text; otherwise the text must equal the value exactly.
                // Example: the value item matches class="item big" as a regex but not by equality.
                if (another != null && another.hasAttributeName(key)) {
                    Pattern pattern = Pattern.compile(val);
                    if (!pattern.matcher(nval).find()) {
                        return false;
                    }
                } else if (!nval.equals(val)) {
                    return false;
                }
            } else { //normal key/val
                if (another != null && another.hasAttributeName(key)) {
                    Pattern pattern = Pattern.compile(val);
                    if (!pattern.matcher(el.attr(key)).find()) {
                        return false;
                    }
                } else if (!el.attr(key).equals(val)) {
                    return false;
                }
            }
        }

        return true;
    }

    private void printChildTags(Element parent) {
        Iterator<Element> iter = parent.children().iterator();
        while (iter.hasNext()) {
            Element child = iter.next();
            System.out.print(" " + child.tagName() + ",");
        }
    }

    /**
     * Logs each element at FINE, numbered from 1: anchors with their absolute href, images with
     * their absolute src, and other elements by tag name.
     */
    private void logElementTags(List<Element> eleds) {
        int pos = 0;
        for (Element el : eleds) {
            switch (el.tagName().toLowerCase()) {
                case "a":
                    LOGGER.log(Level.FINE, "{0}. <a href=\"{1}\">", new Object[]{++pos, el.absUrl("href")});
                    break;
                case "img":
                    LOGGER.log(Level.FINE, "{0}. <img src=\"{1}\">", new Object[]{++pos, el.absUrl("src")});
                    break;
                default:
                    LOGGER.log(Level.FINE, "{0}. <{1}>", new Object[]{++pos, el.tagName()});
                    break;
            }
        }
    }

    /**
     * Builds log text such as 2:<div class="x"> from the node's index, tag and attribute map.
     */
    private String describeTarget(AttributeNode parentTag) {
        StringBuilder desc = new StringBuilder();
        desc.append(parentTag.getIndexInParent()).append(":").append("<").append(parentTag.getName());
        for (Map.Entry<String,String> entry : parentTag.getAttributes().entrySet()) {
            Object key = entry.getKey();
            Object val = entry.getValue();
            desc.append(" ").append(key).append("=\"").append(val).append("\"");
        }
        desc.append(">");
        return desc.toString();
    }

    /**
     * Apply next page scan strategy. The parameters given will allow the scan
     * strategy to lookfor next pages and return them to the calling method.
     *
     * @param nextPager the strategy class
     * @param doc page document
     */
    private void applyNextPageHandler(LinkSource nextPager, Document doc) {
        String name = nextPager.getHandlerName();
        if (name != null) {// plugin. Act with it.
            // A named page source comes from the shared registry and lists pages from the document
            // and its location. An unknown name leaves the source's links as they were.
            PageUrlSource pagelister = getRegistry().getPageSource(name);
            if (pagelister != null) {
                Map<String, String> handlerParams = nextPager.getParams();
                Collection<String> pageUrls = pagelister.listPages(doc.location(), doc, handlerParams);
                nextPager.setLinks(pageUrls);
            } else {
                LOGGER.log(Level.WARNING, "Custom next page handler ''{0}'' was not found. Either it doesn''t exist or it hasn''t been registered.", name);
            }
        } else {
            // Without a handler, the selector trace finds the elements that hold page links, and
            // the attribute key names the tag and attribute read from each of them.
            List<Element> elements = selectTargetElements(nextPager.getSelectorTrace(), doc);
            // A TreeSet with UrlComparator orders the pages by that comparator rather than by
            // document order, and merges urls that it compares as equal.
            Set<String> pageLinks = new TreeSet<>(new UrlComparator());
            for(Element pele : elements) {
                collectAbsUrls(pele, nextPager.getAttributeKey(), nextPager.isAllowEmpty(), pageLinks);
            }
            nextPager.setLinks(pageLinks);
        }
    }

    /**
     * Returns a new list of the earlier referrals plus fromUrl, or null when the rule keeps no
     * history. Example: [A] and B give [A, B], and [A] is left unchanged.
     */
    private static List<String> copyReferrals(List<String> referrals, String fromUrl, LinkSpec rule) {
        if(!rule.isKeepReferralHistory()) {
            return null;
        }

        List<String> crs = referrals == null? new ArrayList<String>() : new ArrayList<>(referrals);
        crs.add(fromUrl);
        return crs;
    }

    /**
     * Each next page and each pool task gets its own copy, so histories built later don't leak
     * between branches.
     */
    private static List<String> copyList(List<String> list) {
        if(list == null) {
            return null;
        }
        return new ArrayList<>(list);
    }
    
    /**
     * Builds the request that a form submission would send. When the FormSpec lists no elements,
     * values come from every named input; otherwise they come from each spec in turn, and a later
     * spec with the same name overwrites an earlier one.
     */
    private ConnectionProps buildFormConnection(Document doc, Element formEl, FormSpec formDef) {
        String formEleMethod = formEl.attr("method");
        String formEleAction = formEl.absUrl("action");
        String method, action;
        String customFormMethod = formDef.getRequestMethod();
        String customFormAction = formDef.getAction();
        // A non-blank getRequestMethod() value becomes the method exactly as given. Otherwise the method
        // is the form's method attribute upper-cased, defaulting to GET.
        if(customFormMethod == null || customFormMethod.trim().isEmpty()) {
            if(formEleMethod == null || formEleMethod.trim().toUpperCase().isEmpty()) {
                method = "GET";
            } else {
                method = formEleMethod.trim().toUpperCase();
            }
        } else {
            method = customFormMethod;
        }

        // A non-blank getAction() value becomes the action. Otherwise the action is the form's
        // absolute action URL, falling back to the page location.
        if(customFormAction == null || customFormAction.trim().isEmpty()) {
            if(formEleAction == null || formEleAction.trim().isEmpty()) {
                action = doc.location();
                LOGGER.log(Level.FINE, "page location debug for form: {0}", doc.location());
            } else {
                action = formEleAction;
            }
        } else {
            action = customFormAction;
        }

        Map<String,String> formValues = new HashMap<>();
        List<FormElementSpec> formElements = formDef.getFormElements();
        // Only input tags are read as fields, and unnamed inputs are skipped.
        Elements inputEls = formEl.getElementsByTag("input");
        String formElName, formElValue, custFormParamName, value, formParamName;
        if(formElements.isEmpty()) {
            for(Element inputEl : inputEls) {
                formElName = inputEl.attr("name");
                formElValue = inputEl.attr("value");
                if(formElName != null && !formElName.isEmpty()) {
                    formValues.put(formElName, formElValue);
                }
            }
        } else {
            for(FormElementSpec fel : formElements) {
                // Same as the no-spec case: every named input is taken.
                if(LinkSpec.FormElementSource.ALL_FORM_ELEMENTS.equals(fel.getType())) {

                    for(Element inputEl : inputEls) {
                        formElName = inputEl.attr("name");
                        formElValue = inputEl.attr("value");
                        if(formElName != null && !formElName.isEmpty()) {
                            formValues.put(formElName, formElValue);
                        }
                    }
                } else if(LinkSpec.FormElementSource.FORM_INPUT_ELEMENT.equals(fel.getType())) {
                    // The first input whose name equals the spec's name supplies the value.
                    Element targetInputEl = findElementByAttr(inputEls, "name", fel.getName());
                    if(targetInputEl != null) {
                        formElName = targetInputEl.attr("name");
                        formElValue = targetInputEl.attr("value");
                        if(formElName != null && !formElName.isEmpty()) {
                            formValues.put(formElName, formElValue);
                        }
                    }
                } else if(LinkSpec.FormElementSource.CUSTOM.equals(fel.getType())) {

                    //custom form param
                    custFormParamName = fel.getName();
                    // A constant field, sent even when the form has no such input.
                    formParamName = custFormParamName;
                    value = fel.getValue();
                    formValues.put(formParamName, value);
                } else if(LinkSpec.FormElementSource.REGEX_PATTERN_IN_DOC.equals(fel.getType())) {
                    custFormParamName = fel.getName();
                    formParamName = custFormParamName;
                    List<Element> docElList = new ArrayList<>();
                    docElList.add(doc);
                    value = fel.getValue();
                    // A regex locator run over the whole document's outer HTML.
                    value = extractRegexValue(value, docElList);
                    formValues.put(formParamName, value);
                } else if(LinkSpec.FormElementSource.HTML_ELEMENT_VALUE.equals(fel.getType())) {
                    //test parent html
                    custFormParamName = fel.getName();
                    formParamName = custFormParamName;

                    // The first element of the trace supplies the value. A spec value containing _
                    // reads the attribute named after the first _. One starting with .text reads
                    // the element's text. A regex locator ending in # or ~ searches all matched
                    // nodes. Example: attr_data-id reads data-id.
                    List<Element> nodes = selectTargetElements(fel.getSelectorTrace(), doc);
                    if(nodes != null && !nodes.isEmpty()) {
                        value = null;
                        Element targetFormParent = nodes.get(0);
                        custFormParamName = fel.getValue();
                        if(custFormParamName.contains("_")) { //value is an attribute
                            custFormParamName = custFormParamName.substring(custFormParamName.indexOf("_") + 1, custFormParamName.length());
                            value = targetFormParent.attr(custFormParamName);
                            LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to serve as value for web api parameter {1} in document {2}", new Object[]{custFormParamName, fel.getName(), doc.location()});
                        } else if(custFormParamName.toLowerCase().startsWith(".text")) {
                            value = targetFormParent.text();
                        } else if(isRegexValue(custFormParamName)) {
                            value = extractRegexValue(custFormParamName, nodes);
                        }

                        // A value that no rule produced becomes an empty string, so the field is
                        // still sent.
                        if(value == null) {
                            LOGGER.log(Level.WARNING, "html value is null for form parameter {0}", fel.getName());
                            value = "";
                        }

                        formValues.put(formParamName, value);
                    } else {
                        LOGGER.log(Level.WARNING, "Couldn''t find html-value for form parameter {0}" +
                                "in the web document {1}. Either the html trace path is wrong or the " +
                                "location doesn''t exist in the document, hence, the parameter will be skipped.",
                                new Object[]{fel.getName(),doc.location()});
                    }
                } else {
                    throw new RuntimeException("Invalid webapi parameter");
                }
            }
        }

        String postdataEncoding = null;
        // The encoding is looked up only when the method is exactly "POST", so a lower-case custom
        // method skips it. A configured getPostDataEncoding() value takes precedence over the form's
        // enctype.
        if(method.equals("POST")) {
            String postdataEncoding0 = formEl.attr("enctype");
            String postdataEncoding1 = formDef.getPostDataEncoding();
            if((postdataEncoding0 != null && !postdataEncoding0.trim().isEmpty()) || (postdataEncoding1 != null && !postdataEncoding1.trim().isEmpty())) {
                if(postdataEncoding1 != null && !postdataEncoding1.trim().isEmpty()) { // use conf if available
                    postdataEncoding = postdataEncoding1;
                } else { // otherwise the html form's
                    postdataEncoding = postdataEncoding0;
                }
            }
        }

        // The action, method, post-data encoding and field values are bundled for the caller.
        ConnectionProps conProps = new ConnectionProps(action,method,postdataEncoding,formValues);
        LOGGER.log(Level.FINER, "debug form submit connection details: {0}", conProps);
        return conProps;
    }

    /**
     * Returns the first element whose attribute equals the value, or null when none does.
     */
    private Element findElementByAttr(List<Element> inputEls, String attName, String attVal) {
        for(Element el : inputEls) {
            if(el.attr(attName).equals(attVal)) {
                return el;
            }
        }
        return null;
    }

    /**
     * Builds the request for a web API link from the HttpRequest rule. The method is upper-cased,
     * with GET as the default. Each param is a constant, a JS variable, a regex locator over the
     * document, or a value read from an HTML element.
     */
    private ConnectionProps buildWebApiConnection(Document doc, List<Element> scripts, HttpRequest apiUrl) {
        String apiMethod = apiUrl.getRequestMethod();
        String apiUrlBase = apiUrl.getUrl();
        
        String method;
        if(apiMethod == null || apiMethod.trim().isEmpty()) {
            method = "GET";
        } else {
            method = apiMethod.toUpperCase();
        }

        LOGGER.log(Level.FINE, "page location debug for webapi: {0}", doc.location());

        List<WebApiParam> apiParams = apiUrl.getParams();
        
        String formParamName, value;
        Map<String,String> formValues = new HashMap<>();
        Map<String, String> jsVars = null;
        for(WebApiParam apiParam : apiParams) {
            if(apiParam.isConstant()) {
                formValues.put(apiParam.getName(), apiParam.getValue());
            } else if(apiParam.isJsVar()) {
                // Script variables are scanned once, on the first parameter that needs them.
                if(jsVars == null) {
                    jsVars = scanJsVariables(scripts, doc);
                }
                formParamName = apiParam.getName();
                //colect var value
                String jsVarName = apiParam.getValue();
                value = jsVars.get(jsVarName);
                if(value != null) {
                    // Quotes around string values are stripped, so 'abc' becomes abc; other values
                    // are used as stored.
                    if(value.startsWith("\"") || value.startsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    formValues.put(formParamName, value);
                } else {
                    // A variable with no value leaves the parameter out of the url.
                    LOGGER.log(Level.WARNING, "Couldn''t detect value for javascript variable {0} " +
                            "in web document {1}. Either it does not exist or the scope of the " +
                            "document given does not define it. " +
                            "Hence the web api parameter '{'{2}'}' which is dependent on this variable " +
                            "will not be included in the url.", new Object[]{jsVarName, doc.location(),formParamName});
                }
            } else if(apiParam.isRegex()) {
                formParamName = apiParam.getName();
                value = apiParam.getValue();

                List<Element> docElList = new ArrayList<>();
                docElList.add(doc);
                value = extractRegexValue(value, docElList);
                formValues.put(formParamName, value);
            } else if(apiParam.isHtml()) {
                //test parent html
                formParamName = apiParam.getName();

                List<Element> nodes = selectTargetElements(apiParam.getSelectorTrace(), doc);
                if(nodes != null && !nodes.isEmpty()) {
                    value = null;
                    Element paramParent = nodes.get(0);
                    String paramName = apiParam.getValue();
                    // Same value rules as for form fields: _ reads an attribute, .text reads the
                    // element text, and a trailing # or ~ marks a regex locator. A missing result
                    // becomes an empty string.
                    if(paramName.contains("_")) { //value is an attribute
                        paramName = paramName.substring(paramName.indexOf("_") + 1, paramName.length());
                        value = paramParent.attr(paramName);
                        LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to serve as value for web api parameter {1} in document {2}", new Object[]{paramName, apiParam.getName(), doc.location()});
                    } else if(paramName.toLowerCase().startsWith(".text")) {
                        value = paramParent.text();
                    } else if(isRegexValue(paramName)) {
                        value = extractRegexValue(paramName, nodes);
                    }

                    if(value == null) {
                        LOGGER.log(Level.WARNING, "html value is null for parameter {0}", apiParam.getName());
                        value = "";
                    }

                    formValues.put(formParamName, value);
                } else {
                    LOGGER.log(Level.WARNING, "Couldn''t find html-value for web api parameter {0} " +
                            "in the web document {1}. Either the html trace path is wrong or the " +
                            "location doesn''t exist in the document, hence, the parameter will be skipped.",
                            new Object[]{apiParam.getName(),doc.location()});
                }
            } else {
                throw new RuntimeException("Invalid webapi parameter");
            }
        }

        String postdataEncoding = null;
        // Only POST carries an encoding, and it is taken from the rule alone.
        if(method.equals("POST")) {
            String encod = apiUrl.getPostDataEncoding();
            if(encod != null && !encod.trim().isEmpty()) {
                postdataEncoding = encod;
            }
        }

        ConnectionProps conProps = new ConnectionProps(apiUrlBase, method, postdataEncoding, formValues);
        LOGGER.log(Level.FINER, "debug webapi connection details: {0}", conProps);

        return conProps;
    }

    /**
     * A locator ends with its closing delimiter, # or ~.
     */
    private static boolean isRegexValue(String paramName) {
        paramName = paramName.trim();
        return (paramName.endsWith("#") || paramName.endsWith("~"));
    }

    /**
     * Runs the locator against each element's outer HTML in list order and returns the first value
     * found, or null when none is found.
     */
    private static String extractRegexValue(String val, List<Element> docElList) {
        RegexLocator locator = parseRegexLocator(val);
        String value = null;

        int pos = locator.getPos();
        String regex = locator.getPattern();
        Pattern pattern = Pattern.compile(regex);

        for(Element sourceEl : docElList) {
            value = matchRegexGroup(sourceEl.outerHtml(), pattern, pos);
            if(value != null) {
                break;
            }
        }
        return value;
    }

    /**
     * The same locator, run once over the raw JSON text.
     */
    private static String extractJsonRegexValue(String val, String jsonText) {
        RegexLocator loc = parseRegexLocator(val);
        String value;

        int pos = loc.getPos();
        String regex = loc.getPattern();

        Pattern pattern = Pattern.compile(regex);
        value = matchRegexGroup(jsonText, pattern, pos);

        return value;
    }

    /**
     * Returns the pos-th match, counted from 1, or null when there are fewer matches. The named
     * group value replaces the whole match when the pattern defines it, and val in turn replaces
     * that. Example: 2:#id=(?<val>\d+)# on id=4 id=7 gives 7.
     */
    private static String matchRegexGroup(String html, Pattern pattern, int pos) {
        String value;
        Matcher matcher = pattern.matcher(html);
        int k = 0;
        value = null;
        while(matcher.find()) {
            k++;
            if(k == pos) {
                value = matcher.group();
                try {
                    value = matcher.group("value");
                } catch (Exception ex) {
                    //ignore
                }
                try {
                    value = matcher.group("val");
                } catch (Exception ex) {
                    //ignore
                }
                break;
            }
        }
        return value;
    }

    /**
     * Splits a locator of the form position:delimited-pattern at its first colon. Example:
     * 2:#href="(.*?)"# gives position 2 and pattern href="(.*?)". A value without a colon, or with
     * a non-numeric position, throws.
     */
    private static RegexLocator parseRegexLocator(String val) {
        int pos;
        String pattern;

        int ci = val.indexOf(':');
        pos = Integer.parseInt(val.substring(0, ci).trim());
        pattern = val.substring(ci + 1, val.length()).trim();

        // The first and last characters are treated as delimiters and dropped. A pattern opened by
        // anything other than # or ~ throws.
        if(pattern.startsWith("#")) {
            pattern = pattern.substring(1, pattern.length() - 1);
            pattern = pattern.replaceAll("\\#", "#");
        } else if(pattern.startsWith("~")) {
            pattern = pattern.substring(1, pattern.length() - 1);
            pattern = pattern.replaceAll("\\~", "~");
        } else {
            throw new RuntimeException("Invalid regex expression " + pattern + ". It should be enclosed in # or ~");
        }

        // Positions below 1 are raised to 1 with a warning.
        if(pos < 1) {
            LOGGER.log(Level.WARNING, "Regex postion given for {0} is invalid. It should start from 1 not 0 or below. Setting the value to 1.", val);
            pos = 1;
        }
        
        return new RegexLocator(pos, pattern);
    }
    
    /**
     * Collects name = value; assignments from script text into a map, then replaces values that
     * name another variable with that variable's value. A later assignment to the same name
     * overwrites an earlier one.
     */
    private Map<String, String> scanJsVariables(List<Element> scripts, Document doc) {
        Map<String, String> vars = new LinkedHashMap<>();
        
        StringBuilder scriptText = new StringBuilder();
        // A null or empty list means every script tag of the document is used; elements that
        // aren't script tags are ignored.
        if(scripts == null || scripts.isEmpty()) {
            scripts = doc.getElementsByTag("script");
        }
        for(Element script : scripts) {
            if(script.tagName().equals("script")) {
                scriptText.append(script.data());
            }
        }
        // A name starts with a letter, _ or $ and may contain dots. A value is digits, a quoted
        // string up to the next matching quote, or a name, and the statement must end with a
        // semicolon. Example: window.page = "p2"; stores window.page with "p2", quotes kept.
        String jvar = "[a-zA-Z_$][\\w_$.]+";
        String jval = "(\\d+|\".*?\"|'.*?'|" + jvar + ")";
        
        Pattern lookForVariables = Pattern.compile("(?<jsvarname>" + jvar + ")\\s*=\\s*(?<jsval>" + jval + ")\\s*;");
        Matcher vars0Matcher = lookForVariables.matcher(scriptText);
        while(vars0Matcher.find()) {
            String varName = vars0Matcher.group("jsvarname");
            String varValue = vars0Matcher.group("jsval");
            vars.put(varName, varValue);
        }
        resolveJsVariables(vars, jvar);
        
        return vars;
    }
    
    /**
     * Names whose value is itself a name are resolved through resolveJsVariable, and those that
     * can't be resolved are removed. Example: baseId = 42; pageId = baseId; leaves pageId with 42.
     */
    private void resolveJsVariables(Map<String,String> vars, String jvar) {
        if(vars == null || vars.isEmpty()) {
            return ;
        }
        String varName, varValue;
        List<String> replaceVars = new ArrayList<>();
        String resolvedVar;
        Pattern jsvarPattern = Pattern.compile(jvar);
        Iterator<Map.Entry<String,String>> iter = vars.entrySet().iterator();
        Map.Entry<String,String> entry;
        while(iter.hasNext()) {
            entry = iter.next();
            varName = entry.getKey();
            varValue = entry.getValue();
            if(jsvarPattern.matcher(varValue).matches()) { //val is a variable
                replaceVars.add(varName);
            }
        }
        
        if(!replaceVars.isEmpty()) {
            for(String replaceVar : replaceVars) {
                resolvedVar = resolveJsVariable(replaceVar, vars, jsvarPattern, null);
                if(resolvedVar == null) {
                    LOGGER.log(Level.INFO, "Couldn''t resolve js variable value for {0} and so it is removed.", replaceVar);
                    vars.remove(replaceVar);
                } else {
                    vars.put(replaceVar, resolvedVar);
                }
            }
        }
    }
    
    /**
     * Follows a chain of variable references to a literal. links records names already visited, so
     * a cycle or a self-reference returns null. A quoted or numeric value is returned with its
     * quotes kept. Example: first pointing to second and second pointing to first resolves to
     * null.
     */
    private String resolveJsVariable(String varName, Map<String,String> vars, Pattern jsvarPattern, List<String> links) {
        String resolvedVar, varValue;
        varValue = vars.get(varName);
        if(varValue == null || varName.isEmpty() || varValue.equals(varName) || (links != null && links.contains(varValue))) {
            return null;
        }
        if(varValue.startsWith("\"") || varValue.startsWith("'") || Character.isDigit(varValue.charAt(0))) {
            return varValue;
        }
        
        if(jsvarPattern.matcher(varValue).matches()) {//a variable
            if(links == null) {
                links = new ArrayList<>();
            }
            links.add(varName);
            
            resolvedVar = resolveJsVariable(varValue, vars, jsvarPattern, links);
            return resolvedVar;
        } else {
            LOGGER.log(Level.WARNING, "Misunderstood js val: {0}", varValue);
            return null;
        }
        
    }

    /**
     * Link from an element: custom names are read from the element's owner document.
     */
    private WebLink createLink(String originUrl, LinkSpec fetchRule, Element parentEl) {
        return createLink(originUrl, fetchRule, parentEl, null);
    }

    /**
     * Link from text: custom names are read from this text, which is how JSON responses are
     * handled.
     */
    private WebLink createLink(String originUrl, LinkSpec fetchRule, String parentSource) {
        return createLink(originUrl, fetchRule, null, parentSource);
    }

    private WebLink createLink(String originUrl, LinkSpec fetchRule, Element parentEl, String parentText) {
        // fetchRule builds the link from the address, and the custom names are applied right
        // after.
        WebLink link = fetchRule.createLink(originUrl);
        
        //transfer props if any
        Document doc = parentEl == null? null : parentEl.ownerDocument();
        
        applyCustomProperties(fetchRule, link, doc, parentText);

        return link;
    }

    /**
     * Applies the rule's custom file name and subfolder to one link, each only when the rule
     * defines it.
     */
    private void applyCustomProperties(LinkSpec fetchRule, WebLink link, Document parentDoc, String parentText) {
        ValueSpec customFileName = fetchRule.getCustomFileName(); // custom filename
        if(customFileName != null) {

            applyCustomFileName(link, customFileName, fetchRule.getContentFormat(), parentDoc, parentText);
        }

        BasicValueSpec customSubfolder = fetchRule.getCustomSubfolder(); // subfolder
        if(customSubfolder != null) {
            applyCustomFolderName(link, customSubfolder, fetchRule.getContentFormat(), parentDoc, parentText);
        }
    }
    
    /**
     * Loops only when the rule defines a custom file name or a subfolder.
     */
    private void applyCustomProperties(LinkSpec fetchRule, Collection<WebLink> links, Document parentDoc, String parentText) {
        ValueSpec customFileName = fetchRule.getCustomFileName();
        BasicValueSpec customSubfolder = fetchRule.getCustomSubfolder();
        
        if(customFileName != null || customSubfolder != null) {
            for(WebLink link : links) {
                applyCustomProperties(fetchRule, link, parentDoc, parentText);
            }
        }
    }

    /**
     * Sets the custom file name property after always copying the extension settings. A constant
     * is used as given. HTML pages offer the page title, a JS variable, a regex locator or an
     * element value. JSON offers only a regex over the raw text. No content format only logs, and
     * any other format throws.
     */
    private void applyCustomFileName(WebLink link, ValueSpec customFileName, LinkSpec.ContentFormat contentFormat, Document parentDoc, String jsonText) {
        link.putProperty(WebLink.FILE_EXTENSION_HANDLE_METHOD, customFileName.getExtensionHandleMethod());
        link.putProperty(WebLink.CUSTOM_FILE_EXTENSION, customFileName.getExtension());

        if(customFileName.isConstant()) { 
            link.putProperty("CustomFileName", customFileName.getExpression());
        } else if(LinkSpec.ContentFormat.HTML.equals(contentFormat)) {
            if(customFileName.isPageTitle()) {
                link.putProperty("CustomFileName", parentDoc.title());
            } else {
                String value;
                if(customFileName.isJsVar()) { //js-var
                    // Variables come from every script tag of the page document, with quotes
                    // stripped as for web API params.
                    Map<String, String> vars = scanJsVariables(parentDoc.getElementsByTag("script"), parentDoc);
                    String jsVarName = customFileName.getExpression();
                    value = vars.get(jsVarName);
                    if(value != null) {
                        if(value.startsWith("\"") || value.startsWith("'")) {
                            value = value.substring(1, value.length() - 1);
                        }

                        link.putProperty("CustomFileName", value);
                    } else {
                        LOGGER.log(Level.WARNING, "Couldn''t detect value for javascript variable {0} "
                                + "in web document {1}. Either it does not exist or the scope of the "
                                + "document given does not define it. Hence the custom filename for url {2} "
                                + "which is dependent on this variable will not be included in the url.", new Object[]{jsVarName, parentDoc.location(), link.getAddress()});
                    }
                } else if(customFileName.isRegex()) {
                    String custProp = customFileName.getExpression();
                    List<Element> docElList = new ArrayList<>();
                    docElList.add(parentDoc);
                    value = extractRegexValue(custProp, docElList);
                    link.putProperty("CustomFileName", value);
                } else if(customFileName.isHtml()) { //fetch value from html
                    // Element values follow the same rules as form fields; a missing element
                    // leaves the property unset.
                    List<Element> nodes = selectTargetElements(customFileName.getSelectorTrace(), parentDoc);
                    if(nodes != null && !nodes.isEmpty()) {
                        value = null;
                        Element targetFormParent = nodes.get(0);
                        String custFormParamName = customFileName.getExpression();
                        if(custFormParamName.contains("_")) { //value is an attribute
                            custFormParamName = custFormParamName.substring(custFormParamName.indexOf("_") + 1, custFormParamName.length());
                            value = targetFormParent.attr(custFormParamName);
                            LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to " +
                                    "serve as value for custom file name property for url link {1} in " +
                                    "document {2}", new Object[]{custFormParamName, link.getAddress(), parentDoc.location()});
                        } else if(custFormParamName.toLowerCase().startsWith(".text")) {
                            value = targetFormParent.text();
                        } else if(isRegexValue(custFormParamName)) {
                            value = extractRegexValue(custFormParamName, nodes);
                        }

                        if(value == null) {
                            LOGGER.log(Level.WARNING, "html value is null for custom file name parameter {0}", customFileName.getExpression());
                            value = "";
                        }
                        //custom parameter
                        link.putProperty("CustomFileName", value);
                    } else {
                        LOGGER.log(Level.WARNING, "Couldn''t find html-value for custom file name " +
                                "parameter for url link {0} in the web document {1}. Either the html trace " +
                                "path is wrong or the location doesn''t exist in the document, hence, the " +
                                "custom file name prop will be skipped.", new Object[]{link.getAddress(),parentDoc.location()});
                    }
                } else {
                    throw new RuntimeException("Custom name property object not supported for " + contentFormat);
                }
            }
        } else if(LinkSpec.ContentFormat.JSON.equals(contentFormat)) {
            if(customFileName.isRegex()) {
                String value;
                String custProp = customFileName.getExpression();
                value = extractJsonRegexValue(custProp, jsonText);
                link.putProperty("CustomFileName", value);
            } else {
                LOGGER.log(Level.WARNING, "Given custom name property type on {0} is not supported for json document type. I will ignore it.", link);
            }
        } else if(contentFormat == null) { //stream
            LOGGER.log(Level.WARNING, "Given custom name property type on {0} is not supported for non document type. I will ignore it.", link);
        } else {
            throw new RuntimeException("Custom name property error. Target doc type " + contentFormat + " is not supported");
        }
    }

    /**
     * Sets the custom subfolder property by the same rules as applyCustomFileName, but without
     * extension settings.
     */
    private void applyCustomFolderName(WebLink link, BasicValueSpec customSubfolder, LinkSpec.ContentFormat contentFormat, Document parentDoc, String jsonText) {
        if(customSubfolder.isConstant()) { 
            link.putProperty("CustomFolderName", customSubfolder.getExpression());
        } else if(LinkSpec.ContentFormat.HTML.equals(contentFormat)) {
            if(customSubfolder.isPageTitle()) {
                link.putProperty("CustomFolderName", parentDoc.title());
            } else {
                String value;
                if(customSubfolder.isJsVar()) { //js-var
                    Map<String, String> vars = scanJsVariables(parentDoc.getElementsByTag("script"), parentDoc);
                    String jsVarName = customSubfolder.getExpression();
                    value = vars.get(jsVarName);
                    if(value != null) {
                        if(value.startsWith("\"") || value.startsWith("'")) {
                            value = value.substring(1, value.length() - 1);
                        }

                        link.putProperty("CustomFolderName", value);
                    } else {
                        LOGGER.log(Level.WARNING, "Couldn''t detect value for javascript variable {0} "
                                + "in web document {1}. Either it does not exist or the scope of the "
                                + "document given does not define it. Hence the custom sub-folder name for url {2} "
                                + "which is dependent on this variable will not be included in the url.", new Object[]{jsVarName, parentDoc.location(), link.getAddress()});
                    }
                } else if(customSubfolder.isRegex()) {
                    String custProp = customSubfolder.getExpression();
                    List<Element> docElList = new ArrayList<>();
                    docElList.add(parentDoc);
                    value = extractRegexValue(custProp, docElList);
                    link.putProperty("CustomFolderName", value);
                } else if(customSubfolder.isHtml()) { //fetch value from html
                    List<Element> nodes = selectTargetElements(customSubfolder.getSelectorTrace(), parentDoc);
                    if(nodes != null && !nodes.isEmpty()) {
                        value = null;
                        Element targetFormParent = nodes.get(0);
                        String custFormParamName = customSubfolder.getExpression();
                        if(custFormParamName.contains("_")) { //value is an attribute
                            custFormParamName = custFormParamName.substring(custFormParamName.indexOf("_") + 1, custFormParamName.length());
                            value = targetFormParent.attr(custFormParamName);
                            LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to " +
                                    "serve as value for custom sub-folder name property for url link {1} in " +
                                    "document {2}", new Object[]{custFormParamName, link.getAddress(), parentDoc.location()});
                        } else if(custFormParamName.toLowerCase().startsWith(".text")) {
                            value = targetFormParent.text();
                        } else if(isRegexValue(custFormParamName)) {
                            value = extractRegexValue(custFormParamName, nodes);
                        }

                        if(value == null) {
                            LOGGER.log(Level.WARNING, "html value is null for custom sub-folder name parameter {0}", customSubfolder.getExpression());
                            value = "";
                        }
                        //custom parameter
                        link.putProperty("CustomFolderName", value);
                    } else {
                        LOGGER.log(Level.WARNING, "Couldn''t find html-value for custom sub-folder name " +
                                "parameter for url link {0} in the web document {1}. Either the html trace " +
                                "path is wrong or the location doesn''t exist in the document, hence, the " +
                                "custom sub-folder name prop will be skipped.", new Object[]{link.getAddress(),parentDoc.location()});
                    }
                } else {
                    throw new RuntimeException("Custom name property object not supported for " + contentFormat);
                }
            }
        } else if(LinkSpec.ContentFormat.JSON.equals(contentFormat)) {
            if(customSubfolder.isRegex()) {
                String value;
                String custProp = customSubfolder.getExpression();
                value = extractJsonRegexValue(custProp, jsonText);
                link.putProperty("CustomFolderName", value);
            } else {
                LOGGER.log(Level.WARNING, "Given custom sub-folder name property type on {0} is not supported for json document type. I will ignore it.", link);
            }
        } else if(contentFormat == null) { //stream
            LOGGER.log(Level.WARNING, "Given custom sub-folder name property type on {0} is not supported for non document type. I will ignore it.", link);
        } else {
            throw new RuntimeException("Custom sub-folder name property error. Target doc type " + contentFormat + " is not supported");
        }

    }

    /**
     * Propagate link source's custom property values to children links
     * @param parent
     * @param links
     */
    private void propagateProperties(WebLink parent, Collection<WebLink> links) {
        this.propagateFileName(parent, links);
        this.propagateFolderName(parent, links);
    }

    /**
     * Prefixes the parent's custom file name onto each link. Example: parent show and child ep1
     * give show_ep1 with the child's extension. A child without a name gets show, with the
     * parent's extension and extension handling. Nothing happens when the parent has no name.
     */
    private void propagateFileName(WebLink parent, Collection<WebLink> links) {
        if(links == null || links.isEmpty()) {
            return ;
        }
        String parentFileName = parent.getProperty("CustomFileName");
        String fname, finalName;
        if(parentFileName != null) {
            String parentExt = parent.getProperty(WebLink.CUSTOM_FILE_EXTENSION);
            String parentExtMethod = parent.getProperty(WebLink.FILE_EXTENSION_HANDLE_METHOD);
            
            String childExt;
            boolean childNameExists;
            String ext;
            for(WebLink link : links) {
                fname = link.getProperty("CustomFileName");
                childExt = link.getProperty(WebLink.CUSTOM_FILE_EXTENSION);
                
                
                childNameExists = fname != null;
                finalName = childNameExists? parentFileName + "_" + fname : parentFileName;
                ext = childNameExists? childExt : parentExt;
                
                link.putProperty("CustomFileName", finalName);
                link.putProperty(WebLink.CUSTOM_FILE_EXTENSION, ext);
                
                if(!childNameExists) {
                    
                    link.putProperty(WebLink.FILE_EXTENSION_HANDLE_METHOD, parentExtMethod);
                }
            }
        }
    }

    /**
     * Same prefixing for folders. Example: series and s1 give series_s1, and a link without a
     * folder gets series.
     */
    private void propagateFolderName(WebLink parent, Collection<WebLink> links) {
        if(links == null || links.isEmpty()) {
            return ;
        }
        String parentName = parent.getProperty("CustomFolderName");
        String pname, finalName;
        if(parentName != null) {
            for(WebLink link : links) {
                pname = link.getProperty("CustomFolderName");
                finalName = pname != null? parentName + "_" + pname : parentName;
                link.putProperty("CustomFolderName", finalName);
            }
        }
    }

    /**
     * Creates the shared registry lazily; the method is synchronized, so concurrent first calls
     * create only one registry.
     */
    public static synchronized LinkHandlerRegistry getRegistry() {
        if (registry == null) {
            registry = new LinkHandlerRegistry();
        }
        return registry;
    }

    /**
     * Runs the named registry handler on the page. An unregistered name logs a warning and gives
     * an empty list.
     */
    private static Collection<WebLink> fetchWithHandler(String handlerName, Map<String, String> handlerParams, WebLink parentLink, Document doc, LinkFetchListener listener) throws HandlerException {
        LinkHandler originator = getRegistry().getHandler(handlerName);
        if (originator != null) {
            return originator.collectLinks(parentLink, doc, handlerParams);
        }
        LOGGER.log(Level.WARNING, "Could not find custom fetch handler ''{0}''. Either it doesn''t exist or it has not been registered.", handlerName);
        return new ArrayList<>();
    }

    /**
     * Tells the listener of each link in iteration order; a null listener gets no calls.
     */
    private static void notifyListener(LinkFetchListener listener, Collection<WebLink> utpUrls) {
        if(listener != null) {
            for(WebLink url : utpUrls) {
                listener.onLink(url);
            }
        }
    }

    /**
     * Applies direction, max, regex filter and offset to handler links, in the same order as
     * extractByTextRegex, and returns a new list.
     */
    private Collection<WebLink> filterLinks(LinkSpec fetchRule, List<WebLink> links) {
        boolean fetchFromEnd = fetchRule.getFetchDirection().equals(LinkSpec.FetchDirection.FROM_END);

        boolean inclusionMode = false;
        Pattern urlPattern = null;

        int maxNumLinks = fetchRule.getMaxNumLinks();

        if (fetchRule.hasRegexFilter()) {
            LOGGER.log(Level.FINE, "compile regex filter {0}", fetchRule.getRegexFilter());
            // Inclusion mode is read only when a filter exists.
            inclusionMode = fetchRule.getFilterMode().equals(LinkSpec.FilterMode.INCLUSION);
            urlPattern = Pattern.compile(fetchRule.getRegexFilter());
        }

        List<WebLink> validLinks = new ArrayList<>();

        List<WebLink> orderedLinks = links;
        if (fetchFromEnd) {
            orderedLinks = new ArrayList<>(links);
            Collections.reverse(orderedLinks);
        }

        int pos = 0, added = 0;
        int offsetIndex = fetchRule.getOffsetIndex();
        for (WebLink link : orderedLinks) {
            String href = link.getAddress();
            if(href == null || href.trim().isEmpty()) {
                continue;
            }
            if (maxNumLinks > 0 && added >= maxNumLinks) {
                break;
            }
            if (fetchRule.hasRegexFilter() && matchesFilter(urlPattern, href, inclusionMode)) {
                LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{href, inclusionMode});
                continue;
            }

            if (++pos < offsetIndex) {
                continue;
            }

            validLinks.add(link);
            
            added++;
        }
        return validLinks;
    }

    private String buildFormUrl(Document doc, Element formEl) {
        ConnectionProps conProps = buildFormConnection(doc, formEl, new FormSpec());
        return HttpUtils.buildGetUrl(conProps.getBaseURL(), conProps.getUrlParams());
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Set maximum number of threads.
     * @param threadCount
     */
    public void setThreadCount(int threadCount) {
        // The value is read each time a pool is created, so a change affects only pools created
        // afterwards.
        this.threadCount = threadCount;
    }
    
    /**
     * JSON counterpart of selectTargetElementsAt: each trace node selects within the previous
     * node's results, and the last node's selections are the result.
     */
    private List<JsonElement> selectJsonElementsAt(JsonElement parentEl, TagNodeList trace, int dpth, List<JsonElement> resultEls) {
        int size = trace.size();
        TagNode node = trace.getNode(dpth);
        List<JsonElement> children = selectJsonElements(node, parentEl);
        if(children == null || children.isEmpty()) {
            node.getIndexInParent();
        }

        if (dpth == (size - 1)) {
            resultEls.addAll(children);
        } else {
            for(JsonElement child : children) {
                selectJsonElementsAt(child, trace, dpth + 1, resultEls);
            }
        }
        return resultEls;
    }

    /**
     * Finds the elements for one trace node. A root node selects the parent itself; otherwise
     * JsonUtils.findElements looks the name up. With no index mode, every found element is
     * returned as is. With an index mode, indices count within each found array, and found
     * elements that aren't arrays are passed over.
     */
    private List<JsonElement> selectJsonElements(TagNode node, JsonElement parentEl) {
        List<JsonElement> resultEls = new ArrayList<>();
        String tname = node.getName();
        List<JsonElement> children = new ArrayList<>();
        if(node.isRootElement()) {
            children.add(parentEl);
        } else {
            children = JsonUtils.findElements(parentEl, tname, node.isSearchDescendants(), node.isIdSelector());
        }
        if (children.isEmpty()) {
            return resultEls;
        }

        int will = 0;//pos
        int all = 0;
        int single = 0;
        int range = 0;
        int discre = 0;
        int raw = 0; //return all children
        int dpos = -1;
        int rstart = -1;
        int rend = -1;
        node.getName().toLowerCase();
        int ppos = 0;
        Iterator<Integer> iter = null;
        ElementIndexMode selectType = node.getIndexMode();
        if (ElementIndexMode.ALL.equals(selectType)) {
            all = 1;
        } else if (ElementIndexMode.SINGLE_ELEMENT.equals(selectType)) {
            single = 1;
            dpos = node.getIndexInParent();
        } else if (ElementIndexMode.RANGE_OF_ELEMENTS.equals(selectType)) {
            range = 1;
            rstart = node.getRangeStart();
            rend = node.getRangeEnd();
        } else if (ElementIndexMode.DISCRETE_ELEMENTS.equals(selectType)) {
            discre = 1;
        } else if(null == selectType) {
            raw = 1;
        }

        Iterator<JsonElement> childIter = children.iterator();
        JsonElement child;
        while (childIter.hasNext()) {
            child = childIter.next();
            ++ppos;
            if(raw == 1) {
                resultEls.add(child);
                continue;
            }
            
            if (child.isJsonArray()) {
                JsonArray arrChildren = child.getAsJsonArray();
                // The match count, and for discrete indices the iterator, restart for each array.
                // Example: SINGLE index 2 on ["a", "b", "c"] selects "b".
                will = 0;
                if(discre == 1) {
                    dpos = -1;
                    iter = node.getDiscreteIndices().iterator();
                    if (iter.hasNext()) {
                        dpos = iter.next();
                    }
                }
                
                for(JsonElement selectedChild : arrChildren) {
                    will++;
                    if (all == 1) {
                        resultEls.add(selectedChild);
                    } else if (single == 1) {
                        if (will == dpos) {
                            resultEls.add(selectedChild);
                            break;
                        }
                    } else if (range == 1) {
                        if (will >= rstart) {
                            resultEls.add(selectedChild);
                        }
                        if (will >= rend) {
                            break;
                        }
                    } else if (discre == 1) {
                        if (will == dpos) {
                            resultEls.add(selectedChild);
                        }
                        if (will >= dpos) {
                            if (iter.hasNext()) {
                                dpos = iter.next();
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return resultEls;
    }

    /**
     * Turns JSON string primitives into links through the same direction, max, filter and offset
     * steps as extractByTextRegex. Numbers, objects and arrays are skipped.
     */
    private List<WebLink> extractJsonLinks(String jsonDoc, LinkSpec fetchRule, List<JsonElement> jsonEls) {

        boolean fetchFromEnd = fetchRule.getFetchDirection().equals(LinkSpec.FetchDirection.FROM_END);

        Pattern urlPattern = null;
        if (fetchRule.hasRegexFilter()) {
            urlPattern = Pattern.compile(fetchRule.getRegexFilter());
        }
        boolean inclusionMode = fetchRule.getFilterMode().equals(LinkSpec.FilterMode.INCLUSION);

        int maxNumLinks = fetchRule.getMaxNumLinks();

        List<WebLink> trueLinks = new ArrayList<>();

        List<JsonElement> validEls = jsonEls;
        if (fetchFromEnd) {
            validEls = new ArrayList<>(jsonEls);
            Collections.reverse(validEls);
        }

        int pos = 0, added = 0;
        int offsetIndex = fetchRule.getOffsetIndex();
        for(JsonElement el : validEls) {
            if(!JsonUtils.isStringPrimitive(el)) {
                continue;
            }
            
            String hrefvalue = el.getAsJsonPrimitive().getAsString();
            if(hrefvalue == null) {
                continue;
            }
            if (maxNumLinks > 0 && added >= maxNumLinks) {
                break;
            }
            if (fetchRule.hasRegexFilter() && matchesFilter(urlPattern, hrefvalue, inclusionMode)) {
                LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{hrefvalue, inclusionMode});
                continue;
            }

            if (++pos < offsetIndex) {
                continue;
            }

            // The raw JSON text is the parent source, so custom-name regexes run over the whole
            // response.
            WebLink link = createLink(hrefvalue, fetchRule, jsonDoc);
            
            trueLinks.add(link);
            added++;
        }
        
        return trueLinks;
    }

    /**test url's validity and return the value or null if invalid
     *
     * @param url
     * @return the trimmed url if absolute, else null
     */
    private String trimIfValidUrl(String url) {
        if(url == null) {
            return null;
        }
        
        url = url.trim();
        
        if(HttpUtils.isAbsoluteUrl(url)) {
            return url;
        } else {
            return null;
        }
    }
    
    /**
     * Result of building a form or web API request: base url, method, optional post-data encoding
     * and field map. The map is stored as given.
     */
    private static class ConnectionProps {
        private final String baseURL;
        private final String requestMethod;
        private final String postDataEncoding;
        private final Map<String,String> urlParams;
        
        private ConnectionProps(String baseURL, String requestMethod, String enc, Map<String,String> urlParams) {
            this.baseURL = baseURL;
            this.requestMethod = requestMethod;
            this.postDataEncoding = enc;
            this.urlParams = urlParams;
        }
    
        private String getBaseURL() {
            return baseURL;
        }
        
        private String getRequestMethod() {
            return requestMethod;
        }
        
        private Map<String,String> getUrlParams() {
            return urlParams;
        }
        
        private String getPostDataEncoding() {
            return postDataEncoding;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("UrlConnProps[")
                    .append("requestMethod: ").append(requestMethod).append(", ")
                    .append("baseURL: ").append(baseURL).append(", ")
                    .append("urlParams: ").append(urlParams);
            if(postDataEncoding != null) {
                builder.append(", postdataEndoding: ").append(postDataEncoding);
            }
            return builder.toString();
        }
    }
    
    private void addRewrittenLink(LinkSpec fetchRule, WebLink parentLink, Set<WebLink> urls) {
        String address = parentLink.getAddress();
        // No request is made: the url rewriter turns the parent's own address into the single
        // result link.
        address = fetchRule.getUrlRewriter().rewrite(address);

        LOGGER.log(Level.INFO, "Rewrote {0} to {1}", new Object[]{parentLink, address});

        WebLink link = createLink(address, fetchRule, (String)null);

        urls.add(link);
    }
    
    /**
     * Throws an unchecked LinkFetchAbortedException once the handle reports an abort; a null
     * handle never aborts.
     */
    private void throwIfAborted(AbortHandle abortHandle) {
        if(abortHandle != null && abortHandle.isAborted()) {
            throw new LinkFetchAbortedException("Link fetch aborted via abort handle");
        }
    }

    /**
     * Carries the result of one page fetch: doc for HTML and responseBody for JSON. Both are null
     * in url-rewrite mode.
     */
    private static class FetchResult {

        private Document doc;
        private String responseBody;
    }

    /**
     * Converts the unchecked abort into a LinkFetchException for callers that declare only that
     * type.
     */
    private void checkAborted(AbortHandle abortHandle) throws LinkFetchException {
        try {
            throwIfAborted(abortHandle);
        } catch(LinkFetchAbortedException ex) {
            throw new LinkFetchException(ex);
        }
    }

    /**
     * With inc true, counts one more page request; with false, only re-checks. Does nothing
     * without a counter, and never throws when the limit is 0 or below. Example: with limit 3 and
     * count 3, inc true makes 4 and throws, while inc false passes.
     */
    private void checkCrawlLimit(boolean inc) throws LinkFetchException {
        
        AtomicInteger currentCrawlCount = getCrawlCounter();
        if(currentCrawlCount != null) {

            int current = inc ? currentCrawlCount.incrementAndGet() : currentCrawlCount.get();
            int limit = getPageLimit();
            if(limit > 0) {
                if(current > limit) {
                    throw new LinkFetchException("Page crawl limit was exceeded. Max allowed = " + limit + " pages.");
                }
            }
                    
        }
    }

    /**Resolve relative addresses against the parent using its page url as base.
     * @param parentLink
     * @param urls child links to resolve
     */
    private void resolveAddresses(WebLink parentLink, Set<WebLink> urls) {
        // Nothing is resolved when the page address isn't absolute. Otherwise HttpUtils.resolveUrl
        // resolves each link's address against the page url, and the result replaces the address
        // in place.
        String pageUrl = parentLink.getAddress();
        if(urls == null || !HttpUtils.isAbsoluteUrl(pageUrl)) {
            return ;
        }
        String origUrl, resolvedUrl;
        for(WebLink link : urls) {
            origUrl = link.getAddress();
            resolvedUrl = HttpUtils.resolveUrl(pageUrl, origUrl);
            link.setAddress(resolvedUrl);
        }
    }

    /**
     * @return the crawlCounter
     */
    public AtomicInteger getCrawlCounter() {
        return crawlCounter;
    }

    /**
     * @param crawlCounter the crawlCounter to set
     */
    public void setCrawlCounter(AtomicInteger crawlCounter) {
        // Fetchers given the same counter count toward one limit.
        this.crawlCounter = crawlCounter;
    }

    /**
     * @return the pageLimit
     */
    public int getPageLimit() {
        return pageLimit;
    }

    /**
     * @param pageLimit the pageLimit to set
     */
    public void setPageLimit(int pageLimit) {
        // Takes effect from the next check. fetchLinksForLink creates a counter only while this
        // value is positive.
        this.pageLimit = pageLimit;
    }
    
    public LinkTransformer getDictionary() {
        return dictionary;
    }
    
    public void setDictionary(LinkTransformer dictionary) {
        this.dictionary = dictionary;
    }

    public Map<String, String> getFetchParams() {
        return fetchParams;
    }

    /**
     * Set fetch parameters.
     * @param fetchParams variables that fetch rules are matched against before they are applied.
     */
    public void setFetchParams(Map<String, String> fetchParams) {
        this.fetchParams = fetchParams;
    }

    /**
     * Parsed locator: the 1-based match position and the pattern without its delimiters.
     */
    private static class RegexLocator {

        private final int pos;
        private final String pattern;

        private RegexLocator(int pos, String pattern) {
            this.pos = pos;
            this.pattern = pattern;
        }

        public int getPos() {
            return pos;
        }

        public String getPattern() {
            return pattern;
        }
    }
}
