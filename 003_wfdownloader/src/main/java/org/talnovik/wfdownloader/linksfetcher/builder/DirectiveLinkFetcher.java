/*
 * Collects links from a web page or JSON response as a tree of link directives describes them. A
 * directive can select HTML elements, JSON nodes, a form, a web-api call, a URL rewrite or a
 * registered custom handler, and can then follow each found link with an inner directive or walk a
 * chain of next pages. The public fetchLinks methods enter fetchLinksFromLink. That method fetches
 * the content once and hands the same document to the directive and to each of its siblings
 * through extractLinks. extractLinks calls back into fetchLinksFromLink for indirect and next-page
 * fetches, on pool threads in the concurrent path. A page counter made for the top-level call is
 * shared by every recursive call and every nested PageLinkFetcher to enforce the crawl limit, and
 * custom file-name properties on a parent link are merged into its child links as results return.
 */
package org.talnovik.wfdownloader.linksfetcher.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.HttpURLConnection;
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
import org.talnovik.wfdownloader.exceptions.ConfigException;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.FetchRuntimeException;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.handlers.CustomFetchHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.CustomHandlerRegistry;
import org.talnovik.wfdownloader.linksfetcher.handlers.CustomNextPageHandler;
import org.talnovik.wfdownloader.linksfetcher.builder.model.ConnectionProperties;
import org.talnovik.wfdownloader.linksfetcher.builder.model.CustomFileNameDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.FormDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.FormParameter;
import org.talnovik.wfdownloader.linksfetcher.builder.model.HtmlLocator;
import org.talnovik.wfdownloader.linksfetcher.builder.model.HtmlLocatorPath;
import org.talnovik.wfdownloader.linksfetcher.builder.model.JsonLocator;
import org.talnovik.wfdownloader.linksfetcher.builder.model.JsonPathStep;
import org.talnovik.wfdownloader.linksfetcher.builder.model.LocatorType;
import org.talnovik.wfdownloader.linksfetcher.builder.model.NextPageDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.TagFilter;
import org.talnovik.wfdownloader.linksfetcher.builder.model.WaitDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.WebApiDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.WebApiParameter;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.Defaults;
import org.talnovik.wfdownloader.utils.HtmlUtils;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.JsonUtils;
import org.talnovik.wfdownloader.utils.NaturalStringComparator;
import org.talnovik.wfdownloader.utils.ScriptEvaluator;
import org.talnovik.wfdownloader.utils.TextUtils;

/**
 * Per-instance settings are the thread count for the concurrent pools and the crawl limit. Once a
 * page counter has been created it stays on the instance, so a later top-level call on the same
 * object keeps counting from where the earlier one stopped.
 */
public class DirectiveLinkFetcher {

    private static final Logger LOGGER = Logger.getLogger(DirectiveLinkFetcher.class.getName());
    
    /**
     * Key under which fetchLinksFromLink stores the fetched Document in the caller's docParams
     * map; followNextPages reads it back to find further next pages.
     */
    private static final String DOC_PARAM_KEY = "docParam";
    
    /**
     * Key under which the raw JSON text is stored in the docParams map when the directive is in
     * JSON mode.
     */
    private static final String JSON_PARAM_KEY = "jsonParam";
    
    /**
     * Created on first use by getCustomRegistry and shared by every instance, because the field is
     * static.
     */
    private static CustomHandlerRegistry customRegistry;
    
    /**
     * Command settings handed to every PageLinkFetcher built for programmatic indirect fetches;
     * volatile, so a reassignment is seen by pool threads that read it later.
     */
    private static volatile CommandSource defaultSettings = new LinkFetchCommands();
    
    /**
     * Read each time a pool is created in the concurrent indirect fetchers, so a change affects
     * only pools created after it.
     */
    private int maxThreads = 5;
    
    /**
     * Stays null unless a counted top-level fetch runs with a positive crawl limit; while null,
     * updatePageCounter does nothing. The same object is handed to nested fetchers, so all of them
     * count against one total.
     */
    private AtomicInteger pageCounter;
    
    /**
     * Any value of zero or less disables the limit, both in counter creation and in
     * updatePageCounter.
     */
    private int pageCrawlLimit = -1;// no limit, default
    
    private static final Pattern URL_PREFIX_PATTERN = Pattern.compile("^https?://");

    /**
     * Counted top-level fetch with no listener: it may create the page counter and goes through
     * the start and completion steps, which have no one to notify here.
     */
    public Set<WebLink> fetchLinks(AbortHandle abortHandle, String url, LinkDirective lfd) throws LinkFetchException {
        return fetchLinksForUrl(abortHandle, url, lfd, true, false, false, null, null, null);
    }
    
    /**
     * Same as the plain counted fetch, but onFetchStarted and onFetchCompleted are sent to the
     * listener for the top-level URL.
     */
    public Set<WebLink> fetchLinks(AbortHandle abortHandle, String url, LinkDirective lfd, FetchListener fetchListener) throws LinkFetchException {
        return fetchLinksForUrl(abortHandle, url, lfd, true, false, false, fetchListener, null, null);
    }

    /**
     * With count false, no page counter is created and the listener gets no start or completion
     * events, only the per-link events from leaf directives.
     */
    public Set<WebLink> fetchLinks(AbortHandle abortHandle, String url, LinkDirective lfd, boolean count, FetchListener fetchListener) throws LinkFetchException {
        return fetchLinksForUrl(abortHandle, url, lfd, count, false, false, fetchListener, null, null);
    }

    /**
     * Used where only an address is known, such as next-page URLs and the public entry points; the
     * WebLink built here starts with no properties of its own.
     */
    private Set<WebLink> fetchLinksForUrl(AbortHandle abortHandle, String url, LinkDirective lfd, boolean countGot, boolean ignoreSearchedForError, boolean fromParent, FetchListener fetchListener, List<String> parentReferrers, Map<String, Object> docParams) throws LinkFetchException {
        WebLink link = new WebLink(url);
        return fetchLinksFromLink(abortHandle, link, lfd, countGot, ignoreSearchedForError, fromParent, fetchListener, parentReferrers, docParams);
    }
    
    /**
     * Fetches the link's content once, runs the directive and then its siblings over it, and
     * returns the union of their links. Any failure leaves as a LinkFetchException. The flags mean
     * the following: countGot marks a top-level call, ignoreSearchedForError suppresses the
     * missing-target error, fromParent marks a next-page fetch that must not start its own chain,
     * and docParams, when not null, receives the fetched document or JSON.
     */
    private Set<WebLink> fetchLinksFromLink(AbortHandle abortHandle, WebLink link, LinkDirective lfd, boolean countGot, boolean ignoreSearchedForError, boolean fromParent, FetchListener fetchListener, List<String> parentReferrers, Map<String, Object> docParams) throws LinkFetchException {
        // An abort seen here, before the try block, escapes as the unchecked FetchRuntimeException
        // itself rather than wrapped in LinkFetchException.
        throwIfAborted(abortHandle);
        String url = link.getAddress();
        LOGGER.log(Level.INFO, "About to get links using LFDirective from {0}", url);
        Exception error = null;
        if (countGot) { // this can only be true for the top level url, i.e. url specified by the user
            if (fetchListener != null) {
                fetchListener.onFetchStarted(url);
            }
            // A counter is created only if none exists and the limit is positive, so nested calls
            // and unlimited crawls never allocate one.
            if (getPageCounter() == null && getPageCrawlLimit() > 0) {
                //NOTE: this is set only for the top level url, i.e. url specified by the user. It is thereafter passed to all recursive nodes through the lineage.
                setPageCounter(new AtomicInteger());
            }
        }
        
        try {
        
            // The NullPointerException is caught by the outer handler, wrapped in
            // LinkFetchException, and still reported to the listener in the finally block.
            if (lfd == null) {
                throw new NullPointerException("the directive should not be null");
            }

            ConnectionProperties cp = lfd.getConnectionProperties();
            String reqMethod;
            Map<String, String> rep, pdm;
            reqMethod = null;
            rep = pdm = null;
            if (cp != null) {
                reqMethod = cp.getRequestMethod();
                // The header map is copied, so the Referer entries added below go into this
                // per-request map and not into the directive's stored request properties.
                rep = cp.getRequestProperties() == null? null : new HashMap<>(cp.getRequestProperties());
                pdm = cp.getPostDataMap();
                // With hotlink protection on, the page's own URL is passed to
                // HttpUtils.addRefererHeader so the request carries a referer for that address.
                if (cp.isHotlinkProtected()) {
                    rep = HttpUtils.addRefererHeader(url, rep, false);
                }
            }

            // The last entry of the referral chain is the page that produced this link; putting it
            // under "Referer" replaces any referer set for hotlink protection just above.
            if (parentReferrers != null && !parentReferrers.isEmpty()) {
                rep = rep == null? new HashMap<String, String>() : rep;
                rep.put("Referer", parentReferrers.get(parentReferrers.size()-1));
            }

            Document doc = null;
            String json = null;
            // The counter is raised before the request, so with a limit of 3 the fourth page makes
            // the count 4, which is above 3, and fails before its content is requested.
            updatePageCounter(true);
            // JSON mode is checked before document mode. When neither applies and only a URL
            // rewriter is set, nothing is fetched and both doc and json stay null; the rewriter
            // branch of extractLinks needs neither.
            if (lfd.isJsonMode()) {
                json = HttpUtils.fetchContent(url, null, rep, reqMethod, pdm, false, true, Defaults.SOCKET_TIMEOUT, null);
                // putParam does nothing when docParams is null, which is the case for every call
                // except next-page fetches made with page caching on.
                putParam(docParams, JSON_PARAM_KEY, json);
            } else if (lfd.isDocumentMode()) {
                doc = fetchDocument(lfd, url, rep, reqMethod, pdm);
                putParam(docParams, DOC_PARAM_KEY, doc);
            } else if (lfd.getFetchTarget() == null && lfd.getUrlRewriter() != null) {
                LOGGER.info("In rewrite url fetch mode");
            }
            // A LinkedHashSet keeps discovery order and keeps one copy of equal links when the
            // main directive and its siblings find the same one.
            Set<WebLink> l = new LinkedHashSet<>();
            boolean canThrow = false;
            try {
                // A ConfigException from the main directive is held back rather than thrown, so
                // siblings still get a chance to supply links. Other exceptions go straight to the
                // outer catch.
                l.addAll(extractLinks(abortHandle, doc, json, lfd, ignoreSearchedForError, link, parentReferrers, fetchListener, fromParent));
            } catch (ConfigException ex) {
                error = ex;
                canThrow = true;
            }
            List<LinkDirective> siblingLfds;
            if ((siblingLfds = lfd.getSiblings()) != null && !siblingLfds.isEmpty()) {
                LOGGER.info("Lfd siblings not empty. May use them to find links also.");
                for (LinkDirective slfd : siblingLfds) {
                    // A fallback-only sibling is skipped once any links exist, counting those
                    // found by earlier siblings, so the order of siblings decides whether a
                    // fallback runs.
                    if (slfd.isFallbackOnly() && !l.isEmpty()) {
                        continue;
                    }
                    try {
                        // Siblings reuse the already fetched doc and json; their failures of any
                        // kind are logged and dropped.
                        l.addAll(extractLinks(abortHandle, doc, json, slfd, ignoreSearchedForError, link, parentReferrers, fetchListener, fromParent));
                    } catch (Exception ex1) {
                        //just continue
                        LOGGER.log(Level.SEVERE, "Exception caught in sibling for url {0}", url);
                    }
                }
            }
            // The held configuration error is raised only when nothing at all was found. For
            // example, if the main directive finds no target element and a sibling finds two
            // links, the two links are returned and no error is reported.
            if (canThrow && l.isEmpty()) {
                throw (ConfigException) error;
            }
            // Cleared so the finally block reports success after a held error that siblings made
            // up for.
            error = null;
            throwIfAborted(abortHandle);
            // Checked again without incrementing, because nested fetches during extraction share
            // the counter and may have pushed it past the limit.
            updatePageCounter(false);
            // Results inherit the custom file name carried by the link that was fetched, combined
            // with any name they already have.
            propagateCustomFileName(link, l);
            LOGGER.log(Level.INFO, "Total gotten {1} links using LFDirectvie from {0}", new Object[]{url, l.size()});
            
            return l;
        
        } catch (Exception ex) {
            
            // Recorded so the finally block can pass the cause to onFetchCompleted. An abort
            // raised inside this try block is a RuntimeException, so it is caught here and wrapped
            // like any other failure.
            error = ex;
            if (ex instanceof LinkFetchException) {
                throw (LinkFetchException) ex;
            } else {
                throw new LinkFetchException(ex);
            }
            
        } finally {
            // Only counted calls report completion, matching the onFetchStarted sent at the top of
            // the method.
            if (countGot && fetchListener != null) {
                fetchListener.onFetchCompleted(url, error == null, error);
            }
        }
    }
    
