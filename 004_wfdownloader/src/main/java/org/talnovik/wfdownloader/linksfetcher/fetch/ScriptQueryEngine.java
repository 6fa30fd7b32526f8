package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.AbstractLinkFetcher;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.grammar.GrammarLexer;
import org.talnovik.wfdownloader.linksfetcher.fetch.grammar.GrammarParser;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.LabelDefinition;

/**
 * Fetches the links of a page through its site's script. The script is looked up in the dictionary
 * (custom commands first, then the built-in ones), parsed and built into a FetchConfig. The rule
 * whose label url regex matches the page address runs with a DirectiveLinkFetcher; without such a
 * label the rules that carry no url regex are tried in script order. While recursive (the default)
 * the next candidate rule is tried when one gives no links.
 */
public class ScriptQueryEngine extends AbstractLinkFetcher {

    private static final Logger LOGGER = Logger.getLogger(ScriptQueryEngine.class.getName());

    private static LinkTransformer defaultDictionary;

    private final LinkTransformer dictionary;

    private LinkFetchListener listener;
    private Map<String, String> fetchParams;
    private boolean nested;
    private boolean recursive = true;
    private AtomicInteger crawlCounter;
    private int pageLimit = -1;

    /**
     * Uses the built-in commands of a shared SiteCommandMap.
     */
    public ScriptQueryEngine() {
        this(getDefaultDictionary());
    }

    public ScriptQueryEngine(LinkTransformer dictionary) {
        this.dictionary = dictionary;
    }

    private static synchronized LinkTransformer getDefaultDictionary() {
        if (defaultDictionary == null) {
            defaultDictionary = new SiteCommandMap();
        }
        return defaultDictionary;
    }

    /**
     * Whether the built-in commands hold a script for the site of url.
     */
    public static boolean isSupportedSite(String url) {
        return getDefaultDictionary().transform(url) != null;
    }

    public boolean isSupported(String url) {
        return dictionary.transform(url) != null;
    }

    public LinkTransformer getDictionary() {
        return dictionary;
    }

    /**
     * The runtime params of the site's script (its @directive id and @params), or null when the
     * site has no script, the script none or does not build.
     */
    public SiteParams findConfig(String url) {
        String script = dictionary.transform(url);
        if (script == null) {
            return null;
        }
        try {
            FetchConfig config = parse(script);
            if (config.getId() == null || config.getParams().isEmpty()) {
                return null;
            }
            return new SiteParams(config);
        } catch (LinkFetchException ex) {
            LOGGER.log(Level.WARNING, "Script of " + url + " does not build", ex);
            return null;
        }
    }

    @Override
    public Collection<WebLink> fetch(String url, AbortHandle abortHandle) throws LinkFetchException {
        return run(url, null, abortHandle);
    }

    /**
     * Fetches the links of url with the given script instead of the site's own.
     */
    public Collection<WebLink> query(String url, String script) throws LinkFetchException {
        return run(url, script, new AbortHandle());
    }

    /**
     * Like fetch, but a failure, already told to the listener, gives no links.
     */
    public Collection<WebLink> fetchLinks(String url, AbortHandle abortHandle) {
        return fetchLinks(url, null, abortHandle);
    }

    /**
     * Like query with an abort handle; a failure, already told to the listener, gives no links.
     */
    public Collection<WebLink> fetchLinks(String url, String script, AbortHandle abortHandle) {
        try {
            return run(url, script, abortHandle);
        } catch (LinkFetchException ex) {
            LOGGER.log(Level.WARNING, "Link fetch failed for " + url, ex);
            return new LinkedHashSet<>();
        }
    }