    /**
     * Writes the value only when a map was supplied; callers pass null when they don't need the
     * fetched content back.
     */
    private void putParam(Map<String, Object> paramMap, String key, Object value) {
        if (paramMap != null) {
            paramMap.put(key, value);
        }
    }
    
     /**
      * On an IOException the error is logged and, only if the directive asks for retries and
      * ConnectionRetrier finds the URL reachable with a timeout of 3000, the request is made once
      * more. A second failure, or an unreachable URL, propagates the IOException.
      */
     private Document fetchDocument(LinkDirective lfd, String url, Map<String, String> rep, String reqMethod, Map<String, String> pdm) throws IOException {
         Document doc = null;
         try {
             doc = HtmlUtils.fetchDocument(url, rep, reqMethod, pdm, false);
         } catch (IOException e) {
             LOGGER.log(Level.SEVERE, null, e);
             if (lfd.isRetryOnFailure()) {
                 ConnectionRetrier cr = new ConnectionRetrier();
                 cr.setTimeout(3000);
                 if (cr.isReachable(url)) {
                     doc = HtmlUtils.fetchDocument(url, rep, reqMethod, pdm, false);
                 } else {
                     throw e;
                 }
             } else {
                 throw e;
             }
         }
         return doc;
     }
    
    /**
     * Picks one extraction source, in this priority: custom handler, URL rewriter, JSON, then
     * HTML. The indirect mode then decides whether the found links are returned or used as pages
     * from which to fetch more. The value kept in numLinks is a connection id, not a count, and is
     * handed to the inner directive.
     */
    private Set<WebLink> extractLinks(AbortHandle abortHandle, Document doc, String json, LinkDirective lfd, boolean ignoreSearchedForError, WebLink link, List<String> parentReferrers, FetchListener fetchListener, boolean fromParent) throws InterruptedException {
        throwIfAborted(abortHandle);
        String url = link.getAddress();
        Set<WebLink> l = new LinkedHashSet<>();
        int numLinks = -1;
        if (lfd.getCustomFetchHandler() != null) {
            Collection<WebLink> wl = fetchCustomLinks(lfd.getCustomFetchHandler(), lfd.getCustomFetchHandlerParams(), link, doc, fetchListener);
            // A handler that returns null is treated as having found nothing.
            if (wl == null) {
                wl = new ArrayList<>();
            }
            // Handler results go through the same skip, regex and maximum rules as extracted
            // links, applied by filterLinks over a copy of the list.
            wl = filterLinks(lfd, new ArrayList<>(wl));
            CustomFileNameDirective cfnd = lfd.getCustomFileNameDirective();
            if (cfnd != null) {
                for (WebLink cl : wl) {
                    applyCustomFileName(cl, cfnd, doc);
                }
            }
            l.addAll(wl);
            numLinks = lfd.getConnectionId();
        } else if (lfd.getUrlRewriter() != null) {
            // Rewriter mode makes exactly one link, the current address passed through the
            // directive's URL rewriter.
            addDirectLink(lfd, link, l);
            numLinks = lfd.getConnectionId();
        } else if (lfd.isJsonMode()) {
            extractJsonLinks(json, lfd, l, ignoreSearchedForError, url);
            numLinks = lfd.getConnectionId();
        } else {
            // Only the HTML path can return a connection id other than the directive's own, when a
            // form or web-api link was built.
            numLinks = extractHtmlLinks(doc, lfd, l, ignoreSearchedForError, url);
        }
        LOGGER.log(Level.FINE, "owning page of links: {0} numLinks: {1}", new Object[]{url, l.size()});
        Set<WebLink> ll = null;
        // Built before any indirect fetch; null when referral tracking is off, so deeper calls
        // then get no Referer from the chain.
        List<String> referrers = buildReferralHistory(parentReferrers, url, lfd);
        LinkDirective innerlfd = lfd.getInnerDirective();
        // The global default can turn off every indirect fetch, in which case the found links are
        // treated as final results.
        boolean exclIndirectFetch = Defaults.EXCLUDE_INDIRECT_FETCH;
        // Indirect fetching needs an inner directive and at least one link. The inner directive is
        // given the connection id from extraction, which for form and web-api links is the id of
        // the connection properties filled in during HTML extraction.
        if (!exclIndirectFetch && lfd.getIndirectMode().equals(LinkDirective.IndirectMode.INDIRECT) && innerlfd != null && l.size() > 0) {
            LOGGER.log(Level.FINE, "parent webpage for inner directive: {0}", url);
            int maxLinks = lfd.getMaxIndirectLinks();
            innerlfd.setConnectionId(numLinks);
            // A positive maximum selects the sequential fetch that stops once that many result
            // links are gathered; otherwise every link is fetched on a thread pool with no cap.
            if (maxLinks > 0) {
                ll = fetchLinksIndirectly(abortHandle, l, maxLinks, innerlfd, fetchListener, referrers);
            } else {
                ll = fetchIndirectLinksConcurrently(abortHandle, l, innerlfd, fetchListener, referrers);
            }
        } else if (!exclIndirectFetch && lfd.getIndirectMode().equals(LinkDirective.IndirectMode.INDIRECT_PROGRAMMATICALLY)) {
            LOGGER.log(Level.FINE, "parent webpage for programmatic-inner directive: {0}", url);
            int maxLinks = lfd.getMaxIndirectLinks();
            if (maxLinks > 0) {
                ll = fetchPageLinksLimited(abortHandle, l, maxLinks, fetchListener);
            } else {
                ll = fetchPageLinksConcurrently(abortHandle, l, fetchListener);
            }
        } else {
            // Leaf level: the links are the result. Listeners hear about links only here, so links
            // that pass through indirect levels are announced once, by the innermost call.
            ll = l;
            if (lfd.isTrackReferrals() && referrers != null) {
                for (WebLink wl : ll) {
                    wl.getReferralHistory().addAll(referrers);
                }
            }
            notifyListener(fetchListener, ll);
        }

        if(!fromParent) {//fetch from next pages only when the original doc was parsed for the original lfd
            followNextPages(url, lfd, doc, ll, abortHandle, ignoreSearchedForError, fetchListener, referrers);
        }
        
        LOGGER.log(Level.INFO, "Gotten {1} links using LFDirectvie from {0}", new Object[]{url, ll.size()});
        return ll;
    }

    /**
     * Walks the next-page chain from this page and adds each page's links to ll. It synchronizes
     * on the NextPageDirective because the same directive, and so the same npd with its start URL,
     * page list and visited set, is used by several pool threads in the concurrent indirect fetch.
     * A maxPages of 0 turns the walk off and a negative value means no limit.
     */
    private void followNextPages(String url, LinkDirective lfd, Document doc, Set<WebLink> ll, AbortHandle abortHandle,  boolean ignoreSearchedForError, FetchListener fetchListener, List<String> referrers) {
        NextPageDirective npd = lfd.getNextPageDirective();
        int maxPages = lfd.getMaxNextPages();
        LOGGER.log(Level.FINE, "max num of next-pages allowed by user = {0}", maxPages);
        if (npd != null && maxPages != 0) {
            synchronized (npd) {
            npd.setStartUrl(url);
            boolean cacheNxtPagesDuringIt = lfd.isCacheNextPages();
            // The map exists only when caching is on; each next-page fetch stores its parsed
            // document into it under DOC_PARAM_KEY.
            Map<String, Object> docParams = cacheNxtPagesDuringIt? new HashMap<String, Object>() : null;//used for caching next pages during their iteration
            
            // Fills the candidate page URLs from the current page before any next page is fetched.
            applyNextPageHandler(npd, doc);

            int numPages = 0;
            if (npd.hasNextPage()) {
                // The start page is marked visited so a "page 1" link found on later pages isn't
                // fetched again.
                npd.addVisited(url);
                // Only new pages count toward the limit. With maxPages 2, null or already visited
                // URLs are skipped without using up the quota, and the loop ends after two fetched
                // pages or when no candidates remain.
                while (npd.hasNextPage() && (maxPages <= -1 || numPages < maxPages)) {
                    String nextPageUrl = npd.nextPage();
                    // The visited check is what stops cycles such as page 2 linking back to page
                    // 1.
                    if (nextPageUrl != null && !npd.isVisited(nextPageUrl)) {
                        npd.addVisited(nextPageUrl);
                        ++numPages;
                        try {
                            // Called with fromParent true, so the next page doesn't start a chain
                            // of its own; further pages come only from this loop. Each page gets
                            // its own copy of the referrer list.
                            ll.addAll(fetchLinksForUrl(abortHandle, nextPageUrl, lfd, false, ignoreSearchedForError, true, fetchListener, copyList(referrers), docParams));
                            
                            if (cacheNxtPagesDuringIt) {
                                // When a document came back, it is passed to applyNextPageHandler
                                // so further candidates are taken from the page just fetched.
                                Object rcvdDoc = docParams.get(DOC_PARAM_KEY);//the fetched next page is used to find further next pages
                                if (rcvdDoc != null) {
                                    applyNextPageHandler(npd, (Document)rcvdDoc);
                                }
                                // Cleared so a later fetch that fails before storing its document
                                // doesn't make the same document be applied again.
                                docParams.put(DOC_PARAM_KEY, null);
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "NextPageHandler link fetch error", ex);
                        }
                    }
                }
                // Resets the directive's state so the next use of the same npd starts from
                // scratch; this runs only when the first page had a next page.
                npd.reset();
            }
            }
        }
    }
    
    /**
     * With no target paths, every primitive in the JSON tree is a candidate; otherwise each path
     * adds the nodes it selects. collectJsonLinks then keeps only http(s) values and applies the
     * skip, regex and maximum rules.
     */
    private void extractJsonLinks(String json, LinkDirective lfd, Set<WebLink> links, boolean ignoreSearchedForError, String url) {
        JsonElement rootElem = JsonUtils.parse(json);
        List<JsonPathStep> targetLocPaths = lfd.getJsonTargetPaths();
        List<JsonElement> targetElems = new ArrayList<>();
        if (targetLocPaths == null || targetLocPaths.isEmpty()) {
            targetElems = JsonUtils.collectPrimitives(rootElem);
        } else {
            for (JsonPathStep path : targetLocPaths) {
                selectJsonElements(rootElem, path, 0, targetElems);
            }
        }
        List<WebLink> extractedLinks = collectJsonLinks(lfd, targetElems);
        links.addAll(extractedLinks);
    }
    