    private Collection<WebLink> run(String url, String script, AbortHandle abortHandle) throws LinkFetchException {
        List<LinkSpec> candidates;
        try {
            checkAborted(abortHandle);
            if (script == null) {
                script = dictionary.transform(url);
                if (script == null) {
                    throw new LinkFetchException("No site script for " + url);
                }
            }
            candidates = selectSpecs(parse(script), url);
        } catch (LinkFetchException | RuntimeException ex) {
            // an abort, or a label url regex that does not compile
            LinkFetchException lfe = ex instanceof LinkFetchException ? (LinkFetchException) ex : new LinkFetchException(ex);
            // DirectiveLinkFetcher tells the listener about the pages it loads; this failure
            // comes before any.
            if (!nested && listener != null) {
                listener.onPageStart(url);
                listener.onFailure(url, false, lfe);
            }
            throw lfe;
        }

        DirectiveLinkFetcher fetcher = new DirectiveLinkFetcher();
        fetcher.setDictionary(dictionary);
        fetcher.setFetchParams(fetchParams);
        fetcher.setCrawlCounter(crawlCounter);
        fetcher.setPageLimit(pageLimit);

        LinkFetchException lastEx = null;
        for (LinkSpec spec : candidates) {
            try {
                Collection<WebLink> links = fetcher.fetchLinks(abortHandle, url, spec, !nested, listener);
                if (!links.isEmpty() || !recursive) {
                    return links;
                }
            } catch (LinkFetchException ex) {
                if (!recursive || (abortHandle != null && abortHandle.isAborted())) {
                    throw ex;
                }
                lastEx = ex;
            }
        }
        if (lastEx != null) {
            throw lastEx;
        }
        return new LinkedHashSet<>();
    }

    /**
     * The rules whose label url regex finds a match in url; else the rules without a url regex;
     * else the first rule.
     */
    private static List<LinkSpec> selectSpecs(FetchConfig config, String url) {
        List<LinkSpec> matching = new ArrayList<>();
        List<LinkSpec> unconditional = new ArrayList<>();
        for (LinkSpec spec : config.getSpecs()) {
            LabelDefinition label = spec.getLabelDefinition();
            if (label == null || label.getParam() == null) {
                unconditional.add(spec);
            } else if (Pattern.compile(label.getParam()).matcher(url).find()) {
                matching.add(spec);
            }
        }
        if (!matching.isEmpty()) {
            return matching;
        }
        if (!unconditional.isEmpty()) {
            return unconditional;
        }
        return config.getSpecs().subList(0, 1);
    }

    /**
     * Parses and builds a script. A syntax error or a problem the builder flags fails it.
     */
    static FetchConfig parse(String script) throws LinkFetchException {
        try {
            GrammarLexer lexer = new GrammarLexer(CharStreams.fromString(script));
            GrammarParser parser = new GrammarParser(new CommonTokenStream(lexer));
            BaseErrorListener errorListener = new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                        int charPositionInLine, String msg, RecognitionException e) {
                    throw new ConfigException("Script error at " + line + ":" + charPositionInLine + ": " + msg);
                }
            };
            lexer.removeErrorListeners();
            lexer.addErrorListener(errorListener);
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);
            GrammarParser.FetchDirectiveContext tree = parser.fetchDirective();
            LinkFetchBuilder builder = new LinkFetchBuilder(script, parser);
            ParseTreeWalker.DEFAULT.walk(builder, tree);
            if (builder.hasErrors()) {
                throw new LinkFetchException("The script has errors (see the log): " + script);
            }
            return builder.getConfig();
        } catch (ConfigException ex) {
            throw new LinkFetchException(ex.getMessage() + " in script: " + script, ex);
        }
    }

    public void setListener(LinkFetchListener listener) {
        this.listener = listener;
    }

    public void setFetchParams(Map<String, String> fetchParams) {
        this.fetchParams = fetchParams;
    }

    /**
     * A nested engine runs for a link found by another fetch: it does not tell the listener when
     * pages start and end.
     */
    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setCrawlCounter(AtomicInteger crawlCounter) {
        this.crawlCounter = crawlCounter;
    }

    /**
     * The most pages loaded for one fetch, nested fetches included; -1 for no limit.
     */
    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }
}