    /**
     * Finds the target elements, then builds links in one of three ways: a form submission, a
     * web-api call, or tag-filter extraction inside each target. Returns the connection id that
     * the caller hands to the inner directive.
     */
    private int extractHtmlLinks(Document doc, LinkDirective lfd, Set<WebLink> l, boolean ignoreSearchedForError, String url) throws InterruptedException {
        //find target elements
        boolean singleTagFlag = false;
        List<HtmlLocatorPath> targetLocPaths = lfd.getTargetPaths();
        // With no paths and no submission, the first html element, searched among descendants,
        // becomes the single target. singleTagFlag then tells the form and web-api branches to
        // search the whole document instead of the targets.
        if (targetLocPaths.isEmpty() && lfd.getSubmission() == null) {
            //then use the html tag as the single target element
            singleTagFlag = true;
            HtmlLocator htmlTagLoc = new HtmlLocator();
            htmlTagLoc.setLocatorType(LocatorType.SINGLE_ELEMENT);
            htmlTagLoc.setName("html");
            htmlTagLoc.setIndexInParent(1);
            htmlTagLoc.setSearchDescendants(true);
            HtmlLocatorPath htmlTagPath = new HtmlLocatorPath();
            htmlTagPath.addLocator(htmlTagLoc);
            targetLocPaths = new ArrayList<>();
            targetLocPaths.add(htmlTagPath);
        }
        List<Element> targetElems = new ArrayList<>();
        for (HtmlLocatorPath path : targetLocPaths) {
            targetElems.addAll(selectElementsByPath(path, doc));
        }
        // Indirect fetches pass ignoreSearchedForError as true, so an inner page without the
        // target simply yields no links instead of failing.
        if (targetElems.isEmpty() && !ignoreSearchedForError) {
            throw new ConfigException("Couldn't find target element(s) from the given parent html node in url: " + url + " {targetLoc: " + targetLocPaths + "}");
        }
        //pause to let elements that are not statically rendered load
        WaitDirective wd = lfd.getWaitDirective();
        // getWaitSeconds times 1000 gives milliseconds, so 5 means a 5000 ms sleep; an interrupt
        // ends it with an InterruptedException that propagates to the caller.
        if (wd != null && wd.isWaitOnce()) {
            LOGGER.log(Level.INFO, "Waiting for {0} seconds.", wd.getWaitSeconds());
            Thread.sleep(wd.getWaitSeconds() * 1000);
        }
        // "Wait each" is rejected with an unchecked exception, which fetchLinksFromLink wraps into
        // LinkFetchException.
        if (wd != null && wd.isWaitEach()) {
            throw new UnsupportedOperationException("'wait each' command not yet supported");
        }
        
        int numLinks = -1;
        FormDirective fd = null;
        WebApiDirective wad = null;
        // The form is the first target whose tag is "form", or in fallback mode the first form
        // anywhere in the document. With no form found, a ConfigException is raised.
        if ((fd = lfd.getFormDirective()) != null) {

            Element formElem = null;//form element presently being processed
            String formNodeName = "form";
            if (!singleTagFlag) {
                for (Element te : targetElems) {
                    if (te.tagName().toLowerCase().equals(formNodeName)) {
                        formElem = te;
                        break;
                    }
                }
            } else {
                Elements formElems = doc.getElementsByTag(formNodeName);
                if (!formElems.isEmpty()) {
                    formElem = formElems.first();
                }
            }
            if (formElem == null) {
                throw new ConfigException("Couldn't find any form element for " + url + ". Either the page doesn't include any or the directive is pointing to the wrong location.");
            }

            UrlConnectionProps formProps = buildFormSubmission(doc, formElem, lfd.getFormDirective());
            final String requestMethod = formProps.getRequestMethod();
            Map<String, String> formUrlParams = formProps.getUrlParams();
            String formUrl;
            // A method other than GET keeps the bare base URL; for GET the parameters are appended
            // to it through HttpUtils.buildGetUrl.
            if(requestMethod != null && !requestMethod.equalsIgnoreCase("GET")) {
                formUrl = formProps.getBaseURL();
            } else {
                formUrl = HttpUtils.buildGetUrl(formProps.getBaseURL(), formUrlParams);                
            }
            final String postDataEncoding = formProps.getPostDataEncoding();
            // The connection properties registered under the directive's connection id are changed
            // in place, or a new entry is added to the settings, so later requests that use that
            // id carry this method, post data and content type.
            ConnectionProperties cp = lfd.getConnectionSettings().getConnectionPropertiesMap().get(lfd.getConnectionId());
            if (cp == null) {
                cp = new ConnectionProperties();
                lfd.getConnectionSettings().addConnectionProperties(cp);
            }
            cp.setRequestMethod(formProps.getRequestMethod());
            // Form parameters go into the post data only for POST; any other non-GET method gets
            // them neither in the URL nor as post data.
            if("POST".equalsIgnoreCase(requestMethod) && formUrlParams != null) {
                cp.getPostDataMap().putAll(formUrlParams);
            }
            if(postDataEncoding != null && !postDataEncoding.trim().isEmpty()) {
                cp.getRequestProperties().put("Content-Type", postDataEncoding);
            }
            // The id of the properties just used, which differs from the directive's id when a new
            // entry was created above.
            numLinks = cp.getId();//set only when form or webapi link
            
            // The link is built with the form element, so a custom file name is read from the
            // form's owner document.
            l.add(createLink(formUrl, lfd, formElem));
            
        } else if ((wad = lfd.getWebApiDirective()) != null) {
            // In fallback mode every script in the document is searched for JS variables;
            // otherwise only the targets, of which extractJsVariables reads just the script tags.
            List<Element> allElements = null;
            if (singleTagFlag) {
                allElements = doc.getElementsByTag("script");
            } else {
                allElements = targetElems;
            }

            UrlConnectionProps apiProps = buildWebApiSubmission(doc, allElements, lfd.getWebApiDirective());
            // The web-api link always carries its parameters in the URL, whatever the request
            // method; no post data is filled in on this path.
            String apiUrl = HttpUtils.buildGetUrl(apiProps.getBaseURL(), apiProps.getUrlParams());                
            final String postDataEncoding = apiProps.getPostDataEncoding();
            ConnectionProperties cp = lfd.getConnectionSettings().getConnectionPropertiesMap().get(lfd.getConnectionId());
            if (cp == null) {
                cp = new ConnectionProperties();
                lfd.getConnectionSettings().addConnectionProperties(cp);
            }
            cp.setRequestMethod(apiProps.getRequestMethod());
            if(postDataEncoding != null && !postDataEncoding.trim().isEmpty()) {
                cp.getRequestProperties().put("Content-Type", postDataEncoding);
            }
            numLinks = cp.getId();//set only when form or webapi link
            
            l.add(createLink(apiUrl, lfd, doc));
            
        } else {

            // Each target is scanned by the directive's tag filters; a link found in two
            // overlapping targets is kept once by the set.
            for (Element te : targetElems) {
                collectLinksFromElement(te, lfd, l);
            }
            numLinks = lfd.getConnectionId();
        }
        return numLinks;
    }
    
     
     /**
      * Runs a nested PageLinkFetcher, with commands off, on every link whose content type contains
      * "html", one pool task per link. The fetcher starts from the connection's final URL, shares
      * this instance's counter and crawl limit, and reports to the same listener. Errors for one
      * link are logged and that link adds nothing. The order of the result set follows task
      * completion, not the input order.
      */
     private Set<WebLink> fetchPageLinksConcurrently(final AbortHandle abortHandle, Set<WebLink> pLinks, final FetchListener fetchListener) throws InterruptedException {
        ExecutorService executor = Executors.newFixedThreadPool(getMaxThreads());
        final Set<WebLink> fs = Collections.synchronizedSet(new LinkedHashSet<WebLink>());
        for (WebLink l : pLinks) {
            LOGGER.log(Level.FINE, "fetched p-url: {0}", l.getAddress());  
            final WebLink link = l;
            Runnable worker = new Runnable() {                    
                public void run() {
                    HttpURLConnection con = null;
                    try {
                        con = HttpUtils.openConnection(link);
                        String mime = con.getContentType();
                        if (mime != null && mime.toLowerCase().contains("html")) {
                            String redirectedUrl = con.getURL().toExternalForm();
                            LOGGER.log(Level.FINE, "origLink: {0} destLink: {1}", new Object[]{link.getAddress(), redirectedUrl});
                            PageLinkFetcher fetcher = new PageLinkFetcher(defaultSettings);
                            fetcher.setNested(true);
                            fetcher.setPageCounter(getPageCounter());
                            fetcher.setPageCrawlLimit(getPageCrawlLimit());
                            fetcher.setFetchListener(fetchListener);
                            fetcher.setApplyCommands(false);
                            Collection<WebLink> links = fetcher.fetchLinks(redirectedUrl, abortHandle);
                            propagateCustomFileName(link, links);
                            fs.addAll(links);
                        }
                    } catch (LinkFetchException | IOException | InterruptedException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            };
            executor.submit(worker);
        }
        
        // This will make the executor accept no new threads
        // and finish all existing threads in the queue
        executor.shutdown();
        // Wait until all threads are finished
        try {
            while (!executor.isTerminated()) {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
            
            LOGGER.fine("stopped awaiting termination");
        
        } catch (InterruptedException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }

        return fs;
    }
     
    /**
     * Runs the inner directive on every qualifying link, one pool task per link, and merges the
     * results into a synchronized set. Each task is uncounted, ignores missing targets, may follow
     * its own next pages since fromParent is false, and gets its own copy of the referrer chain.
     */
    private Set<WebLink> fetchIndirectLinksConcurrently(final AbortHandle abortHandle, Set<WebLink> links, final LinkDirective lfd, final FetchListener fetchListener, final List<String> parentReferrers) throws InterruptedException {
        ExecutorService executor = Executors.newFixedThreadPool(getMaxThreads());
        final Set<WebLink> fs = Collections.synchronizedSet(new LinkedHashSet<WebLink>());
        for (WebLink l : links) {
            LOGGER.log(Level.FINE, "fetched url: {0}", l.getAddress());  
            final WebLink link = l;
             Runnable worker = new Runnable() {                    
                public void run() {
                    try {
                        //in rewrite url mode every link is fetched, otherwise only links to html-like pages
                        if(lfd.getFetchTarget() == null && lfd.getUrlRewriter() != null || isHtmlLink(link)) {
                            Set<WebLink> links1 = fetchLinksFromLink(abortHandle, link, lfd, false, true, false, fetchListener, copyList(parentReferrers), null);
                            fs.addAll(links1);
                        }
                        
                    } catch (Exception ex) {
                        //unchecked exceptions, such as an abort, are not handled here
                        if (ex instanceof RuntimeException) {
                            throw (RuntimeException) ex;
                        }
                        LOGGER.log(Level.SEVERE, "Error occurred fetching links indirectly using executors", ex);
                    }
                }
            };
            executor.submit(worker);
        }
        
        // This will make the executor accept no new threads
        // and finish all existing threads in the queue
        executor.shutdown();
        // Wait until all threads are finished
        try {
            while (!executor.isTerminated()) {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
            
            LOGGER.fine("stopped awaiting termination");
        
        } catch (InterruptedException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }

        return fs;
    }
    
    /**
     * The extension list is tried first and, thanks to ||, the content-type test runs only when it
     * fails; for example ".../list.php" qualifies by its name alone.
     */
    private boolean isHtmlLink(WebLink link) {
        return CacheWriter.endsWithAny(link.getAddress(), new String [] {".htm", ".html", ".aspx", ".php", ".jsp", ".xml", ".json"}) || CacheWriter.containsAny(true, HttpUtils.getContentType(link), new String [] {"html", "xml", "json"});
    }
    
    /**
     * Sequential variant that stops once maxLinks result links are gathered. For example, with
     * maxLinks 5, a first page giving 3 links adds all 3; a second page giving 4 adds only its
     * first 2, which reaches 5 and ends the loop before any further page is fetched.
     */
    private Set<WebLink> fetchLinksIndirectly(AbortHandle abortHandle, Set<WebLink> links, int maxLinks, LinkDirective lfd, FetchListener fetchListener, List<String> parentReferrers) {
        int numFLinks = 0;
        boolean maxLinkTest = maxLinks > 0;
        Set<WebLink> fs = new LinkedHashSet<>();
        for (WebLink l : links) {
            LOGGER.log(Level.FINE, "fetched url: {0}", l.getAddress());
            final WebLink link = l;
            try {
                
                //in rewrite url mode every link is fetched, otherwise only links to html-like pages
                if(lfd.getFetchTarget() == null && lfd.getUrlRewriter() != null || isHtmlLink(link)) {
                    // Same call as in the concurrent variant, so each inner page is uncounted,
                    // tolerant of missing targets and may follow its own next pages.
                    Set<WebLink> links1 = fetchLinksFromLink(abortHandle, link, lfd, false, true, false, fetchListener, copyList(parentReferrers), null);
                    if (!maxLinkTest || links1.size() <= 0) {
                        fs.addAll(links1);
                    } else {
                        int remainingLinkQuota = maxLinks - numFLinks;
                        int size = links1.size();
                        // The smaller of this page's link count and the remaining quota, so the
                        // result never grows past maxLinks.
                        int maxIteration = size < remainingLinkQuota ? size : remainingLinkQuota;
                        int j = 0;
                        Iterator<WebLink> linksIter = links1.iterator();
                        while (j < maxIteration) {
                            fs.add(linksIter.next());
                            ++j;
                            ++numFLinks;
                        }
                        if (numFLinks >= maxLinks) {
                            break;
                        }
                    }
                }
                
            } catch (Exception ex) {
                //unchecked exceptions, such as an abort, are not handled here
                if (ex instanceof RuntimeException) {
                    // Unchecked exceptions, an abort among them, end the whole loop; checked ones
                    // are logged and the next link is tried.
                    throw (RuntimeException) ex;
                }
                LOGGER.log(Level.SEVERE, "Error fetching links indirectly", ex);
            }
        }

        return fs;
    }
    
    /**
     * Sequential counterpart of fetchPageLinksConcurrently that stops after maxLinks result links,
     * trimming the last page's links as fetchLinksIndirectly does. An interrupt ends the loop and
     * propagates, other errors are logged per link, and the connection is closed in every case.
     */
    private Set<WebLink> fetchPageLinksLimited(AbortHandle abortHandle, Set<WebLink> pLinks, int maxLinks, final FetchListener fetchListener) throws InterruptedException {
        int fs1 = 0;
        boolean maxLinkTest = maxLinks > 0;
        Set<WebLink> fs = new LinkedHashSet<>();
        for (WebLink l : pLinks) {
            LOGGER.log(Level.FINE, "fetched p-url: {0}", l.getAddress());  
            final WebLink link = l;
            HttpURLConnection con = null;
            try {
                con = HttpUtils.openConnection(link);
                String mime = con.getContentType();
                if (mime != null && mime.toLowerCase().contains("html")) {
                    String redirectedUrl = con.getURL().toExternalForm();
                    LOGGER.log(Level.FINE, "origLink: {0} destLink: {1}", new Object[]{link.getAddress(), redirectedUrl});
                    PageLinkFetcher fetcher = new PageLinkFetcher(defaultSettings);
                    fetcher.setNested(true);
                    fetcher.setPageCounter(getPageCounter());
                    fetcher.setPageCrawlLimit(getPageCrawlLimit());
                    fetcher.setFetchListener(fetchListener);
                    fetcher.setApplyCommands(false);
                    // The nested fetcher shares this instance's page counter and crawl limit, so
                    // its pages count toward the same total.
                    Collection<WebLink> links1 = fetcher.fetchLinks(redirectedUrl, abortHandle);
                    propagateCustomFileName(link, links1);
                    if (!maxLinkTest || links1.size() <= 0) {
                        fs.addAll(links1);
                    } else {
                        int remainingLinkQuota = maxLinks - fs1;
                        int size = links1.size();
                        int maxIteration = size < remainingLinkQuota ? size : remainingLinkQuota;                                    
                        int j = 0;
                        Iterator<WebLink> linksIter = links1.iterator();
                        while(j<maxIteration) {
                            fs.add(linksIter.next());
                            ++j;
                            ++fs1;
                        }
                        if (fs1 >= maxLinks) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                throw ex;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        return fs;
    }
    
    /**
     * Collects the links inside the given target element as specified by the tag filters of the directive.
     */
    private Set<WebLink> collectLinksFromElement(Element telem, LinkDirective lfd, Set<WebLink> l) {
        // The regex filter is compiled anew for each target element passed in.
        List<TagFilter> htmlTagFilters = lfd.getTagFilters();
        Pattern p = null;
        if(lfd.hasRegexFilter()) {
            LOGGER.log(Level.FINE, "compile regex filter {0}", lfd.getRegexFilter());
            p = Pattern.compile(lfd.getRegexFilter());
        }
        LOGGER.log(Level.FINE, "about to fetch links from {0}", HtmlUtils.describe(telem));
        if (htmlTagFilters.isEmpty()) {
            //from anchor elements to links
            collectLinksFromTagName(lfd, telem, "a", "href", p, l);
        } else {
            if (htmlTagFilters.size() == 1 && htmlTagFilters.get(0).getType().equals("all")) {
                //from all elements to links
                collectLinksFromAllTags(lfd, telem, p, l);
            } else if (htmlTagFilters.size() == 1 && htmlTagFilters.get(0).getType().equals("textlinks")) {
                //from a textual content to link
                collectLinksFromScript(lfd, telem, htmlTagFilters.get(0).getAttribute(), p, l);
            } else if (htmlTagFilters.size() == 1 && htmlTagFilters.get(0).getType().equals("commentlinks")) {
                //from texts in html comments
                collectLinksFromComments(lfd, telem, htmlTagFilters.get(0).getAttribute(), p, l);
            } else if (htmlTagFilters.size() == 1 && htmlTagFilters.get(0).getType().equals("cdatalinks")) {
                //from texts in js cdata
                throw new UnsupportedOperationException("cdatalinks not supported yet");
            } else if (htmlTagFilters.size() == 1 && htmlTagFilters.get(0).getType().equals("jsobfuscatedlinks")) {
                //from obfuscated js code
                collectLinksFromJsObfuscated(lfd, telem, htmlTagFilters.get(0).getAttribute(), p, l);
            } else if (htmlTagFilters.size() == 1 && htmlTagFilters.get(0).getType().equals(".attribute")) {
                //from texts in tag attribute
                collectLinksFromAttribute(lfd, telem, htmlTagFilters.get(0).getAttribute(), p, l, lfd.getMaxLinks());
            } else {
                //normal attribute value based link extraction
                for (TagFilter f : htmlTagFilters) {
                    // Any other filter set is read as tag and attribute pairs, such as "img" with
                    // "src", and each pair adds its links to the same set.
                    collectLinksFromTagName(lfd, telem, f.getType(), f.getAttribute(), p, l);
                }
            }
        }

        return l;
    }
    
    /**
     * Script text is taken with data(), because html() of a script would be escaped; other tags
     * give their inner HTML. When data() is blank, inner HTML is used instead.
     */
    private void collectLinksFromScript(LinkDirective lfd, Element telem, String codeType, Pattern p, Set<WebLink> l) {
        String code;            
        //the inner text of a script tag is fetched differently from that of other tags
        boolean individualJsCodeTag = telem.tagName().toLowerCase().equals("script");
        code = individualJsCodeTag? telem.data() : telem.html();
        if (code == null || code.trim().isEmpty()) {
            LOGGER.log(Level.FINER, "had to use inner-html text as data() text returned null for {0}", telem);
            code = telem.html();
        }
        LOGGER.log(Level.FINER, "about to fetch links in parent text data ({0}\n[\n{1}\n])", new Object[]{HtmlUtils.describe(telem), code});
        collectLinksFromText(lfd, telem, code, codeType, p, l);
    }
    
    
    /**
     * 
     * @param lfd
     * @param telem
     * @param codeType the text to use to separate the links in the deobfuscated js code
     * @param p
     * @param l 
     */
    private void collectLinksFromJsObfuscated(LinkDirective lfd, Element telem, String codeType, Pattern p, Set<WebLink> l) {
        // The whole outer HTML, tag included, is checked for an eval call; only then is it
        // unpacked by ScriptEvaluator and searched. An unpack error is logged and yields no links.
        String code = telem.outerHtml();
        LOGGER.log(Level.FINER, "about to fetch jsobfuscated links in parent text data ({0}\n[\n{1}\n])", new Object[]{HtmlUtils.describe(telem), code});
        if (ScriptEvaluator.containsEvalCall(code)) {
            try {
                code = ScriptEvaluator.unpack(code);
                LOGGER.log(Level.FINER, "deobfuscated jscode:\n{0}", code);
                collectLinksFromText(lfd, telem, code, codeType, p, l);         
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        } else {
            LOGGER.log(Level.FINER, "The code given is not an understood js obfuscated code\n{0}", code);            
        }
    }
    
    private void collectLinksFromComments(LinkDirective lfd, Element telem, String commentType, Pattern p, Set<WebLink> l) {
        StringBuilder sb = new StringBuilder();
        // Only direct child comment nodes are read, not comments nested deeper; toString keeps the
        // comment markers around each text.
        for (Node child : telem.childNodes()) {
            if(child.nodeName().equals("#comment")) {
                sb.append(child.toString());
                LOGGER.log(Level.FINER, "added comment {0} from parent element {1}", new Object[]{child.toString(), telem});
            }
        }
        String code = sb.toString();
        if(code == null || code.trim().isEmpty()) {
            LOGGER.log(Level.FINER, "no comment found in parent element {0}", telem);
            return;
        }
        LOGGER.log(Level.FINER, "about to fetch links in parent text data ({0}\n[\n{1}\n])", new Object[]{HtmlUtils.describe(telem), code});
        collectLinksFromText(lfd, telem, code, commentType, p, l);
    }
    
    /**
     * 
     * @param lfd
     * @param telem
     * @param code the text to fetch the links from
     * @param codeType the text to use to separate the links in the text
     * @param p
     * @param l 
     */
    private void collectLinksFromText(LinkDirective lfd, Element telem, String code, String codeType, Pattern p, Set<WebLink> l) {
        // Shared scheme for list collectors. FROM_END reverses a copy so the source list stays
        // untouched. Blank and filtered-out entries don't count toward skipping, and a link is
        // added once the running count reaches skipCount, so 0 and 1 both start at the first link.
        // With A, B, C, D and skip 3, the result is C and D. The maximum is tested before the
        // filters, so it counts added links only.
        boolean merge = lfd.getSearchOrder().equals(LinkDirective.SearchOrder.FROM_END);
        boolean isIncl = lfd.getFilterMode().equals(LinkDirective.FilterMode.INCLUSION);
        int minRet = lfd.getMaxLinks();
        // With a separator, the text is split on it; without one, TextUtils.findLinks decides what
        // counts as a link.
        List<String> ll = codeType != null? TextUtils.splitLinks(code, codeType) : TextUtils.findLinks(code);
        // ll is reassigned too, so both names refer to the reversed copy when merging.
        List<String> mll = ll = merge? new ArrayList<>(ll) : ll;
        if (merge) {
            Collections.reverse(mll);
        }
        int skip = lfd.getSkipCount();
        int sc = 0;
        int nr =0;
        for (String s : mll) {
            if (s == null || s.trim().isEmpty()) {
                //empty ones are not counted for skipping
                continue;
            }
            if (minRet > 0 && nr >= minRet) {
                break;
            }
            if (lfd.hasRegexFilter()) {
                if (isIncl) {
                    if (!p.matcher(s).find()) {
                        LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                        continue;
                    }
                } else if (p.matcher(s).find()) {
                    LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                    continue;
                }
            }
            ++sc;
            if (sc >= skip) {
                l.add(createLink(s, lfd, telem));
                ++nr;
            }
        } 
    }
    
    /**
     * Adds at most one link, the target's own attribute turned absolute. jsoup's absUrl gives an
     * empty string when the attribute is missing or cannot be resolved, and that adds nothing. The
     * maximum is compared with the whole result set, including links from earlier targets, so here
     * it limits the total across targets; no skip count applies.
     */
    private void collectLinksFromAttribute(LinkDirective lfd, Element telem, String attributeName, Pattern p, Set<WebLink> l, int minRet) {
        LOGGER.log(Level.FINER, "about to fetch links in parent attribute ({0} [link-attribute: {1}])", new Object[]{HtmlUtils.describe(telem), attributeName});
        if (minRet > 0 && l.size() >= minRet) {
            return;
        }
        boolean isIncl = lfd.getFilterMode().equals(LinkDirective.FilterMode.INCLUSION);
        String s = telem.absUrl(attributeName);
        if(s == null || s.trim().isEmpty()) {
            return;
        }
        if (lfd.hasRegexFilter()) {
            if (isIncl) {
                if(!p.matcher(s).find()) {
                    LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                    return;
                }
            } else if(p.matcher(s).find()) {
                LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                return;
            }
        }
        l.add(createLink(s, lfd, telem));
        
    }
    
    /**
     * 
     * @param lfd
     * @param telem
     * @param elemType base element type to collect links from - 'a', 'img', etc
     * @param linkLocation html attribute for holding links - e.g. 'href', 'src', etc
     * @param p -- the link filter pattern to use
     * @param l
     */
    private void collectLinksFromTagName(LinkDirective lfd, Element telem, String elemType, String linkLocation, Pattern p, Set<WebLink> l) {
        LOGGER.log(Level.FINER, "about to fetch links by tag filter ({0}_{1})", new Object[]{elemType, linkLocation});
        boolean merge = lfd.getSearchOrder().equals(LinkDirective.SearchOrder.FROM_END);
        boolean isIncl = lfd.getFilterMode().equals(LinkDirective.FilterMode.INCLUSION);
        int minRet = lfd.getMaxLinks();
        // jsoup's getElementsByTag includes the target itself when its tag matches, so a target
        // that is itself an "a" contributes its own href.
        List<Element> allTags = telem.getElementsByTag(elemType);
        logElements(allTags);
        List<Element> mAllTags = allTags = merge? new ArrayList<>(allTags) : allTags;
        if (merge) {
            Collections.reverse(mAllTags);
        }
        int skip = lfd.getSkipCount();
        int sc = 0;
        int nr =0;
        for (Element te : mAllTags) {
            String s = te.absUrl(linkLocation);
            if (s == null || s.trim().isEmpty()) {
                //empty ones are not counted for skipping
                continue;
            }
            if (minRet > 0 && nr >= minRet) {
                break;
            }
            if (lfd.hasRegexFilter()) {
                if (isIncl) {
                    if (!p.matcher(s).find()) {
                        LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                        continue;
                    }
                } else if (p.matcher(s).find()) {
                    LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                    continue;
                }
            }
            ++sc;
            if (sc >= skip) {
                l.add(createLink(s, lfd, te));
                ++nr;
            }
        } 
    }
    
    /**
     * Takes one link from every element under the target through HtmlUtils.extractLink. Skipping
     * works differently from the other collectors: skipCount minus one elements are cut from the
     * front of all elements before any filtering. For example, with skipCount 3 the first two
     * elements in search order are dropped whether or not they hold links.
     */
    private void collectLinksFromAllTags(LinkDirective lfd, Element telem, Pattern p, Set<WebLink> l) {
        LOGGER.finer("extracting links from compatible tags");
        boolean merge = lfd.getSearchOrder().equals(LinkDirective.SearchOrder.FROM_END);
        boolean isIncl = lfd.getFilterMode().equals(LinkDirective.FilterMode.INCLUSION);
        int minRet = lfd.getMaxLinks();
        List<Element> allTags = telem.getAllElements();
        logElements(allTags);
        List<Element> mAllTags = allTags = merge? new ArrayList<>(allTags) : allTags;
        if (merge) {
            Collections.reverse(mAllTags);
        }
        int skip = lfd.getSkipCount() -1;
        
        //the skipped elements are cut off from the start of the list
        if (skip > 0 && skip < mAllTags.size()) {
            // The cut applies only when it leaves at least one element; a skip as large as the
            // list is ignored and everything is scanned.
            mAllTags = mAllTags.subList(skip, mAllTags.size());
        }
        
        int nr =0;
        for (Element te : mAllTags) {
            if (te.equals(telem)) {//NOTE: we are using equals instead of ==
                continue;
            }
            String s = HtmlUtils.extractLink(te);
            if (s == null || s.trim().isEmpty()) {
                continue;
            }
            if (minRet > 0 && nr >= minRet) {
                break;
            }
            if (lfd.hasRegexFilter()) {
                if (isIncl) {
                    if (!p.matcher(s).find()) {
                        LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                        continue;
                    }
                } else if (p.matcher(s).find()) {
                    LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                    continue;
                }
            }
            l.add(createLink(s, lfd, te));
            ++nr;
        } 
    }
    
    /**
     * Adds the absolute URL of each element of the filter's tag to the given set and returns that
     * same set. With allowEmpty, blank values are added too; otherwise they are left out.
     */
    private Set<String> collectAbsoluteUrls(Element elem, TagFilter tf, boolean allowEmpty, Set<String> processed) {
        String type = tf.getType();
        String attr = tf.getAttribute();
        List<Element> ll = elem.getElementsByTag(type);
        logElements(ll);
        for (Element se : ll) {
            String cUrl = se.absUrl(attr);
            if(cUrl == null || cUrl.trim().isEmpty()) {
                if(allowEmpty) {
                    processed.add(cUrl);
                }
                continue;
            }
            processed.add(cUrl);
        }
        
        return processed;
    }
    
    /**
     * Every entry must match. A key missing on the element fails at once unless it is a special
     * "$" key. "$text" and "$html" compare the element's text or inner HTML, and any other "$" key
     * throws. Keys the locator marks as regex use find, so a partial match is enough: class="item
     * big" passes the regex "item" but fails an exact "item".
     */
    private boolean matchesAttributes(Element e, Map<String, String> attrMap, HtmlLocator fLoc) {
        if(attrMap == null || attrMap.isEmpty()) {
            return true;
        }
        for(Map.Entry<String, String> entry : attrMap.entrySet()) {
            String key = entry.getKey();
            String expectedVal = entry.getValue();
            boolean isSpecialAttr = key.startsWith("$");
            if (!e.hasAttr(key) && !isSpecialAttr) {
                return false;
            }
            
            if (isSpecialAttr) {
                String val = null;
                if(key.equals("$text")) {
                    val = e.text();
                } else if(key.equals("$html")) {
                    val = e.html();
                } else {
                    throw new RuntimeException("Unknown special attribute type '" + key + "' encountered");
                }
                if (fLoc != null && fLoc.isRegexAttribute(key)) {
                    Pattern p = Pattern.compile(expectedVal);
                    Matcher m = p.matcher(val);
                    if (!m.find()) {
                        return false;
                    }
                } else if (!val.equals(expectedVal)) {
                    return false;
                }
            } else {
                if (fLoc != null && fLoc.isRegexAttribute(key)) {
                    Pattern p = Pattern.compile(expectedVal);
                    Matcher m = p.matcher(e.attr(key));
                    if (!m.find()) {
                        return false;
                    }
                } else if (!e.attr(key).equals(expectedVal)) {
                    return false;
                }
            }
        }
        return true;
    }
   
    /**
     * Candidates are the descendants with the locator's tag, or only the direct children. Among
     * those, only children with the right tag and matching attributes are counted, from 1. SINGLE
     * takes the n-th match; RANGE takes start to end inclusive, so 2..4 out of six matches gives
     * the 2nd, 3rd and 4th; DISCRETE takes the listed positions; ALL takes every match.
     */
    private List<Element> selectElements(HtmlLocator l, Element e) {
        List<Element> targetElems = new ArrayList<>();
        Elements allChildren;
        if(l.isSearchDescendants()) {
            allChildren = e.getElementsByTag(l.getName());
        } else {
           allChildren = e.children();
        }
        if(allChildren.isEmpty()) {
            return targetElems;
        }
        // When looking inside a table for anything but tbody, and the first candidate is a tbody,
        // that tbody's direct children become the candidates even if descendant search was
        // requested.
        if (e.tagName().toLowerCase().equals("table") && !l.getName().toLowerCase().equals("tbody") && allChildren.get(0).tagName().toLowerCase().equals("tbody")) {
            e = allChildren.get(0);//a 'tbody' child of a table is used as the real parent of its rows
            allChildren = e.children();
            if(allChildren.isEmpty()) {
                return targetElems;
            }
        }
        boolean parseAll = false;
        boolean parseSingleElem = false;
        boolean parseSpanElems = false;
        boolean parseAmongElems = false;
        int spanStartElemCount = -1;
        int spanEndElemCount = -1;
        int targetElemIndex = -1;
        String targetLoc = l.getName().toLowerCase();
        int elemCount = 0;
        Iterator<Integer> nextDescendantIndexIter = null;
        LocatorType elemFindPref = l.getLocatorType();
        if (LocatorType.ALL.equals(elemFindPref)) {
            parseAll = true;
        } else if (LocatorType.SINGLE_ELEMENT.equals(elemFindPref)) {
            parseSingleElem = true;
            targetElemIndex = l.getIndexInParent();
        } else if (LocatorType.RANGE_OF_ELEMENTS.equals(elemFindPref)) {
            parseSpanElems = true;
            spanStartElemCount = l.getRangeStart();
            spanEndElemCount = l.getRangeEnd();
        } else if (LocatorType.DISCRETE_ELEMENTS.equals(elemFindPref)) {
            parseAmongElems = true;
            nextDescendantIndexIter = l.getIndices().iterator();
            // With an empty index list the target stays -1: the first match then fails the
            // equality test, finds no further index and ends the loop, so nothing is selected.
            if(nextDescendantIndexIter.hasNext()) {
                targetElemIndex = nextDescendantIndexIter.next();
            }
        }
        LOGGER.log(Level.FINE, "parent: {0} looking for {1}",new Object[]{HtmlUtils.describe(e), describeLocator(l)});
        
        LOGGER.log(Level.FINE, "parent''s all children for {0}", HtmlUtils.describe(e));
        int z = 0;
        logElements(allChildren);
        for (Element child : allChildren) {
            LOGGER.log(Level.FINE, " {0} child: {1}: {2}", new Object[]{++z, child.tagName(), HtmlUtils.describe(child)});
            //ignore the parent itself and children without the given tag name or attributes
            if (child.equals(e) || !child.tagName().toLowerCase().equals(targetLoc) || !matchesAttributes(child, l.getAttributes(), l)) {
                continue;
            }
            ++elemCount;
            if(parseAll) {
                targetElems.add(child);
                continue;
            }
            if(parseSingleElem) {
                if(elemCount != targetElemIndex) {
                    continue;
                }
                targetElems.add(child);
                break;
            }
            if(parseSpanElems) {
                // The range is inclusive at both ends, and the loop stops as soon as the end
                // position has been counted.
                if(elemCount >= spanStartElemCount) {
                    targetElems.add(child);
                }
                if(elemCount >= spanEndElemCount) {
                    break;
                }
                continue;
            }
            if(parseAmongElems) {
                // With indices [1, 3], the 1st match is added and the target moves to 3; the 2nd
                // is skipped because 2 is below 3; the 3rd is added and, with no more indices, the
                // loop stops.
                if(elemCount == targetElemIndex) {
                    targetElems.add(child);
                }
                //NOTE: we assume the indexes are listed and set in ascending order
                if(elemCount < targetElemIndex) {
                    continue;
                }
                if(!nextDescendantIndexIter.hasNext()) {
                    break;
                }
                targetElemIndex = nextDescendantIndexIter.next();
                continue;
            }
        }
        return targetElems;
    }
    
    private List<Element> selectElementsByPath(HtmlLocatorPath tf, Element elem) { 
        List<Element> allElems = new ArrayList<>();
        // A CSS selector, when set, replaces the stepwise locator path entirely and is run with
        // jsoup's select on the given element.
        if(tf.isCssSelector()) {
            Elements elems = elem.select(tf.getCssSelector());
            allElems.addAll(elems);
        } else {
            allElems = selectElementsByPathStep(tf, elem, 0, allElems);
        }
        return allElems;
    }
    
    /**
     * Applies one locator per depth, recursing into each selected element until the last locator.
     * That last level's matches are appended to the shared result list. A level that finds nothing
     * logs a warning and adds nothing below it.
     */
    private List<Element> selectElementsByPathStep(HtmlLocatorPath tf, Element elemParent, int filtIndex, List<Element> allTargetElems) {
        int tfLen = tf.size();
        HtmlLocator pLoc = tf.getLocator(filtIndex);
        List<Element> thisLevelElems = selectElements(pLoc, elemParent);
        if(thisLevelElems == null || thisLevelElems.isEmpty()) {
            int elemIndexNum = pLoc.getIndexInParent();
            String msg = "";
            if (elemIndexNum > 0) {
                msg += "A " + (elemIndexNum) + "th <" +pLoc.getName()+ "> tag element does not exist " + "in parent node <" +elemParent.tagName()+ ">";
            } else {
                msg += "Couldn't find any <" +pLoc.getName()+ "> in parent <" +elemParent.tagName()+">";
            }
            LOGGER.warning(msg);
        }
        if(filtIndex == (tfLen-1)) {
            allTargetElems.addAll(thisLevelElems);
        } else {
            for(Element thisLvElem : thisLevelElems) {
                allTargetElems = selectElementsByPathStep(tf, thisLvElem, filtIndex+1, allTargetElems);
            }
        }
        return allTargetElems;
    }

    /**
     * Formats a locator for logs, for example "2:<div class="x">", with each attribute written as
     * key="value".
     */
    private String describeLocator(HtmlLocator cl) {
        StringBuilder sb = new StringBuilder();
        sb.append(cl.getIndexInParent()).append(":").append("<").append(cl.getName());
        Map<String, String> amap = cl.getAttributes();
        for(Map.Entry<String, String> me : amap.entrySet()) {
            Object k = me.getKey();
            Object v = me.getValue();
            sb.append(" ").append(k).append("=\"").append(v).append("\"");
        }
        sb.append(">");
        return sb.toString();
    }  
    
    /**
     * Returns true when the string should be dropped: inclusion mode and no match, or exclusion
     * mode and a match. A null pattern never drops anything.
     */
    private boolean matchesFilter(Pattern p, String s, boolean isIncl) {
        if (p == null) {
            return false;
        }
        if(isIncl) {
            if(!p.matcher(s).find()) {
                return true;
            }
        } else if(p.matcher(s).find()) {
            return true;
        }
        return false;
    }
    
    /**
     * NOTE: the format for the value is: <index>:<#regex#>|~regex~
     * E.g. 1:#([a-zA-Z_$][\w_$.]+)\s*;#
     * @param value
     * @return 
     */
    private static String extractRegexMatch(String value, List<Element> targetElems) {
        // Splits at the first colon into a 1-based match index and a pattern whose first and last
        // characters, # or ~, are removed. Matches are counted separately within each element's
        // outer HTML, and the first element reaching the index wins. For example, with
        // "2:#id=(?<value>\d+)#" and a page holding id=7 then id=9, the result is "9". An index
        // below 1 means the first match, and no match gives null.
        int colonIndex = value.indexOf(':');
        int index = Integer.parseInt(value.substring(0, colonIndex).trim());
        String sub = value.substring(colonIndex+1, value.length()).trim();
        String r;
        if(sub.startsWith("#")) {
            r = sub.substring(1, sub.length()-1).replaceAll("\\#", "#");
        } else if(sub.startsWith("~")) {
            r = sub.substring(1, sub.length()-1).replaceAll("\\~", "~");
        } else {
            throw new RuntimeException("Invalid regex expression " +sub+ ". It should be enclosed in # or ~");
        }
        
        String result = null;
        Pattern p = Pattern.compile(r);
        boolean stop = false;
        if(index < 1) {
            index = 1;
        }
        for (int i=0; !stop && i<targetElems.size(); ++i) {
            Element elem = targetElems.get(i);
            Matcher m = p.matcher(elem.outerHtml());
            int c = 0;
            while(!stop && m.find()) {
                ++c;
                if(c!=index) {
                    continue;
                }
                result = m.group();
                try {//a group named 'value' is used in place of the whole match if present
                    // Asking for a group name the pattern lacks throws, which is swallowed; when
                    // both groups exist, "val" is read last and wins.
                    result = m.group("value");
                } catch (Exception e) {
                    
                }
                try {//as is a group named 'val'
                    result = m.group("val");
                } catch (Exception e) {
                    
                }
                stop = true;//reached the target index;
            }
        }
        return result;
    }

    /**
     * Reads name = value; assignments from script tags, taking all scripts of the document when no
     * targets are given; non-script targets are ignored. A name needs at least two characters and
     * may contain dots. A value is digits, a quoted string or another name, and a later assignment
     * to the same name overwrites an earlier one. For example, "var id = 'x'; cur = id;" gives id
     * mapped to 'x' and cur resolved to 'x'.
     */
    private Map<String, String> extractJsVariables(List<Element> targetElems, Document doc) {
        Map<String, String> jsVarNamesToValue = new LinkedHashMap<>();
        StringBuilder codeToSearch = new StringBuilder();
        if(targetElems == null || targetElems.isEmpty()) {
            targetElems = doc.getElementsByTag("script");
        }
        for (Element elem : targetElems){
            if(elem.tagName().equals("script")) {
                codeToSearch.append(elem.data());
            }
        }
        String js_varname = "[a-zA-Z_$][\\w_$.]+";
        String js_val = "(\\d+|\".*?\"|'.*?'|"+js_varname+")";
        //NOTE: assignments are only matched when terminated by a semicolon
        Pattern p = Pattern.compile("(?<jsvarname>"+js_varname+")\\s*=\\s*(?<jsval>"+js_val+")\\s*;");

        Matcher m;
        m = p.matcher(codeToSearch);
        while(m.find()) {
            jsVarNamesToValue.put(m.group("jsvarname"), m.group("jsval"));
        }
        resolveJsVariables(jsVarNamesToValue, js_varname);
        return jsVarNamesToValue;
    }
    
    /**
     * Returns the first element whose attribute equals the value, or null; jsoup's attr gives ""
     * for a missing attribute, so an empty value matches elements that lack it.
     */
    private Element findElementByAttr(List<Element> targetElems, String attr, String val) {
        for (Element elem : targetElems){
            if(elem.attr(attr).equals(val)) {
                return elem;
            }
        }
        return null;
    }
    
    /**
     * Only entries whose value is itself a variable name are resolved. Each is replaced by the
     * literal at the end of its chain, or removed from the map when no literal is reached.
     */
    private void resolveJsVariables(Map<String, String> jsVarNamesToValue, String js_varname) {
        if(jsVarNamesToValue == null || jsVarNamesToValue.isEmpty()) {
            return;
        }
        List<String> nameVarToResolve = new ArrayList<>();
        Pattern p = Pattern.compile(js_varname);
        for (Map.Entry<String, String> jsVarNamesToValueEntry : jsVarNamesToValue.entrySet()){
            String varName = jsVarNamesToValueEntry.getKey();
            String val = jsVarNamesToValueEntry.getValue();
            if(p.matcher(val).matches()) {//the value is itself a variable name
                nameVarToResolve.add(varName);
            }
        }
        if(!nameVarToResolve.isEmpty()) {
            for(String varToResolve: nameVarToResolve) {
                String result = resolveJsVariable(varToResolve, jsVarNamesToValue, p, null);
                if(result == null) {
                    LOGGER.log(Level.INFO, "Couldn''t resolve js variable value for {0} and so it is removed.", varToResolve);
                    jsVarNamesToValue.remove(varToResolve);
                } else {
                    jsVarNamesToValue.put(varToResolve, result);
                }
            }
        }
    }
    
    /**
     * Follows a chain of name-to-name assignments until it reaches a string or number literal,
     * which is returned with its quotes. resolvedList records the names seen so far to stop
     * cycles. For example, aa = bb; bb = aa; resolves aa to bb, then finds aa already in the list
     * and gives null. A name assigned to itself also gives null.
     */
    private String resolveJsVariable(String name, Map<String, String> jsVarNamesToValue, Pattern p, List<String> resolvedList) {
        String existingVal = jsVarNamesToValue.get(name);
        if(existingVal == null || name.isEmpty() || existingVal.equals(name)/*a variable assigned to itself cannot be resolved*/ || (resolvedList != null && resolvedList.contains(existingVal))) {
            return null;
        }
        String s = existingVal;
        if(s.startsWith("\"") || s.startsWith("'") || Character.isDigit(s.charAt(0))) {//a string or number literal, so just return it
            return s;
        }
        
        String ret;
        if (p.matcher(s).matches()) {
            //the value is another variable, so resolve it further
            if (resolvedList == null) {
                resolvedList = new ArrayList<>();
            }
            resolvedList.add(name);
            ret = resolveJsVariable(s, jsVarNamesToValue, p, resolvedList);
            return ret;
        } else {
            LOGGER.log(Level.WARNING, "Misunderstood js val: {0}", s);
            return null;
        }
    }
    
    /**
     * A named handler from the registry supplies the next-page URLs from the document's location,
     * the document and the directive's parameters; an unregistered name only logs, leaving the
     * page list as it was. Without a handler, the locator path and tag filter collect absolute
     * URLs into a TreeSet. That set is ordered and de-duplicated by NaturalStringComparator, not
     * by document order.
     */
    private void applyNextPageHandler(NextPageDirective npd, Document doc) {
        String npHandlerName = npd.getHandlerName();
        if (npHandlerName != null) {
            CustomNextPageHandler npHandler = getCustomRegistry().getNextPageHandler(npHandlerName);
            if (npHandler != null) {
                Map<String, String> params = npd.getHandlerParams();
                Collection<String> l = npHandler.getNextPages(doc.location(), doc, params);
                npd.setPageUrls(l);
            } else {
                LOGGER.log(Level.WARNING, "Custom next page handler ''{0}'' was not found. Either it doesn''t exist or it hasn''t been registered.", npHandlerName);
            }
        } else {
            List<Element> targetElems = selectElementsByPath(npd.getLocatorPath(), doc);
            Set<String> matchSeq = new TreeSet<String>(new NaturalStringComparator());
            for (Element target : targetElems) {
                collectAbsoluteUrls(target, npd.getTagFilter(), npd.isAllowEmpty(), matchSeq);
            }
            npd.setPageUrls(matchSeq);
        }
    }

    /**
     * Returns a fresh list, for example parents [p1] plus url u gives [p1, u], so the caller's
     * list is never changed. Returns null when tracking is off.
     */
    private static List<String> buildReferralHistory(List<String> parentReferrers, String url, LinkDirective lfd) {
        List<String> referrers;
        if (lfd.isTrackReferrals()) {
            referrers = parentReferrers == null? new ArrayList<String>() : new ArrayList<>(parentReferrers);
            referrers.add(url);
        } else {
            referrers = null;//no need to propagate the parent referrers if they are ignored
        }
        return referrers;
    }
    
    /**
     * Each recursive call gets its own copy, so pool tasks and next pages don't add to one shared
     * list.
     */
    private static List<String> copyList(List<String> referrers) {
        if (referrers == null) {
            return null;
        } else {
            return new ArrayList<>(referrers);
        }
    }

    /**
     * Holds the result of building a form or web-api submission: the base URL, the request method,
     * an optional post-data encoding, and the parameters that extractHtmlLinks puts into the URL
     * or the post data.
     */
    private static class UrlConnectionProps {
        
        private final String baseUrl;
        
        private final String requestMethod;
        
        private final String postDataEncoding;
        
        private final Map<String, String> urlParams;

        private UrlConnectionProps(String baseUrl, String requestMethod, String postDataEncoding, Map<String, String> urlParams) {
            this.baseUrl = baseUrl;
            this.requestMethod = requestMethod;
            this.postDataEncoding = postDataEncoding;
            this.urlParams = urlParams;
        }
        
        private String getBaseURL() {
            return baseUrl;
        }
        
        private String getRequestMethod() {
            return requestMethod;
        }

        private Map<String, String> getUrlParams() {
            return urlParams;
        }

        private String getPostDataEncoding() {
            return postDataEncoding;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("UrlConnProps[");
            sb.append("requestMethod: ").append(requestMethod).append(", ");
            sb.append("baseURL: ").append(baseUrl).append(", ");
            sb.append("urlParams: ").append(urlParams);
            if(postDataEncoding != null) {
                sb.append(", postdataEndoding: ").append(postDataEncoding);
            }
            return sb.toString();
        }
    }
    
    /**
     * The request method is the directive's override used as given, else the form's method
     * attribute in upper case, else GET. The base URL is the override, else the absolute action,
     * else the page location. With no configured parameters, every named input element is sent.
     * Otherwise each parameter adds values by its type, and later puts replace earlier ones with
     * the same name.
     */
    private UrlConnectionProps buildFormSubmission(Document doc, Element formElem, FormDirective fd) {
        String baseUrl;
        String formMethodType = formElem.attr("method");
        String formActionUrl = formElem.absUrl("action");
        
        String requestMethod = fd.getRequestMethodOverride();
        String overriddenBaseUrl = fd.getBaseUrlOverride();
        requestMethod = requestMethod != null && !requestMethod.trim().isEmpty()? requestMethod : (formMethodType != null && !formMethodType.trim().toUpperCase().isEmpty()? formMethodType.trim().toUpperCase() : "GET");
        if (overriddenBaseUrl != null && !overriddenBaseUrl.trim().isEmpty()) {
            baseUrl = overriddenBaseUrl;
        } else if (formActionUrl != null && !formActionUrl.trim().isEmpty()) {
            baseUrl = formActionUrl;
        } else {
            baseUrl = doc.location();
            LOGGER.log(Level.FINE, "page location debug for form: {0}", doc.location());
        }
        List<FormParameter> genericParams = fd.getParameters();
        Elements inputFormItems = formElem.getElementsByTag("input");
        
        Map<String, String> urlParamMap = new HashMap<>();
        if(genericParams.isEmpty()) {
            //then include all the parameters in the form
            for (Element inputItem : inputFormItems) {
                String paramName = inputItem.attr("name");
                String paramValue = inputItem.attr("value");
                if(paramName == null || paramName.isEmpty()) {
                    continue;
                }
                urlParamMap.put(paramName, paramValue);
            }
        } else {
            for (FormParameter genericParam : genericParams) {
                if (LinkDirective.FormParamType.ALL_FORM_ELEMENTS.equals(genericParam.getParamType())) {
                    for (Element inputItem : inputFormItems) {
                        String paramName = inputItem.attr("name");
                        String paramValue = inputItem.attr("value");
                        if (paramName == null || paramName.isEmpty()) {
                            continue;
                        }
                        urlParamMap.put(paramName, paramValue);
                    }
                } else if (LinkDirective.FormParamType.FORM_INPUT_ELEMENT.equals(genericParam.getParamType())) {
                    // Takes the first input whose name equals the parameter's name; if there is
                    // none, the parameter is left out.
                    Element inputParamElem = findElementByAttr(inputFormItems, "name", genericParam.getName());
                    if (inputParamElem != null) {
                        String paramName = inputParamElem.attr("name");
                        String paramValue = inputParamElem.attr("value");
                        if (paramName == null || paramName.isEmpty()) {
                            continue;
                        }
                        urlParamMap.put(paramName, paramValue);
                    }
                } else if (LinkDirective.FormParamType.CUSTOM.equals(genericParam.getParamType())) {
                    urlParamMap.put(genericParam.getName(), genericParam.getValue());

                } else if (LinkDirective.FormParamType.REGEX_PATTERN_IN_DOC.equals(genericParam.getParamType())) {
                    String textRegex = genericParam.getValue();
                    List<Element> list = new ArrayList<>();
                    list.add(doc);
                    // The pattern is run over the whole document's outer HTML; a failed match
                    // stores null as the value.
                    String paramValue = extractRegexMatch(textRegex, list);
                    urlParamMap.put(genericParam.getName(), paramValue);

                } else if (LinkDirective.FormParamType.HTML_ELEMENT_VALUE.equals(genericParam.getParamType())) {
                    List<Element> list = selectElementsByPath(genericParam.getLocatorPath(), doc);
                    if (list != null && !list.isEmpty()) {
                        String paramValue = null;
                        String fetchedVal = genericParam.getValue();
                        // A value containing "_" names an attribute after the first underscore, so
                        // "link_href" reads href from the first located element; ".text" reads its
                        // text; a value ending in # or ~ is treated as an indexed regex.
                        if (fetchedVal.contains("_")) {//link text type
                            String attr = fetchedVal.substring(fetchedVal.indexOf("_") + 1, fetchedVal.length());
                            paramValue = list.get(0).attr(attr);
                            LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to serve as value for web api parameter {1} in document {2}", new Object[]{attr, genericParam.getName(), doc.location()});
                        } else if (fetchedVal.toLowerCase().startsWith(".text")) {
                            paramValue = list.get(0).text();
                        } else if (isRegexExpression(fetchedVal)) {
                            paramValue = extractRegexMatch(fetchedVal, list);
                        }
                        // A missing value becomes the empty string, so the parameter is still
                        // sent.
                        if (paramValue == null) {
                            LOGGER.log(Level.WARNING, "html value is null for form parameter {0}", genericParam.getName());
                            paramValue = "";
                        }
                        urlParamMap.put(genericParam.getName(), paramValue);
                    } else {
                        LOGGER.log(Level.WARNING, "Couldn''t find html-value for form parameter {0}in the web document {1}. Either the html trace path is wrong or the location doesn''t exist in the document, hence, the parameter will be skipped.", new Object[]{genericParam.getName(), doc.location()});
                    }

                } else {
                    // An unknown parameter type stops the submission with an unchecked exception.
                    throw new RuntimeException("Invalid webapi parameter");
                }
            }
        }
        final String postDataEncoding;
        // An encoding is kept only for an exact "POST" method, which an upper-cased form method
        // always gives. The directive's setting wins over the form's enctype; with neither, the
        // value is null and no Content-Type is set.
        if (requestMethod.equals("POST")) {
            String formedPostDataEncoding = formElem.attr("enctype");
            String pdec = fd.getPostDataEncoding();
            postDataEncoding = pdec != null && !pdec.trim().isEmpty()? pdec : (formedPostDataEncoding != null && !formedPostDataEncoding.trim().isEmpty() ? formedPostDataEncoding : null);
        } else {
            postDataEncoding = null;
        }
        UrlConnectionProps props = new UrlConnectionProps(baseUrl, requestMethod, postDataEncoding, urlParamMap);
        LOGGER.log(Level.FINER, "debug form submit connection details: {0}", props);
        return props;
    }

    /**
     * The base URL comes from the directive alone, and the method is upper-cased with GET as the
     * default. Parameters are filled by kind: a custom value, a JS variable, a document-wide
     * regex, or a value from a located element.
     */
    private UrlConnectionProps buildWebApiSubmission(Document doc, List<Element> targetElems, WebApiDirective wad) {
        String requestMethodType = wad.getRequestMethod();
        String baseUrl = wad.getBaseUrl();
        
        String requestMethod = requestMethodType != null && !requestMethodType.trim().isEmpty()? requestMethodType.toUpperCase() : "GET";
        LOGGER.log(Level.FINE, "page location debug for webapi: {0}", doc.location());
        
        List<WebApiParameter> genericParams = wad.getParameters();
        
        Map<String, String> urlParamMap = new HashMap<>();
        //js variable names and their values, collected on first need
        Map<String, String> jsVarNamesToValue = null;
        for (WebApiParameter genericParam : genericParams) {
            if (genericParam.isCustomValue()) {
                urlParamMap.put(genericParam.getName(), genericParam.getValue());
            } else if (genericParam.isJsVariable()) {
                if(jsVarNamesToValue == null) {
                    jsVarNamesToValue = extractJsVariables(targetElems, doc);
                }
                String jsVarName = genericParam.getValue();
                String jsVarValue;
                if((jsVarValue=jsVarNamesToValue.get(jsVarName))!=null) {
                    //then first trim the quote
                    if (jsVarValue.startsWith("\"") || jsVarValue.startsWith("'")) {
                        // Strips the first and last characters, so 'abc' becomes abc; number
                        // values pass through unchanged.
                        jsVarValue = jsVarValue.substring(1, jsVarValue.length()-1);
                    }
                    //and then add
                    urlParamMap.put(genericParam.getName(), jsVarValue);
                } else {
                    // The parameter is left out of the URL rather than sent empty.
                    LOGGER.log(Level.WARNING, "Couldn''t detect value for javascript variable {0} in web document {1}. Either it does not exist or the scope of the document given does not define it. Hence the web api parameter '{'{2}'}' which is dependent on this variable will not be included in the url.", new Object[]{jsVarName, doc.location(), genericParam.getName()});
                }
            } else if (genericParam.isRegexInDoc()) {
                String textRegex = genericParam.getValue();
                List<Element> l = new ArrayList<>();
                l.add(doc);
                String regexResult = extractRegexMatch(textRegex, l);
                urlParamMap.put(genericParam.getName(), regexResult);

            } else if (genericParam.isHtmlElementValue()) {
                List<Element> list = selectElementsByPath(genericParam.getLocatorPath(), doc);
                String paramValue;
                if (list != null && !list.isEmpty()) {
                    paramValue = null;
                    String fetchedVal = genericParam.getValue();
                    if (fetchedVal.contains("_")) {//link text type
                        String attr = fetchedVal.substring(fetchedVal.indexOf("_") + 1, fetchedVal.length());
                        paramValue = list.get(0).attr(attr);
                        LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to serve as value for web api parameter {1} in document {2}", new Object[]{attr, genericParam.getName(), doc.location()});
                    } else if (fetchedVal.toLowerCase().startsWith(".text")) {
                        paramValue = list.get(0).text();
                    } else if (isRegexExpression(fetchedVal)) {
                        paramValue = extractRegexMatch(fetchedVal, list);
                    }
                    if (paramValue == null) {
                        LOGGER.log(Level.WARNING, "html value is null for parameter {0}", genericParam.getName());
                        paramValue = "";
                    }
                    urlParamMap.put(genericParam.getName(), paramValue);
                } else {
                    LOGGER.log(Level.WARNING, "Couldn''t find html-value for web api parameter {0} in the web document {1}. Either the html trace path is wrong or the location doesn''t exist in the document, hence, the parameter will be skipped.", new Object[]{genericParam.getName(), doc.location()});
                }
            } else {
                throw new RuntimeException("Invalid webapi parameter");
            }
        }
        final String postDataEncoding;
        if (requestMethod.equals("POST")) {
            String pdec = wad.getPostDataEncoding();
            postDataEncoding = pdec != null && !pdec.trim().isEmpty()? pdec : null;
        } else {
            postDataEncoding = null;
        }
        UrlConnectionProps props = new UrlConnectionProps(baseUrl, requestMethod, postDataEncoding, urlParamMap);
        LOGGER.log(Level.FINER, "debug webapi connection details: {0}", props);
        return props;
    }
    
    /**
     * Looks only at the last character after trimming: "1:#a(b)#" is a regex and ".text" is not.
     * Callers test for "_" first, so a pattern containing an underscore is read as an attribute
     * name instead.
     */
    private static boolean isRegexExpression(String val) {
        val = val.trim();
        return val.endsWith("#") || val.endsWith("~");//either #regex# or ~regex~
    }
    
    private String buildFormUrl(Document doc, Element formElem) {
        UrlConnectionProps formProps = buildFormSubmission(doc, formElem, new FormDirective());
        return HttpUtils.buildGetUrl(formProps.getBaseURL(), formProps.getUrlParams());                
    }

    /**
     * The link comes from the directive. When a custom file-name rule exists, it is evaluated
     * against the element's owner document.
     */
    private WebLink createLink(String url, LinkDirective lfd, Element elem) {
        WebLink link = lfd.createLink(url);
        Document doc = elem.ownerDocument();
        CustomFileNameDirective cfnd = lfd.getCustomFileNameDirective();
        if (cfnd != null) {
            applyCustomFileName(link, cfnd, doc);
        }
        return link;
    }
    
    /**
     * Always records the extension and its handling method, then sets "CustomFileName" from one
     * source: a fixed value, the page title, a JS variable with its quotes stripped, a document
     * regex, or a located element's attribute, text or regex match. Any other kind throws.
     */
    private void applyCustomFileName(WebLink link, CustomFileNameDirective cfnd, Document doc) {
        link.putProperty("FileExtensionHandleMethod", cfnd.getExtensionHandleMethod());
        link.putProperty("CustomFileExtension", cfnd.getExtension());
        if (cfnd.isCustomValue()) {
            link.putProperty("CustomFileName", cfnd.getValue());
        } else if (cfnd.isPageTitle()) {
            link.putProperty("CustomFileName", doc.title());
        } else if (cfnd.isJsVariable()) {
            Map<String, String> jsVarNamesToValue = extractJsVariables(doc.getElementsByTag("script"), doc);
            String jsVarName = cfnd.getValue();
            String jsVarValue = jsVarNamesToValue.get(jsVarName);
            if (jsVarValue != null) {
                //then first trim the quote
                if (jsVarValue.startsWith("\"") || jsVarValue.startsWith("'")) {
                    jsVarValue = jsVarValue.substring(1, jsVarValue.length() - 1);
                }
                //and then add
                link.putProperty("CustomFileName", jsVarValue);
            } else {
                LOGGER.log(Level.WARNING, "Couldn''t detect value for javascript variable {0} in web document {1}. Either it does not exist or the scope of the document given does not define it. Hence the custom filename for url {2} which is dependent on this variable will not be included in the url.", new Object[]{jsVarName, doc.location(), link.getAddress()});
            }
        } else if (cfnd.isRegexInDoc()) {
            String exp = cfnd.getValue();
            List<Element> l = new ArrayList<>();
            l.add(doc);
            // The whole document's outer HTML is searched, and a failed match stores a null name.
            String regexResult = extractRegexMatch(exp, l);
            link.putProperty("CustomFileName", regexResult);
        } else if (cfnd.isHtmlElementValue()) {
            List<Element> list = selectElementsByPath(cfnd.getLocatorPath(), doc);
            String paramValue;
            if (list != null && !list.isEmpty()) {
                paramValue = null;
                String fetchedVal = cfnd.getValue();
                if (fetchedVal.contains("_")) {//link text type
                    String attr = fetchedVal.substring(fetchedVal.indexOf("_") + 1, fetchedVal.length());
                    paramValue = list.get(0).attr(attr);
                    LOGGER.log(Level.WARNING, "Html tag attribute ''{0}'' missing which is to serve as value for custom file name property for url link {1} in document {2}", new Object[]{attr, link.getAddress(), doc.location()});
                } else if (fetchedVal.toLowerCase().startsWith(".text")) {
                    paramValue = list.get(0).text();
                } else if (isRegexExpression(fetchedVal)) {
                    paramValue = extractRegexMatch(fetchedVal, list);
                }
                if (paramValue == null) {
                    LOGGER.log(Level.WARNING, "html value is null for custom file name parameter {0}", cfnd.getValue());
                    paramValue = "";
                }
                link.putProperty("CustomFileName", paramValue);
            } else {
                LOGGER.log(Level.WARNING, "Couldn''t find html-value for custom file name parameter for url link {0} in the web document {1}. Either the html trace path is wrong or the location doesn''t exist in the document, hence, the custom file name prop will be skipped.", new Object[]{link.getAddress(), doc.location()});
            }
        } else {
            throw new RuntimeException("Invalid webapi parameter");
        }
    }

    
    /**
     * Runs only when the parent link has a custom name. A child with its own name gets
     * "parent_child" and keeps its own extension, so "Album" and "01" give "Album_01". A child
     * without one takes the parent's name, extension and handling method. Applied at every level
     * on the way back, so names build up along the chain.
     */
    private void propagateCustomFileName(WebLink link, Collection<WebLink> links) {
        if (links == null || links.isEmpty()) {
            return;
        }
        String parentCustomFileName = link.getProperty("CustomFileName");
        if (parentCustomFileName != null) {
            String parentCustomFileNameExt = link.getProperty("CustomFileExtension");
            String parentCustomFileNameHandling = link.getProperty("FileExtensionHandleMethod");
            for (WebLink l : links) {
                String childCustomFileName = l.getProperty("CustomFileName");
                String childCustomFileNameExt = l.getProperty("CustomFileExtension");
                boolean hasChildCustomFileName = childCustomFileName != null;
                String combinedCustomFileName = hasChildCustomFileName? parentCustomFileName + "_" + childCustomFileName : parentCustomFileName;
                String combinedCustomFileNameExt = hasChildCustomFileName? childCustomFileNameExt : parentCustomFileNameExt;
                l.putProperty("CustomFileName", combinedCustomFileName);
                l.putProperty("CustomFileExtension", combinedCustomFileNameExt);
                if(!hasChildCustomFileName) {
                    l.putProperty("FileExtensionHandleMethod", parentCustomFileNameHandling);
                }
            }
        }
    }
    
    /**
     * Synchronized lazy creation, so threads that call this at the same moment all get one shared
     * registry.
     */
    public static synchronized CustomHandlerRegistry getCustomRegistry() {
        if (customRegistry == null) {
            CustomHandlerRegistry cr = new CustomHandlerRegistry();
            customRegistry = cr;
        }
        return customRegistry;
    }

    /**
     * An unregistered handler name gives an empty list after a warning. A handler failure is
     * logged and rethrown unchecked; fetchLinksFromLink then wraps it for the main directive,
     * while a sibling's failure is only logged.
     */
    private static Collection<WebLink> fetchCustomLinks(String customFetchHandler, Map<String, String> params, WebLink link, Document doc, FetchListener fetchListener) {
        CustomFetchHandler cfh = getCustomRegistry().getFetchHandler(customFetchHandler);
        if (cfh != null) {
            Collection<WebLink> l;
            try {
                l = cfh.fetchLinks(link, doc, params);
                return l;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex);
            }
        } else {
            LOGGER.log(Level.WARNING, "Could not find custom fetch handler ''{0}''. Either it doesn''t exist or it has not been registered.", customFetchHandler);
        }
        return new ArrayList<>();
    }
    
    /**
     * Sends one onLinkFound event per link, in the collection's order; nothing happens without a
     * listener.
     */
    private static void notifyListener(FetchListener fetchListener, Collection<WebLink> links) {
        if (fetchListener != null) {
            for (WebLink link : links) {
                fetchListener.onLinkFound(link);
            }
        }
    }

    /**
     * Applies the directive's order, regex, skip and maximum rules to a ready list of links, with
     * the same counting as collectLinksFromText, and returns a new list; the input list is never
     * reordered.
     */
    private Collection<WebLink> filterLinks(LinkDirective lfd, List<WebLink> links) {
        boolean merge = lfd.getSearchOrder().equals(LinkDirective.SearchOrder.FROM_END);
        // The mode is read only when a regex exists; without one, isIncl and p are never used.
        boolean isIncl = false;
        Pattern p = null;
        int minRet = lfd.getMaxLinks();
        if(lfd.hasRegexFilter()) {
            LOGGER.log(Level.FINE, "compile regex filter {0}", lfd.getRegexFilter());
            isIncl = lfd.getFilterMode().equals(LinkDirective.FilterMode.INCLUSION);
            p = Pattern.compile(lfd.getRegexFilter());
        }
        List<WebLink> newLinks = new ArrayList<>();
        List<WebLink> mll = links = merge? new ArrayList<>(links) : links;
        if (merge) {
            Collections.reverse(mll);
        }
        int skip = lfd.getSkipCount();
        int sc = 0;
        int nr =0;
        for (WebLink link : mll) {
            String s = link.getAddress();
            if (s == null || s.trim().isEmpty()) {
                //empty ones are not counted for skipping
                continue;
            }
            if (minRet > 0 && nr >= minRet) {
                break;
            }
            if (lfd.hasRegexFilter()) {
                if (isIncl) {
                    if (!p.matcher(s).find()) {
                        LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                        continue;
                    }
                } else if (p.matcher(s).find()) {
                    LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                    continue;
                }
            }
            ++sc;
            if (sc >= skip) {
                newLinks.add(link);
                ++nr;
            }
        } 

        return newLinks;
    }
    
    private void printChildTags(Element e) {
        for(Element ce : e.children()) {
            System.out.print(" " + ce.tagName() + ",");
        }
    }
    
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Affects only pools created after the call.
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * JSON counterpart of the HTML path walk: one locator per depth, recursing into each selected
     * node, with the last level's nodes appended to the shared result list.
     */
    private List<JsonElement> selectJsonElements(JsonElement elem, JsonPathStep path, int filtIndex, List<JsonElement> allTargetElems) {
        int tfLen = path.size();
        JsonLocator pLoc = path.getLocator(filtIndex);
        List<JsonElement> thisLevelElems = selectJsonNodes(pLoc, elem);
        if(thisLevelElems == null || thisLevelElems.isEmpty()) {
            int elemIndexNum = pLoc.getIndexInParent();
        }
        if(filtIndex == (tfLen-1)) {
            allTargetElems.addAll(thisLevelElems);
        } else {
            for(JsonElement thisLvElem : thisLevelElems) {
                allTargetElems = selectJsonElements(thisLvElem, path, filtIndex+1, allTargetElems);
            }
        }        
        return allTargetElems;
    }
    
    /**
     * A root locator uses the given node; otherwise JsonUtils.findElements supplies the
     * candidates. With no locator type, the candidates are returned as they are. With a type, only
     * array candidates are opened, and positions are counted from 1 within each array, so for [x,
     * y, z] SINGLE 2 gives y and RANGE 2..3 gives y and z. Candidates that are not arrays add
     * nothing.
     */
    private List<JsonElement> selectJsonNodes(JsonLocator l, JsonElement e) {
        List<JsonElement> targetElems = new ArrayList<>();
        String targetLoc = l.getName();
        List<JsonElement> allChildren = new ArrayList<>();
        if(l.isRootElement()) {
            allChildren.add(e);
        } else {
            boolean findAnyName = l.isSearchDescendants();
            allChildren = JsonUtils.findElements(e, targetLoc, findAnyName, l.getSearchMode());
        }
        if(allChildren.isEmpty()) {
            return targetElems;
        }
        boolean parseAll = false;
        boolean parseSingleElem = false;
        boolean parseSpanElems = false;
        boolean parseAmongElems = false;
        boolean parseWrapped = false;
        
        int spanStartElemCount = -1;
        int spanEndElemCount = -1;
        int targetElemIndex = -1;
        int elemCount = 0;
        Iterator<Integer> nextDescendantIndexIter = null;
        LocatorType elemFindPref = l.getLocatorType();
        if (LocatorType.ALL.equals(elemFindPref)) {
            parseAll = true;
        } else if (LocatorType.SINGLE_ELEMENT.equals(elemFindPref)) {
            parseSingleElem = true;
            targetElemIndex = l.getIndexInParent();
        } else if (LocatorType.RANGE_OF_ELEMENTS.equals(elemFindPref)) {
            parseSpanElems = true;
            spanStartElemCount = l.getRangeStart();
            spanEndElemCount = l.getRangeEnd();
        } else if (LocatorType.DISCRETE_ELEMENTS.equals(elemFindPref)) {
            parseAmongElems = true;
        } else if (null == elemFindPref) {
            parseWrapped = true;
        }
        
        for(JsonElement child : allChildren) {
            ++elemCount;
            if(parseWrapped) {
                targetElems.add(child);
                continue;
            }
            if(child.isJsonArray()) {
                JsonArray array = child.getAsJsonArray();
                int y = 0;                
                if(parseAmongElems) {
                    // The index iterator restarts for each array, so DISCRETE positions apply to
                    // every array on its own.
                    targetElemIndex = -1;
                    nextDescendantIndexIter = l.getIndices().iterator();
                    if(nextDescendantIndexIter.hasNext()) {
                        targetElemIndex = nextDescendantIndexIter.next();
                    }                    
                }
                Iterator<JsonElement> elemIter = array.iterator();
                while(elemIter.hasNext()) {
                    ++y;
                    JsonElement arrElem = elemIter.next();
                    if(parseAll) {
                        targetElems.add(arrElem);
                        continue;
                    }
                    if(parseSingleElem) {
                        if(y != targetElemIndex) {
                            continue;
                        }
                        targetElems.add(arrElem);
                        break;
                    }
                    if(parseSpanElems) {
                        if(y >= spanStartElemCount) {
                            targetElems.add(arrElem);
                        }
                        if(y >= spanEndElemCount) {
                            break;
                        }
                        continue;
                    }
                    if(parseAmongElems) {
                        if(y == targetElemIndex) {
                            targetElems.add(arrElem);
                        }
                        //NOTE: we assume the indexes are listed and set in ascending order
                        if(y < targetElemIndex) {
                            continue;
                        }
                        if(!nextDescendantIndexIter.hasNext()) {
                            break;
                        }
                        targetElemIndex = nextDescendantIndexIter.next();
                        continue;
                    }
                }                
            }
        }
        return targetElems;
    }
    
    private List<WebLink> collectJsonLinks(LinkDirective lfd, List<JsonElement> targetElems) {
        boolean merge = lfd.getSearchOrder().equals(LinkDirective.SearchOrder.FROM_END);
        Pattern p = null;
        if(lfd.hasRegexFilter()) {
            p = Pattern.compile(lfd.getRegexFilter());
        }
        boolean isIncl = lfd.getFilterMode().equals(LinkDirective.FilterMode.INCLUSION);
        int minRet = lfd.getMaxLinks();
        List<WebLink> newLinks = new ArrayList<>();
        List<JsonElement> mll = targetElems;
        if(merge) {
            mll = new ArrayList<>(targetElems);
            Collections.reverse(mll);
        }
        int skip = lfd.getSkipCount();
        int sc = 0;
        int nr =0;
        for (JsonElement e : mll) {
            if (!JsonUtils.isPrimitive(e)) {
                continue;
            }
            String s = e.getAsJsonPrimitive().getAsString();
            s = validateUrl(s);
            if(s == null) {
                continue;
            }
            if (minRet > 0 && nr >= minRet) {
                break;
            }
            if(lfd.hasRegexFilter()) {
                if(isIncl) {
                    if(!p.matcher(s).find()) {
                        LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                        continue;
                    }
                } else if(p.matcher(s).find()) {
                    LOGGER.log(Level.FINE, "skipped: {0} due to regex filter: inclusion:{1}", new Object[]{s, isIncl});
                    continue;
                }
            }
            ++sc;
            if (sc >= skip) {
                newLinks.add(lfd.createLink(s));
                ++nr;
            }
        } 

        return newLinks;
    }
    
    /**
     * Returns the trimmed string when it has an http or https prefix, and null otherwise or for
     * null input.
     */
    private String validateUrl(String s) {
        if(s == null) {
            return null;
        }
        s = s.trim();
        return URL_PREFIX_PATTERN.matcher(s).find()? s : null;
    }
    
    private List<WebLink> toWebLinks(LinkDirective lfd, List<String> idealUrls) {
        List<WebLink> webLinks = new ArrayList<>();
        if(idealUrls != null) {
            for(String url : idealUrls) {
                webLinks.add(lfd.createLink(url));
            }
        }
        return webLinks;
    }
    
    /**
     * The current page's address passed through the directive's rewriter becomes the only link; no
     * content is needed.
     */
    private void addDirectLink(LinkDirective lfd, WebLink l, Set<WebLink> links) {
        links.add(lfd.createLink(lfd.getUrlRewriter().rewrite(l.getAddress())));
    }
    
    /**
     * Unchecked, so it passes through methods that declare no exceptions. It is called at the
     * start of each fetch and extraction step, so an abort takes effect at the next such step.
     */
    private void throwIfAborted(AbortHandle abortHandle) {
        if (abortHandle != null && abortHandle.isAborted()) {
            throw new FetchRuntimeException("Link fetch aborted via abort handle");
        }
    }
    
    /**
     * Passing true counts a new page; false only re-checks the current total. With a limit of 3,
     * counts 1 to 3 pass and 4 throws. Without a counter, or with a limit of 0 or less, nothing
     * happens.
     */
    private void updatePageCounter(boolean incrementCounter) throws LinkFetchException {
        AtomicInteger pageCounter = getPageCounter();
        if (pageCounter != null) {
            int count;
            if (incrementCounter) {
                count = pageCounter.incrementAndGet();
            } else {
                count = pageCounter.get();
            }
            int crawlLimit = getPageCrawlLimit();
            if (crawlLimit > 0 && count > crawlLimit) {
                throw new LinkFetchException("Page crawl limit was exceeded. Max allowed = " + crawlLimit + " pages.");
            }
        }
    }

    public AtomicInteger getPageCounter() {
        return pageCounter;
    }

    /**
     * Lets a caller share one counter object between fetchers, so increments made by any of them
     * count against the same limit.
     */
    public void setPageCounter(AtomicInteger pageCounter) {
        this.pageCounter = pageCounter;
    }
    
    public int getPageCrawlLimit() {
        return pageCrawlLimit;
    }

    public void setPageCrawlLimit(int pageCrawlLimit) {
        this.pageCrawlLimit = pageCrawlLimit;
    }
    
    /**
     * Logs each element at FINE, numbered from 1, showing the absolute href for anchors and the
     * absolute src for images.
     */
    private void logElements(List<Element> logList) {
        int i = 0;
        for(Element e : logList) {
            String tagName = e.tagName().toLowerCase();
            switch (tagName) {
                case "a":
                    LOGGER.log(Level.FINE, "{0}. <a href=\"{1}\">", new Object[]{++i, e.absUrl("href")});
                    break;
                case "img":
                    LOGGER.log(Level.FINE, "{0}. <img src=\"{1}\">", new Object[]{++i, e.absUrl("src")});
                    break;
                default:
                    LOGGER.log(Level.FINE, "{0}. <{1}>", new Object[]{++i, e.tagName()});
                    break;
            }
        }
    }
}
