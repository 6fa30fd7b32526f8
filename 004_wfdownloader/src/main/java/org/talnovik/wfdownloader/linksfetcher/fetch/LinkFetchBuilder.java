/*
 * Builds a FetchConfig from a parsed link-fetch grammar by acting as an ANTLR tree listener: enter
 * and exit callbacks fill in a chain of LinkSpec directives, runtime params, connection
 * properties, HTML element selectors and JSON collections. The callbacks share cursor fields (the
 * current directive, element selector, fetch selector, parked plain selector, JSON node and
 * connection id) and the flags inNextPage, inWithin and inTemporaryFetch. For that reason the tree
 * has to be walked in document order, with each exit following its own enter. Directives that
 * fetch via a label id are queued during the walk and resolved in exitFetchDirective, which also
 * checks connection ids and expands inner directives into top-level specs. Bad input either throws
 * ConfigException, which ends the walk, or is logged and recorded for hasErrors.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.talnovik.wfdownloader.linksfetcher.fetch.grammar.BaseGrammarListener;
import org.talnovik.wfdownloader.linksfetcher.fetch.grammar.GrammarParser;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.AttributeNode;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.BasicValueSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.DelayCondition;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.ElementIndexMode;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FileNameFormat;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FormElementSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.FormSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.HttpRequest;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.LabelDefinition;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.LinkSource;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.RequestConfig;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.RuntimeParam;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.SelectorTrace;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TagNode;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TagNodeList;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.TypedKey;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.UrlToken;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.ValueSpec;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.VariableEntry;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.WebApiParam;

/**
 * The cursor and queue fields are never reset, so one instance serves one grammar text and one
 * walk; getConfig and hasErrors are meant to be read after the walk has finished.
 */
public class LinkFetchBuilder extends BaseGrammarListener {

    private static final Logger LOGGER = Logger.getLogger(LinkFetchBuilder.class.getName());

    private GrammarParser parser;
    private FetchConfig config;
    /**
     * Kept so that warnings can append the whole grammar, which lets a reader find the offending
     * clause in the logs.
     */
    private String grammarText;

    /**
     * Directive that most callbacks write into. enterDirective moves it inward, exitDirective
     * moves it back out, and the alternative rules replace it with a new spec or child.
     */
    private LinkSpec currentDirective;
    /**
     * Element selector being built between enterElementSelector and exitElementSelector;
     * exitAttribute writes attributes into it, so attributes must appear inside an element
     * selector.
     */
    private AttributeNode currentSelector;
    /**
     * Trace built between enterFetchSelector and exitFetchSelector. exitElementSelector appends
     * nodes to it and reads its absolute flag.
     */
    private SelectorTrace currentFetchSelector;
    /**
     * Plain selector parked by exitFetchSelector until the next html value (custom name, custom
     * subfolder, form param or web api param) takes it and sets this back to null.
     */
    private SelectorTrace pendingFetchSelector;

    /**
     * JSON node currently being filled; enterJsonSelector writes index settings into it, so a node
     * must be open when that rule is entered.
     */
    private TagNode currentJsonSelector;
    /**
     * Collection being built between enterCollection and exitCollection. Its absolute flag, set
     * per item, controls descendant search for the fields that follow.
     */
    private TagNodeList currentJsonCollection;
    /**
     * Key into the config's connection properties, which getCurrentConnection uses. It stays 0
     * until the first connection property rule, so connection options are expected to follow that
     * rule.
     */
    private int currentConnectionId;
    /**
     * True between enterLinkFetch and exitLinkFetch. Properties and fetch selectors then go to the
     * next-page source instead of the directive.
     */
    private boolean inNextPage;
    /**
     * True inside a within clause, where enterConnectionId sets the page connection id instead of
     * the link connection id.
     */
    private boolean inWithin;

    /**
     * Queue of directives that fetch via a label id, held until exitFetchDirective can resolve
     * them. enterDirective chooses each entry's position, and that order decides which copies are
     * taken first.
     */
    private List<LabelledDirective> pendingLabels;
    /**
     * Stays null until an expand option is seen; it then collects root directives whose inner
     * chains are copied to the top level at the end.
     */
    private List<LinkSpec> expandableDirectives;
    /**
     * Every label id seen so far, including -1 for labels without an id, so a repeat can be
     * flagged.
     */
    private Set<Integer> usedLabelIds;
    /**
     * Ids declared by connection property rules; a second declaration of the same id is flagged.
     */
    private Set<Integer> declaredConnectionIds;
    /**
     * Ids used by connection id rules. Any of them missing from the declared set is reported in
     * exitFetchDirective.
     */
    private Set<Integer> referencedConnectionIds;

    /**
     * Set by the checks that log instead of throwing. Some warnings, such as regex positions, tag
     * indices and reverse label calls, only log and leave this false.
     */
    private boolean hasErrors;
    /**
     * True between enterPlainSelector and exitPlainSelector. A fetch selector finished inside it
     * is parked for an html value instead of becoming a link rule.
     */
    private boolean inTemporaryFetch;

    /**
     * The first top-level directive is created here, so rules that come before any directive rule,
     * such as labels, headers or fetch clauses, still have a target.
     */
    public LinkFetchBuilder(String grammarText, GrammarParser parser) {
        this.parser = parser;
        config = new FetchConfig();
        this.grammarText = grammarText;
        config.setGrammarText(grammarText);
        currentDirective = new LinkSpec();
        currentDirective.setConfig( config );
        config.getSpecs().add( currentDirective );
        pendingLabels = new ArrayList<>();
        usedLabelIds = new HashSet<>();
        declaredConnectionIds = new HashSet<>();
        referencedConnectionIds = new HashSet<>();
    }

    /**
     * Returns the live config the callbacks are filling, not a copy; it is complete only after the
     * walk.
     */
    public FetchConfig getConfig() {
        return config;
    }

    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        super.enterEveryRule(ctx);
    }

    /**
     * The id token must be enclosed: unquote strips its first and last characters, and a value
     * that is blank after stripping throws ConfigException.
     */
    @Override
    public void enterId(GrammarParser.IdContext ctx) {
        String id = unquote( ctx.getIdValue().getText() );
        if (id == null || id.trim().isEmpty()) {
            throw new ConfigException("The @id attribute cannot be empty");
        }
        config.setId( id );
    }

    @Override
    public void enterUrls(GrammarParser.UrlsContext ctx) {
        List<GrammarParser.UrlValueContext> values = ctx.getUrlValues();
        List<String> urls = new ArrayList<>();
        String urlValue = null;
        if (values != null && !values.isEmpty()) {
            for (GrammarParser.UrlValueContext uc : values) {
                String value = uc.getText().trim();
                if ( isQuoted( value ) ) {
                    value = unquote( value );
                }
                if (!value.endsWith( "/" )) {
                    value = value + "/";
                }
                urls.add( value );
            }
        }
        getConfig().setUrls( urls );
    }

    /**
     * Adds a runtime param whose values are each unquoted; a param with no values is still added.
     * checkRuntimeOption later looks names up in this list, so params must be declared before any
     * headers that use them.
     */
    @Override
    public void enterParam(GrammarParser.ParamContext ctx) {
        RuntimeParam param = new RuntimeParam();
        param.setName( ctx.getParamName().getText() );
        GrammarParser.ParamValuesContext optionCtx = ctx.getParamValuesCtx();
        if (optionCtx != null) {
            List<GrammarParser.ParamValueContext> paramValues = optionCtx.getParamValueList();
            if (paramValues != null && !paramValues.isEmpty()) {
                for (GrammarParser.ParamValueContext pvc : paramValues) {
                    param.addValue( unquote( pvc.getText() ) );
                }
            }
        }
        getConfig().getParams().add( param );
    }

    @Override
    public void enterWithin(GrammarParser.WithinContext ctx) {
        inWithin = true;
    }

    @Override
    public void exitWithin(GrammarParser.WithinContext ctx) {
        inWithin = false;
    }

    /**
     * A label without an id gets -1, and -1 is also recorded, so two id-less labels count as a
     * duplicate. A duplicate only logs and sets hasErrors; the label is still stored on the
     * current directive, replacing any earlier one.
     */
    @Override
    public void enterLabel(GrammarParser.LabelContext ctx) {
        GrammarParser.LabelIdContext idCtx = ctx.getLabelIdCtx();
        int labelId = idCtx == null ? -1 :
                Integer.parseInt( idCtx.getNumberToken().getText() );

        String name = ctx.getLabelNameCtx().getNameToken().getText();
        // Names of two or more characters are assumed enclosed and stripped; a one-character name
        // is kept as written.
        if (name.length() >= 2)
            name = unquote( name );

        // Check if label id has already been used. If so, this is an error
        if (usedLabelIds.contains( labelId )) {
            LOGGER.log( Level.WARNING, "You are about to assign a label that is already being used. " +
                    "duplicate label-id: {0}. See grammar below:\n{1}", new Object[]{labelId, grammarText} );
            hasErrors = true;
        }

        String param = null;
        if (ctx.getLabelParamCtx() != null) {
            param = unquote( ctx.getLabelParamCtx().getValueToken().getText() );
        }
        getCurrentDirective().setLabelDefinition( new LabelDefinition( labelId, name, param ) );
        usedLabelIds.add( labelId );
    }

    /**
     * Each header key must be a declared runtime param and, if that param lists values, the value
     * must be one of them, or checkRuntimeOption throws. A repeated key keeps its last value. The
     * map replaces the directive's required params only when an entry list exists.
     */
    @Override
    public void enterHeaders(GrammarParser.HeadersContext ctx) {
        List<GrammarParser.HeaderEntryContext> entries = ctx.getHeaderEntries();
        if (entries != null) {
            Map<String, String> headers = new HashMap<>();
            for (GrammarParser.HeaderEntryContext hc : entries) {
                String key = hc.getKeyToken().getText();
                String value = unquote( hc.getValueToken().getText() );
                checkRuntimeOption( key, value );
                headers.put( key, value );
            }
            getCurrentDirective().setRequiredParams( headers );
        }
    }

    @Override
    public void enterOutputName(GrammarParser.OutputNameContext ctx) {
        String targetName = unquote( ctx.getValueToken().getText() );
        getCurrentDirective().setHandlerName( targetName );
    }

    /**
     * Inside a link-fetch the property becomes a handler param of the next-page source; elsewhere it is a
     * directive param.
     */
    @Override
    public void enterProperty(GrammarParser.PropertyContext ctx) {
        String key = unquote( ctx.getKeyToken().getText() );
        String value = unquote( ctx.getValueToken().getText() );
        // Both maps are written with put, so a repeated key keeps the last value seen.
        if (inNextPage) {
            getCurrentDirective().getNextPageSource().getParams().put( key, value );
        } else {
            getCurrentDirective().getParams().put(key, value);
        }
    }

    @Override
    public void enterJsonOutput(GrammarParser.JsonOutputContext ctx) {
        // enterDefaultOutput later resets this to null, so the last of the two output rules
        // entered wins.
        getCurrentDirective().setContentFormat( LinkSpec.ContentFormat.JSON );
    }

    /**
     * Sets a fresh url rewriter, which enterFileSuffix and enterUrlPart then fill. Those two need
     * this rule to have been entered first.
     */
    @Override
    public void enterDefaultOutput(GrammarParser.DefaultOutputContext ctx) {
        LinkSpec directive = getCurrentDirective();
        // Clearing the format undoes a JSON output set earlier on the same directive.
        directive.setContentFormat( null );
        directive.setUrlRewriter( new FileNameFormat() );
    }

    @Override
    public void enterFileSuffix(GrammarParser.FileSuffixContext ctx) {
        // Needs the url rewriter created by enterDefaultOutput; without it getUrlRewriter has
        // nothing to set the pattern on.
        getCurrentDirective().getUrlRewriter().setPattern( unquote( ctx.getValueToken().getText() ) );
    }

    /**
     * Each url part adds one token to the rewriter, in grammar order, so the token list rebuilds
     * the url piece by piece. Placeholder parts use their type name as both value and type.
     * Literal pieces (the scheme separator, a slash or a quoted string) are STRING tokens carrying
     * their text. If no part token matches, an empty token is still appended.
     */
    @Override
    public void enterUrlPart(GrammarParser.UrlPartContext ctx) {
        UrlToken token = new UrlToken();
        if (ctx.getUrlSchemeToken() != null) {
            token.setValue( "URL_SCHEME" );
            token.setType( "URL_SCHEME" );
        } else if (ctx.getSchemeToken() != null) {
            token.setValue( "://" );
            token.setType( "STRING" );
        } else if (ctx.getSlashToken() != null) {
            token.setValue( "/" );
            token.setType( "STRING" );
        } else if (ctx.getHostToken() != null) {
            token.setValue( "HOST" );
            token.setType( "HOST" );
        } else if (ctx.getPortToken() != null) {
            token.setValue( "PORT" );
            token.setType( "PORT" );
        } else if (ctx.getPathToken() != null) {
            token.setValue( "PATH" );
            token.setType( "PATH" );
        } else if (ctx.getQueryToken() != null) {
            token.setValue( "QUERY_STRING" );
            token.setType( "QUERY_STRING" );
        } else if (ctx.getStringToken() != null) {
            token.setValue( unquote( ctx.getStringToken().getText() ) );
            token.setType( "STRING" );
        } else if (ctx.getRegexGroupToken() != null) {
            // Drops only the first character of the token text; a token of four characters keeps
            // its last three.
            token.setValue( ctx.getRegexGroupToken().getText().substring( 1 ) ); // excluding the leading marker character
            token.setType( "REGEX_GROUP" );
        }
        getCurrentDirective().getUrlRewriter().getUrlTokens().add( token );
    }

    /**
     * An all token replaces every key with a single all key. An attribute selector replaces them
     * with one tag-and-value key, and an attribute token replaces them with one .attribute key.
     * Otherwise each distinct name is appended in first-seen order; keys already in the list from
     * earlier clauses are kept and not checked for repeats.
     */
    @Override
    public void enterFetchClause(GrammarParser.FetchClauseContext ctx) {
        LinkSpec directive = getCurrentDirective();
        List<TypedKey> nodes = directive.getAttributeRules();
        if (ctx.getAllToken() != null) {
            selectAll( nodes );
        } else if (ctx.getAttributeSelector() != null) {
            GrammarParser.AttributeSelectorContext ac = ctx.getAttributeSelector();
            replaceWithTagAndValue( nodes, ac.getAttrNameToken().getText(),
                    ac.getAttrValueCtx() == null ? null : ac.getAttrValueCtx().getValueToken().getText() );
        } else if (ctx.getAttrToken() != null) {
            replaceWithAttribute( nodes, ctx.getAttrToken().getText() );
        } else {
            List<TerminalNode> targets = ctx.getNameTokens();
            List<String> targetsAdded = new ArrayList<>();
            for (TerminalNode tn : targets) {
                String value = tn.getText();
                if (!targetsAdded.contains( value )) {
                    nodes.add( parseFetchPart( value ) );
                    targetsAdded.add( value );
                }
            }
            targetsAdded.clear();
        }
    }

    /**
     * Splits at the first underscore: "a_href" gives type a and value href, and "img_data_src"
     * gives type img and value data_src. The type keeps its case; lowering it only serves the
     * warning check. A name without an underscore makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    private TypedKey parseFetchPart(String k) {
        int p = k.indexOf( '_' );
        String type = k.substring( 0, p );
        String value = k.substring( p+1, k.length() );
        String type2 = type.toLowerCase();
        if (type2.equals("attribute")) {
            LOGGER.log( Level.WARNING, "Warning! While parsing grammar I found ''{0}'' in the fetch clause " +
                                    "whereas it is most likely you meant ''.{1}'' as one " +
                                    "may forget the initial dot and that alters its interpretation. " +
                                    "If this is not a mistake, you can ignore this warning. See Grammar below:\n{2}",
                            new Object[]{k, k, grammarText} );
        }
        return new TypedKey( type, value );
    }

    /**
     * Sets the direction and the link limit together, so a later fromStart, firstOnly or skip rule
     * overwrites both.
     */
    @Override
    public void enterFromEnd(GrammarParser.FromEndContext ctx) {
        getCurrentDirective().setFetchDirection( LinkSpec.FetchDirection.FROM_END);
        int max = Integer.parseInt( ctx.getNumberToken().getText());
        getCurrentDirective().setMaxNumLinks( max );
    }

    @Override
    public void enterFromStart(GrammarParser.FromStartContext ctx) {
        getCurrentDirective().setFetchDirection( LinkSpec.FetchDirection.FROM_START);
        int max = Integer.parseInt( ctx.getNumberToken().getText());
        getCurrentDirective().setMaxNumLinks( max );
    }

    /**
     * The first number becomes the offset and the second the maximum, with no swap and no change
     * to the fetch direction.
     */
    @Override
    public void enterRange(GrammarParser.RangeContext ctx) {
        int offset = Integer.parseInt( ctx.getNumber( 0 ).getText());
        int max = Integer.parseInt( ctx.getNumber( 1 ).getText());
        getCurrentDirective().setOffsetIndex( offset );
        getCurrentDirective().setMaxNumLinks( max );
    }

    /**
     * Stores -1 as the link limit, the same value enterSkip stores.
     */
    @Override
    public void enterFirstOnly(GrammarParser.FirstOnlyContext ctx) {
        getCurrentDirective().setFetchDirection( LinkSpec.FetchDirection.FROM_START);
        getCurrentDirective().setMaxNumLinks( -1 );
    }

    /**
     * The skip count is stored as the maximum indirect links, while the link limit is set to -1
     * and the direction to from-start.
     */
    @Override
    public void enterSkip(GrammarParser.SkipContext ctx) {
        int skip = Integer.parseInt( ctx.getNumberToken().getText());
        getCurrentDirective().setFetchDirection( LinkSpec.FetchDirection.FROM_START);
        getCurrentDirective().setMaxNumLinks( -1 );
        getCurrentDirective().setMaxIndirectLinks( skip );
    }


    @Override
    public void enterDirect(GrammarParser.DirectContext ctx) {
        // Resolve mode is overwritten by whichever of direct, indirect, programmatic, goto form or
        // http request is entered last for the directive.
        getCurrentDirective().setResolveMode( LinkSpec.ResolveMode.DIRECT );
    }

    @Override
    public void enterIndirect(GrammarParser.IndirectContext ctx) {
        getCurrentDirective().setResolveMode( LinkSpec.ResolveMode.INDIRECT );
    }

    /**
     * A plain directive becomes the inner directive of the current one, and the cursor moves into
     * it. A via-label directive leaves the cursor where it is and queues the current directive
     * together with the label id it fetches through.
     */
    @Override
    public void enterDirective(GrammarParser.DirectiveContext ctx) {
        if (ctx.getViaLabelCtx() == null) {
            LinkSpec newDirective = new LinkSpec();
            newDirective.setConfig( config );
            getCurrentDirective().setInner( newDirective );
            currentDirective = newDirective;
        } else {
            // Directives fetching via a label id are queued here and get linked to the
            // labelled directive in exitFetchDirective()
            int labelId = Integer.parseInt( ctx.getViaLabelCtx().getNumberToken().getText() );
            LabelledDirective labelledDirective = new LabelledDirective( labelId, getCurrentDirective() );
            LabelDefinition label = getCurrentDirective().getLabelDefinition();
            // Only a positive own label id is used for ordering; a directive without one, or with
            // id 0 or -1, is put at the front of the queue.
            if (label != null && label.getId() > 0 ) {
                int triggerId = label.getId();
                // check where to place this in queue. This will be before the earliest labelled directive that uses
                // the same trigger label-id
                int lastUsingLabel = -1;
                // The loop stops at the first entry fetching through this directive's label. That
                // entry's directive is also checked for fetching back through the label requested
                // here, which is logged as a reverse call without setting hasErrors.
                for( int i = 0; i < pendingLabels.size(); i++ ) {
                    LabelledDirective ld =  pendingLabels.get(i);
                    if (ld.labelId == triggerId) {
                        lastUsingLabel = i;
                        LabelDefinition ldef = ld.directive.getLabelDefinition();
                        if (ldef != null && ldef.getId() == labelId) {
                            // we have a reverse call!
                            LOGGER.log( Level.SEVERE, "Incorrect indirect via-labelid calls in link-fetch grammar. " +
                                            "Parent link-fetch directive with labelid {0} calls child link-fetch " +
                                            "directive of labelid {1} indirectly while " +
                                            "this child also calls its parent (i.e. reverse call) which is not " +
                                            "allowed and can lead to undesired results. See grammar below:\n" +
                                            "{2}",
                                    new Object[]{ldef.getId(), label.getId(), grammarText} );
                        }
                        break;
                    }
                }

                // Inserting before the entries that fetch through this directive's label means
                // this directive receives its own inner copy first. The others then copy a
                // completed directive. For example, with a queue of [(7, D1)] and D2 labelled 7
                // fetching via 3, D2 goes to index 0.
                if (lastUsingLabel != -1) {
                    pendingLabels.add( lastUsingLabel, labelledDirective );
                } else {
                    pendingLabels.add( 0, labelledDirective );
                }
            } else {  // the current directive has no label id of its own
                pendingLabels.add( 0, labelledDirective );
            }
        }
    }


    @Override
    public void exitDirective(GrammarParser.DirectiveContext ctx) {
        // A directive queued for a via-label fetch never moved the cursor inward in
        // enterDirective, so the cursor stays put. Otherwise it climbs one level, or two when
        // isNested reports true.
        if (!LabelledDirective.containsDirective( pendingLabels, currentDirective )) {
            if (currentDirective.isNested()) {
                // jump two places up
                setCurrentDirective( currentDirective.getOuter().getOuter() );
            } else {
                // jump one place up
                setCurrentDirective( currentDirective.getOuter() );
            }
        }
    }

    @Override
    public void enterProgrammatic(GrammarParser.ProgrammaticContext ctx) {
        // Like the other resolve-mode rules, this overwrites any mode set earlier on the
        // directive.
        getCurrentDirective().setResolveMode( LinkSpec.ResolveMode.INDIRECT_PROGRAMMATICALLY );
    }

    @Override
    public void enterClause(GrammarParser.ClauseContext ctx) {
        super.enterClause( ctx );
    }

    /**
     * Replaces any earlier form on the directive. With a quoted target, the quoted string becomes
     * the post-data encoding and the bare token the request method. Otherwise the whole target
     * text is the method and the encoding stays null.
     */
    @Override
    public void enterGotoForm(GrammarParser.GotoFormContext ctx) {
        LinkSpec directive = getCurrentDirective();
        directive.setResolveMode( LinkSpec.ResolveMode.INDIRECT );
        FormSpec form = new FormSpec();
        if (ctx.getFormNameCtx() != null) {
            form.setAction( unquote( ctx.getFormNameCtx().getValueToken().getText() ) );
        }
        if (ctx.getFormSubmitCtx() != null) {
            GrammarParser.TargetValueContext tvc = ctx.getFormSubmitCtx().getTargetValue();
            String target = null;
            String submit = null;
            if (tvc.getQuotedTarget() != null) {
                submit = unquote( tvc.getQuotedTarget().getStringToken().getText() );
                target = tvc.getBareToken().getText();
            } else {
                target = tvc.getText();
            }
            form.setRequestMethod( target );
            form.setPostDataEncoding( submit );
        }
        directive.setForm( form );
        // see if we have the word form
        boolean found = false;
        // Only link rules already added when this rule is entered are checked. A css selector
        // counts if it contains "form" anywhere, case-insensitively, so "#myform" passes; a node
        // trace counts if its last node is named form. A failed check logs and sets hasErrors, but
        // the form is kept.
        List<SelectorTrace> linkRules = directive.getLinkRules();
        if (linkRules != null && !linkRules.isEmpty()) {
            for (SelectorTrace cf : linkRules) {
                if (cf == null) continue;
                String cssSelector = cf.getCssSelector();
                if (cssSelector != null) {
                    if (cssSelector.trim().toLowerCase().contains("form")) {
                        found = true; break;
                    }
                } else {
                    if (!cf.isEmpty()) {
                        String sNode = cf.getNode( cf.size()-1 ).getName();
                        if (sNode != null && sNode.toLowerCase().equals( "form" )) {
                            found = true; break;
                        }
                    }
                }
            }
        }
        if (!found) {
            LOGGER.log( Level.SEVERE, "To submit a form, the goto [.....] expression should point to a form " +
                    "e.g.  goto [abs ... -> 1:<form>] but this is not the case. If left as is, no form will be located. See grammar below:\n{0}", grammarText );

            hasErrors = true;
        }
    }


    /**
     * Strips the first and last characters, then unescapes the enclosing character. For example
     * "a\"b" in double quotes becomes a"b, and {x} becomes x. It throws ConfigException when the
     * ends differ, unless the first is '{' or the last is '}'. Other matching delimiters are still
     * stripped, with a warning. Strings shorter than two characters make charAt or substring throw
     * StringIndexOutOfBoundsException.
     */
    private String unquote(String s) {
        char c0 = s.charAt( 0 );
        char cL = s.charAt( s.length()-1 );
        if (c0 != cL && c0 != '{' && cL != '}')
            throw new ConfigException( "To remove enclosing characters from an enclosed string, " +
                    "the start character should be the same as the end character. " +
                    "If they are not thesame, it usually indicates an error in the string format. " +
                    "In this case start char = " + c0 +
                    " while end char = " + cL + " for " + s );
        s = s.substring( 1, s.length() - 1 );
        if (c0 == '"')
            s = s.replaceAll( "\\\\\"", "\"" );
        else
            if (c0 == '\'')
             s = s.replaceAll( "\\\\'", "'" );
            else
                if (c0 == '#')
                 s = s.replaceAll( "\\\\#", "#" );
                else
                    if (c0 == '~')
                      s = s.replaceAll( "\\\\~", "~" );
                    else
                        if (c0 == '{')
                            ; // braces are removed without a warning
                         else
                          LOGGER.log( Level.WARNING, "Unexpected enclosing char:{0} dectected for: {1}. " +
                              "You can ignore this message. It is only intended for the grammar creator",
                                new Object[]{c0, s} );
        return s;
    }


    /**
     * True only for single- or double-quoted text. A lone quote character also passes, since it
     * both starts and ends with the quote.
     */
    private boolean isQuoted(String s) {
        if (s == null || s.isEmpty()) return false;
        if (s.startsWith( "\"" ) && s.endsWith( "\"" )) return true;
        if (s.startsWith( "'" ) && s.endsWith( "'" )) return true;
        else return false;
    }

    /**
     * For example ${user.cookie} becomes user.cookie. Null or any text not wrapped in ${ and }
     * throws ConfigException.
     */
    private String unwrapRuntimeVariable(String s) {
        if (s == null || !s.startsWith("${") || !s.endsWith("}"))
            throw new ConfigException("Runtime variable expression must be of the form ${...} e.g. ${user.cookie}");
        s = s.substring(2, s.length()-1);
        return s;
    }

    /**
     * Builds the file-name ValueSpec from whichever value kind is present: page title, constant
     * string, regex, js variable or html reference, checked in that order. The custom extension is
     * set only when the extension option is a string, and it is unquoted.
     */
    @Override
    public void enterCustomName(GrammarParser.CustomNameContext ctx) {
        final String JS_VAR_PREFIX = "$jsvar:";
        final String HTML_VAL_PREFIX = "$htmlval:";
        GrammarParser.ExtClauseContext exc = ctx.getExtClauseCtx();
        GrammarParser.ExtOptionContext eopt = exc == null ? null : ctx.getExtClauseCtx().getExtOptionCtx();
        GrammarParser.CustomValueContext v = ctx.getValueSpecCtx();
        String customExt = eopt == null || eopt.getStringToken() == null ? null : unquote( eopt.getText() );
        ValueSpec spec;
        if (v.getPageTitleToken() != null) {
            spec = ValueSpec.ofPageTitle( customExt );
        } else if (v.getStringToken() != null) {
            spec = ValueSpec.ofConstant( unquote( v.getStringToken().getText() ), customExt );
        } else  if (v.getRegexExprCtx() != null) {
            GrammarParser.RegexExprContext c = v.getRegexExprCtx();
            String expr = c.getText();
            // A regex position below 1 is only logged; the expression is still stored as written.
            int n = Integer.parseInt( c.getNumberToken().getText() );
            if (n < 1) {
                LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                        "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", expr );

            }
            spec =  ValueSpec.ofRegex( expr, customExt );
        } else if (v.getJsVarToken() != null) {
            String jsvar = v.getJsVarToken().getText();
            // Skips the prefix plus one more character and drops the final character, so a
            // 13-character token keeps indexes 8 to 11.
            spec = ValueSpec.ofJsVar( jsvar.substring( JS_VAR_PREFIX.length() + 1, jsvar.length() - 1 ), customExt );
        } else if (v.getCustomRefCtx() != null) {
            TerminalNode id = v.getCustomRefCtx().getIdToken();
            TerminalNode quoted = v.getCustomRefCtx().getQuotedToken();
            GrammarParser.RegexExprContext regexExprContext = v.getCustomRefCtx().getRegexExprCtx();
            String mode;
            // The mode is taken as raw token text, so a quoted reference keeps its quotes here.
            if (id != null) {
                mode = id.getText();
            } else if (quoted != null) {
                mode = quoted.getText();
            } else if (regexExprContext != null) {
                mode = regexExprContext.getText();
                int n = Integer.parseInt( regexExprContext.getNumberToken().getText() );
                if (n < 1) {
                    LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                            "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", mode );

                }
            } else {
                String label = v.getCustomRefCtx().getText();
                throw new ConfigException("Unsupported custom name parameter value: " + label );
            }

            // The html value takes the parked plain selector, which may be null if none was
            // parked, and clears it so the next html value cannot reuse it.
            spec = ValueSpec.ofHtml( mode, customExt, pendingFetchSelector );
            pendingFetchSelector = null;
        } else {
            throw new ConfigException("unexpected custom-name value in custom name expression parsing. Culprit: " + ctx.getText() );
        }
        // An extension token on the clause takes priority over the option's own method.
        if (exc != null && exc.getWorkoutToken() != null) {
            spec.setExtensionHandleMethod( "workoutExtension" );
        } else if (eopt != null) {
            if (eopt.getWorkoutToken() != null) {
                spec.setExtensionHandleMethod( "workoutExtension" );
            } else if (eopt.getFromUrlToken() != null)
                spec.setExtensionHandleMethod( "fromUrl" );
            else if (eopt.getStringToken() != null)
                spec.setExtensionHandleMethod( "customExt" );
            else if (eopt.getContentTypeToken() != null)
                spec.setExtensionHandleMethod( "fromContentType" );
            else if (eopt.getNoneToken() != null)
                spec.setExtensionHandleMethod( "none" );
        }
        getCurrentDirective().setCustomFileName( spec );
    }

    /**
     * Same value handling as enterCustomName, but it builds a BasicValueSpec, which carries no
     * extension or extension handle method.
     */
    @Override
    public void enterCustomSubfolder(GrammarParser.CustomSubfolderContext ctx) {
        final String JS_VAR_PREFIX = "$jsvar:";
        final String HTML_VAL_PREFIX = "$htmlval:";
        GrammarParser.CustomValueContext v = ctx.getValueSpecCtx();
        BasicValueSpec spec;
        if (v.getPageTitleToken() != null) {
            spec = BasicValueSpec.ofPageTitle();
        } else if (v.getStringToken() != null) {
            spec = BasicValueSpec.ofConstant( unquote( v.getStringToken().getText() ) );
        } else  if (v.getRegexExprCtx() != null) {
            GrammarParser.RegexExprContext c = v.getRegexExprCtx();
            String expr = c.getText();
            int n = Integer.parseInt( c.getNumberToken().getText() );
            if (n < 1) {
                LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                        "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}",
                        expr );

            }
            spec =  BasicValueSpec.ofRegex( expr );
        } else if (v.getJsVarToken() != null) {
             String jsvar = v.getJsVarToken().getText();
             spec =  BasicValueSpec.ofJsVar( jsvar.substring( JS_VAR_PREFIX.length() + 1, jsvar.length() - 1 ) );
        } else if (v.getCustomRefCtx() != null) {
            TerminalNode id = v.getCustomRefCtx().getIdToken();
            TerminalNode quoted = v.getCustomRefCtx().getQuotedToken();
            GrammarParser.RegexExprContext regexExprContext = v.getCustomRefCtx().getRegexExprCtx();
            String mode;
            if (id != null) {
                mode = id.getText();
            } else if (quoted != null) {
                 mode = quoted.getText();
            } else if (regexExprContext != null) {
                mode = regexExprContext.getText();
                int n = Integer.parseInt( regexExprContext.getNumberToken().getText() );
                if (n < 1) {
                     LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                                "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", mode );

                }
            } else {
                String label = v.getCustomRefCtx().getText();
                throw new ConfigException("Unsupported custom name parameter value: " + label );
            }
            spec = BasicValueSpec.ofHtml( mode, pendingFetchSelector );
            pendingFetchSelector = null;
        } else {
            throw new ConfigException("unexpected custom-subfolder value in custom name expression parsing. Culprit: " + ctx.getText() );
        }
        getCurrentDirective().setCustomSubfolder( spec );
    }

    /**
     * Appends to the form created by enterGotoForm, which must already be set on the current
     * directive. An input token written as $"name" or $name becomes name, and any other form is
     * kept as written. A custom param has its key unquoted; a string value is unquoted, while a
     * regex value keeps its raw text.
     */
    @Override
    public void enterFormParam(GrammarParser.FormParamContext ctx) {
        FormElementSpec spec;
        if (ctx.getAllToken() != null) {
            spec = FormElementSpec.ofAllFormElements();
        } else if (ctx.getInputToken() != null) {
            String params = ctx.getInputToken().getText();
            if (params.startsWith( "$\"" )) {
                params = params.substring( 2, params.length() -1 );
            } else if (params.startsWith( "$" )) {
                params = params.substring( 1 );
            }
            spec = FormElementSpec.ofFormInput( params );
        } else if (ctx.getCustomParamCtx() != null) {
            String paramKey = unquote( ctx.getCustomParamCtx().getNameToken().getText() );
            String paramValue = ctx.getCustomParamCtx().getValueCtx().getText();
            GrammarParser.FormParamValueContext fpc = ctx.getCustomParamCtx().getValueCtx();
            if (fpc.getStringToken() != null) {
                String value = unquote( paramValue );
                spec = FormElementSpec.ofCustom( paramKey, value );
            } else if (fpc.getRegexExprCtx() != null) {
                String regex = paramValue;
                spec = FormElementSpec.ofRegexInDoc( paramKey, regex );
            } else if (fpc.getCustomRefCtx() != null) {
                String mode;
                TerminalNode ntk = fpc.getCustomRefCtx().getIdToken();
                TerminalNode qs = fpc.getCustomRefCtx().getQuotedToken();
                GrammarParser.RegexExprContext rec = fpc.getCustomRefCtx().getRegexExprCtx();
                if (ntk != null) {
                    mode = ntk.getText();
                } else if (qs != null) {
                    mode = qs.getText();
                } else if (rec != null) {
                    mode = rec.getText();
                    int n = Integer.parseInt( rec.getNumberToken().getText() );
                    if (n < 1) {
                        LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                                        "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}",
                                mode );

                    }
                } else {
                    throw new ConfigException("Unsupported form parameter value: " + ctx.getCustomParamCtx().getValueCtx().getText() );
                }
                spec =  FormElementSpec.ofHtmlValue( paramKey, mode, pendingFetchSelector );
                pendingFetchSelector = null;
            } else {
                throw new ConfigException("Invalid custom parameter expression: " + ctx.getCustomParamCtx().getText() );
            }
        }
        else {
            // getRuleText returns the parent's source text with its original spacing, which makes
            // the message easier to match against the grammar.
            String msg = getRuleText( ctx.getParent() );
            throw new ConfigException("Code should not reach here. This means that the form " +
                    "parameters parsing is messed up. This error should not be ignored! Form params: " + msg );

        }
        getCurrentDirective().getForm().getFormElements().add( spec );
    }

    /**
     * Any web api params that follow are added to this request.
     */
    @Override
    public void enterHttpRequest(GrammarParser.HttpRequestContext ctx) {
        LinkSpec directive = getCurrentDirective();
        // The request replaces any earlier web api request; its url is unquoted, and the method
        // and encoding are read the same way as in enterGotoForm.
        directive.setResolveMode( LinkSpec.ResolveMode.INDIRECT );
        HttpRequest hr = new HttpRequest();
        hr.setUrl( unquote( ctx.getUrlName().getValueToken().getText() ) );
        if (ctx.getMethodOpt() != null) {
            GrammarParser.TargetValueContext tvc = ctx.getMethodOpt().getTargetValue();
            String target = null;
            String submit = null;
            if (tvc.getQuotedTarget() != null) {
                submit = unquote( tvc.getQuotedTarget().getStringToken().getText() );
                target = tvc.getBareToken().getText();
            } else {
                target = tvc.getText();
            }
            hr.setRequestMethod( target );
            hr.setPostDataEncoding( submit );
        }
        directive.setWebApiRequest( hr );
    }

    @Override
    public void enterWebApiParam(GrammarParser.WebApiParamContext ctx) {

    }

    /**
     * Working on exit means that any plain selector nested in this rule has already been parked by
     * its exitFetchSelector. The value kind is picked by regex context first, then by the raw
     * text's js-variable or html-value prefix; anything else is an unquoted constant.
     */
    @Override
    public void exitWebApiParam(GrammarParser.WebApiParamContext ctx) {
        final String JS_VAR_PREFIX = "$jsvar:";
        final String HTML_VAL_PREFIX = "$htmlval:";
        String paramKey = unquote( ctx.getKeyToken().getText() );
        String paramValue = ctx.getValueCtx().getText();
        WebApiParam param;
        if (ctx.getValueCtx().getRegexExprCtx() != null) {
            GrammarParser.RegexExprContext regexExprContext = ctx.getValueCtx().getRegexExprCtx();
            String expr = regexExprContext.getText();
            int n = Integer.parseInt( regexExprContext.getNumberToken().getText() );
            if (n < 1) {
                LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                        "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", expr );

            }
            param = WebApiParam.ofRegex( paramKey, expr );
        } else if (paramValue.startsWith( JS_VAR_PREFIX )) {
            // Uses the same slicing as the js variables in enterCustomName: it skips the prefix
            // plus one character and drops the last character.
            param = WebApiParam.ofJsVar( paramKey, paramValue.substring( JS_VAR_PREFIX.length() + 1, paramValue.length() - 1 ) );
        } else if (paramValue.startsWith( HTML_VAL_PREFIX )) {
            TerminalNode ntk = ctx.getValueCtx().getCustomRefCtx().getIdToken();
            TerminalNode qs = ctx.getValueCtx().getCustomRefCtx().getQuotedToken();
            GrammarParser.RegexExprContext rec = ctx.getValueCtx().getCustomRefCtx().getRegexExprCtx();
            String mode;
            if (ntk != null) {
                mode = ntk.getText();
            } else if (qs != null) {
                mode = qs.getText();
            } else if (rec != null) {
                mode = rec.getText();
                int n = Integer.parseInt( rec.getNumberToken().getText() );
                if (n < 1) {
                    LOGGER.log( Level.WARNING, "Regex expression position value should begin from 1. " +
                                    "0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", mode );

                }
            } else {
                throw new ConfigException("Unsupported web api parameter value: " + paramValue );
            }
            param =  WebApiParam.ofHtml( paramKey, mode, pendingFetchSelector );
            pendingFetchSelector = null;
        } else {
            param = WebApiParam.ofConstant( paramKey, unquote( paramValue ) );
        }
        // Requires a web api request on the current directive, which enterHttpRequest sets.
        getCurrentDirective().getWebApiRequest().getParams().add( param );
    }

    @Override
    public void enterStaticValue(GrammarParser.StaticValueContext ctx) {
        // The raw rule text, quotes included, is stored as the label.
        getCurrentDirective().setLabelled( true );
        getCurrentDirective().setLabel( ctx.getText() );
    }

    @Override
    public void enterPlainSelector(GrammarParser.PlainSelectorContext ctx) {
        inTemporaryFetch = true;
    }

    @Override
    public void exitPlainSelector(GrammarParser.PlainSelectorContext ctx) {
        inTemporaryFetch = false;
    }

    /**
     * Each fetch selector starts a fresh trace; the previous one has already been handed off and
     * cleared in exitFetchSelector.
     */
    @Override
    public void enterFetchSelector(GrammarParser.FetchSelectorContext ctx) {
        currentFetchSelector = new SelectorTrace();
    }

    @Override
    public void enterSelectorValue(GrammarParser.SelectorValueContext ctx) {
        // The whole selector text is unquoted whichever token it holds, so it must have matching
        // delimiters.
        String cssSelector = unquote( ctx.getText() );
        if (ctx.getStringToken() != null) {
        }
        currentFetchSelector.setCssSelector( cssSelector );
    }

    @Override
    public void enterSelectorFlag(GrammarParser.SelectorFlagContext ctx) {
        // Needs to be entered before the element selectors of this trace, because
        // exitElementSelector reads the absolute flag.
        if (ctx.getAbsoluteToken() != null) {
            currentFetchSelector.setAbsolute( true );
        }
    }

    /**
     * Where the finished selector goes. Inside a link-fetch it goes to the next-page source, and this
     * check runs first even for plain selectors. A plain selector elsewhere is parked for the next
     * html value. Anything else becomes a link rule.
     */
    @Override
    public void exitFetchSelector(GrammarParser.FetchSelectorContext ctx) {
        // no more further nodes to these trace
        if (inNextPage) {
            getCurrentDirective().getNextPageSource().addSelectorTrace(currentFetchSelector);
        } else if (inTemporaryFetch) {
            pendingFetchSelector = currentFetchSelector;
        } else {
            getCurrentDirective().getLinkRules().add(currentFetchSelector);
        }
        // Cleared so a stray element selector outside a fetch selector cannot add nodes to a trace
        // that was already handed off.
        currentFetchSelector = null;
    }

    @Override
    public void enterDelay(GrammarParser.DelayContext ctx) {
        LinkSpec directive = getCurrentDirective();
        int timeSeconds = Integer.parseInt( ctx.getNumberToken().getText() );
        // Only the unit's first letter counts: anything starting with m multiplies by 60 and
        // anything starting with h by 3600, so 2 minutes gives 120. Other units stay in seconds.
        // Without the each token the delay is fixed; with it, the wait applies to each fetch.
        String unit = ctx.getUnitToken().getText().toLowerCase();
        if (unit.startsWith("m")) {
            timeSeconds *= 60;
        } else if (unit.startsWith("h")) {
            timeSeconds *= 3600;
        }
        DelayCondition delayCondition = new DelayCondition();
        delayCondition.setSeconds( timeSeconds );
        if (ctx.getEachToken() == null) {
            delayCondition.setFixed( true );
        } else {
            delayCondition.setWaitEach( true );
        }
        directive.setDelay( delayCondition );
    }

    @Override
    public void enterFetchDirective(GrammarParser.FetchDirectiveContext ctx) {
        LOGGER.log( Level.FINE, "parsed:{0}", getRuleText(ctx) );
    }

    @Override
    public void exitFetchDirective(GrammarParser.FetchDirectiveContext ctx) {
        // with the complete tree, let us attach directives fetching via a label id to a
        // label-free copy of the labelled directive
        boolean hasViaLabel = !pendingLabels.isEmpty();
        // For each queued entry: a directive fetching via its own label is flagged. Targets are
        // then searched in the top-level specs and their inner chains. More than one match is
        // flagged but the first is used; no match is flagged and leaves the inner unset.
        if (!pendingLabels.isEmpty()) {
            Iterator<LabelledDirective> labelledDirectiveIterator = pendingLabels.iterator();
            while(labelledDirectiveIterator.hasNext()) {
                LabelledDirective labelledDirective = labelledDirectiveIterator.next();
                int triggerId = labelledDirective.labelId;
                LinkSpec directive = labelledDirective.directive;
                LabelDefinition labelDefinition = directive.getLabelDefinition();
                if (labelDefinition != null && triggerId != -1 && labelDefinition.getId() == triggerId) {
                    LOGGER.log( Level.WARNING, "A fetch directive is trying to indirectly fetch via its own " +
                            "label-id of {0} which is not allowed. See grammar below:\n{1}",
                            new Object[]{labelDefinition.getId(), grammarText} );
                    hasErrors = true;
                }

                // collectByLabelId follows inner chains only, so directives added through addChild
                // are not searched.
                List<LinkSpec> queriedDirectives = LabelledDirective.collectByLabelId( config, triggerId );

                int relatedDirectives = queriedDirectives.size();
                if (relatedDirectives > 1) {
                    LOGGER.log( Level.WARNING, "Two or more link fetch directives may have the same label id. See grammar below:\n{0}", grammarText );
                    hasErrors = true;
                }

                if (relatedDirectives == 0) {
                    LOGGER.log( Level.WARNING, "You have programmed a fetch directive to use a label-id of {0} which does not exist. See grammar below:\n{1}",
                            new Object[]{triggerId, grammarText} );
                    hasErrors = true;
                }

                if (relatedDirectives > 0) {
                    // Let us get the labelled directive
                    LinkSpec targetDirective = queriedDirectives.get( 0 );
                    // the copy must not carry any label
                    LinkSpec discreteCopy = targetDirective.copy();
                    // Without clearing, a later lookup for the same id could also find this copy
                    // through the queued directive's inner chain and report a duplicate.
                    clearLabels( discreteCopy );
                    directive.setInner( discreteCopy );
                }
                // Entries are removed as they are handled, so the queue is empty after this rule.
                labelledDirectiveIterator.remove();
            }
        }

        // check if some connection identifiers have not been declared!
        for( int connectionId : referencedConnectionIds ) {
            if (!declaredConnectionIds.contains( connectionId )) {
                LOGGER.log( Level.WARNING, "The connection id of {0} is being used but hasn''t been declared in the list of connection-property-ids. " +
                        "See grammar below:\n{1}", new Object[]{connectionId, grammarText} );
                hasErrors = true;
            }
        }

        // can expand if possible
        if (expandableDirectives != null ) {
            if (hasViaLabel) {
                LOGGER.warning("expandInnerGrammars directive ignored because this grammar is complex since it contains a fetch directive via labelid.");
            } else {
                // we can expand directly!
                List<LinkSpec> specs = config.getSpecs();
                // Each directive on a root's inner chain is copied, marked to skip duplicates, and
                // inserted right after the root. For example, specs [R, S] with R->A->B become [R,
                // A', B', S]. The roots keep their own inner chains.
                for (LinkSpec toExpand : expandableDirectives) {
                    List<LinkSpec> inners = new ArrayList<>();
                    LinkSpec inner = toExpand.getInner();
                    for (; inner != null; inner = inner.getInner()) {
                        LinkSpec embedded = inner.copy();
                        embedded.setSkipDuplicates( true );
                        inners.add( embedded );
                    }
                    if (!inners.isEmpty()) {
                        int position = specs.indexOf( toExpand ) + 1;
                        specs.addAll( position, inners );
                    }
                }

            }
        }
    }

    /**
     * Clears the label on the directive and on every directive in its inner chain; children added
     * through addChild keep theirs.
     */
    private void clearLabels(LinkSpec directive) {
        directive.setLabelDefinition( null );
        LinkSpec theInner = directive;
        for( ; (theInner = theInner.getInner()) != null; ) {
            theInner.setLabelDefinition( null );;
        }
    }


    /**
     * Keep-referrals and cloudflare options go on both the current directive and its root. Expansion always
     * records the root, never the current directive.
     */
    @Override
    public void enterExpandInner(GrammarParser.ExpandInnerContext ctx) {
        boolean expandDirectives = false;
        LinkSpec directive = getCurrentDirective();
        List<GrammarParser.ExpandOptionContext> opts = ctx.getExpandOptions();

        if (opts != null && !opts.isEmpty()) {
            for( GrammarParser.ExpandOptionContext op : opts ) {
                if (op.getKeepReferralsToken() != null ) {
                    directive.setKeepReferralHistory( true );
                    // Configure root right away
                    directive.getRoot().setKeepReferralHistory( true );
                } else if (op.getCloudflareToken() != null ) {
                    directive.setCloudflareProtected( true );
                    // Configure root right away
                    directive.getRoot().setCloudflareProtected( true );
                } else if (op.getExpandToken() != null) {
                    expandDirectives = true;
                }
            }
        }

        // Only the root is recorded here; the copying waits for exitFetchDirective, once the whole
        // tree is known.
        if (expandDirectives) {
            if (expandableDirectives == null) expandableDirectives = new ArrayList<>();
            expandableDirectives.add( directive.getRoot() );
        }
    }

    @Override
    public void enterRegexFilter(GrammarParser.RegexFilterContext ctx) {
        // Without a value token the filter is left unchanged. With one, the unquoted regex
        // replaces any earlier filter and is also printed to standard output.
        if (ctx.getValueToken() != null) {
            String regex = unquote( ctx.getValueToken().getText() );
            System.out.println("regexFilter: " + regex);
            getCurrentDirective().setRegexFilter( regex );
        }
    }

    /**
     * Sets inNextPage, which routes properties and fetch selectors into this source until
     * exitLinkFetch. Without an attribute, "a_href" is used, giving tag "a" and attribute "href".
     */
    @Override
    public void enterLinkFetch(GrammarParser.LinkFetchContext ctx) {
        inNextPage = true;
        LinkSource source = new LinkSource();
        if (ctx.getSelectorCtx() != null) {
            GrammarParser.LinkFetchSelectorContext lfct = ctx.getSelectorCtx();
            TypedKey key = null;
            if (lfct.getAttrNameToken() != null) {
                key = parseFetchPart( lfct.getAttrNameToken().getText() );
            } else {
                key = parseFetchPart( "a_href" );
            }
            source.setAttributeKey( key );
            if (lfct.getRelativeToken() != null) {
                source.setRelative( true );
            }
        } else if (ctx.getUrlCtx() != null) {
            String handlerName = unquote( ctx.getUrlCtx().getValueToken().getText() );
            source.setHandlerName( handlerName );
        }

        LinkSpec directive = getCurrentDirective();
        if (ctx.getFollowNextPagesToken() != null) {
            directive.setFollowNextPagesOfNextPages( true );
        }
        // Replaces any next-page source set earlier on this directive.
        directive.setNextPageSource( source );
    }

    @Override
    public void exitLinkFetch(GrammarParser.LinkFetchContext ctx) {
        inNextPage = false;
    }

    /**
     * Sets the unquoted namespace on the top-level specs that exist at this point. Specs added
     * later by alternatives and directives reachable only as inners or children are not touched.
     */
    @Override
    public void enterNamespace(GrammarParser.NamespaceContext ctx) {
        // apply on all
        String namespace = ctx.getStringToken().getText();
        for( LinkSpec directive : config.getSpecs() ) {
            directive.setNamespace( unquote( namespace ) );
        }
    }

    /**
     * Moves the connection cursor to this id, so the options that follow configure it. The new
     * RequestConfig is stored before the duplicate check, so a repeated id replaces the earlier
     * entry's settings.
     */
    @Override
    public void enterConnectionProperty(GrammarParser.ConnectionPropertyContext ctx) {
        int id = Integer.parseInt( ctx.getIdToken().getText() );
        currentConnectionId = id;
        config.getConnectionProperties().put( currentConnectionId, new RequestConfig(currentConnectionId) );

        // We want to detect duplicates of connection-ids!
        if (declaredConnectionIds.contains( id )) {
            LOGGER.log( Level.WARNING, "A connection property id of {0} has already been declared and hence there " +
                    "will be a clash of ids. You should change this id to another value. See grammar below:\n{1}",
                    new Object[]{id, grammarText} );
            hasErrors = true;
        }
        declaredConnectionIds.add( id );

    }

    @Override
    public void enterRequestMethod(GrammarParser.RequestMethodContext ctx) {
        // Before any connection property rule the cursor is 0, so the lookup finds only an entry
        // declared with id 0.
        getCurrentConnection().setRequestMethod( ctx.getMethodToken().getText() );
    }

    /**
     * A value with the runtime marker is unwrapped from ${...}, so ${user.cookie} stores
     * user.cookie and is flagged as runtime; other values are unquoted. The entry goes to the
     * connection's variables, while enterOption sends the same kind of entry to post data.
     */
    @Override
    public void enterHeaderOption(GrammarParser.HeaderOptionContext ctx) {
        String keyToken = ctx.getKeyNode().getText();
        String valueToken = ctx.getValueNode().getText();
        boolean runtime = ctx.getValueNode().getRuntimeMarkerToken() != null;
        String key = unquote( keyToken );
        String value = runtime ? unwrapRuntimeVariable( valueToken ) : unquote( valueToken );
        VariableEntry entry = new VariableEntry(key, value, runtime);
        getCurrentConnection().getVariables().add( entry );
    }

    @Override
    public void enterOption(GrammarParser.OptionContext ctx) {
        String keyToken = ctx.getKeyNode().getText();
        String valueToken = ctx.getValueNode().getText();
        boolean runtime = ctx.getValueNode().getRuntimeMarkerToken() != null;
        // Logs the raw and the transformed entry at INFO level, once each per option.
        LOGGER.log( Level.INFO, "orig: {0}, {1}, {2}", new Object[]{keyToken, valueToken, runtime} );
        String key = unquote( keyToken );
        String value = runtime ? unwrapRuntimeVariable( valueToken ) : unquote( valueToken );
        LOGGER.log( Level.INFO, "transformed: {0}, {1}, {2}", new Object[]{key, value, runtime} );
        VariableEntry entry = new VariableEntry(key, value, runtime);
        getCurrentConnection().getPostData().add( entry );
    }

    @Override
    public void enterHotlinkProtected(GrammarParser.HotlinkProtectedContext ctx) {
        getCurrentConnection().setHotlinkProtected( true );
    }

    @Override
    public void enterAuthFlag(GrammarParser.AuthFlagContext ctx) {
        // Cookies are enabled only when the auth token is present; the rule without it changes
        // nothing.
        if (ctx.getAuthToken() != null) {
            getCurrentConnection().setCookiesEnabled( true );
        }
    }

    @Override
    public void enterCookieFlag(GrammarParser.CookieFlagContext ctx) {
        getCurrentConnection().setIgnoreErrors( true );
    }

    /**
     * Starts a new top-level spec and moves the cursor to it, leaving the previous chain. With
     * 'and' the new spec skips duplicates; with 'or' it does not.
     */
    @Override
    public void enterAlternative(GrammarParser.AlternativeContext ctx) {
        if (ctx.getAndToken() != null) {
            currentDirective = new LinkSpec();
            currentDirective.setConfig( config );
            currentDirective.setSkipDuplicates( true );
            config.getSpecs().add( currentDirective );
        } else if (ctx.getOrToken() != null) {
            currentDirective = new LinkSpec();
            currentDirective.setConfig( config );
            config.getSpecs().add( currentDirective );
        } else {
            throw new IllegalStateException( "an alternative of 'and' or 'or' must be specified here" );
        }
    }

    @Override
    public void enterElseAlternative(GrammarParser.ElseAlternativeContext ctx) {
        // The new directive is a child of the current directive, or of its outer one when isNested
        // reports true. It is attached with addChild, not as an inner, so inner-chain walks such
        // as label lookup, label clearing and expansion do not reach it. 'and' and 'else' set skip
        // duplicates; 'or' and 'also' do not.
        LinkSpec outerDirective = currentDirective;
        if (outerDirective.isNested()) {
            outerDirective = outerDirective.getOuter();
        }
        if (ctx.getAndToken() != null || ctx.getElseToken() != null) {
            currentDirective = new LinkSpec();
            currentDirective.setSkipDuplicates( true );
        } else if (ctx.getOrToken() != null || ctx.getAlsoToken() != null) {
            currentDirective = new LinkSpec();
        } else {
            throw new IllegalStateException( "an alternative of ('and' | 'or') or ('else' | 'also')  must be specified here" );
        }
        currentDirective.setConfig( config );
        outerDirective.addChild( currentDirective );
    }

    @Override
    public void enterOptionClause(GrammarParser.OptionClauseContext ctx) {
        super.enterOptionClause( ctx );
    }

    @Override
    public void enterAttribute(GrammarParser.AttributeContext ctx) {
        super.enterAttribute( ctx );
    }

    @Override
    public void exitAttribute(GrammarParser.AttributeContext ctx) {
        // The raw name is the key and the value is unquoted; a repeated key overwrites the earlier
        // value. The named token also records the key as a named attribute.
        String key = ctx.getNameNode().getText();
        String value = unquote( ctx.getValueCtx().getText() );
        currentSelector.getAttributes().put( key, value );
        // add as a named
        if (ctx.getValueCtx().getNamedToken() != null) {
            currentSelector.addAttributeName( key );
        }
    }

    @Override
    public void enterElementSelector(GrammarParser.ElementSelectorContext ctx) {
        currentSelector = new AttributeNode();

        if (ctx.getSearchDescendantsToken() != null) {
            currentSelector.setSearchDescendants( true );
        }

        // process the index!
        GrammarParser.ElementIndexSpecContext indexSpecContext = ctx.getIndexSpecCtx();
        // Index rules: all uses -1 as the index. A single index below 1 is raised to 1 with a
        // warning. A range is swapped into order before its start is raised, so 5..0 becomes 1..5.
        // Discrete indexes are sorted and deduplicated by the TreeSet, so 3,1,3 becomes {1,3}, and
        // values below 1 are only warned about and kept.
        if (indexSpecContext.getAllToken() != null) {
            currentSelector.setIndexMode( ElementIndexMode.ALL );
            currentSelector.setIndexInParent( -1 );
        } else if (indexSpecContext.getSingleIndexCtx() != null) {
            currentSelector.setIndexMode( ElementIndexMode.SINGLE_ELEMENT );
            int singleIndex = Integer.parseInt( indexSpecContext.getSingleIndexCtx().getNumberToken().getText() );
            if (singleIndex < 1) {
                LOGGER.log( Level.WARNING, "The least index for any html tag location in a link-fetch grammar is 1 and you have " +
                        "set {0}. See grammar below:\n{1}", new Object[]{singleIndex, grammarText} );
                singleIndex = 1;
            }
            currentSelector.setIndexInParent( singleIndex );
        } else if (indexSpecContext.getRangeCtx() != null) {
            currentSelector.setIndexMode( ElementIndexMode.RANGE_OF_ELEMENTS  );
            List<TerminalNode> nodes = indexSpecContext.getRangeCtx().getNumberTokens();
            int startIndex = Integer.parseInt( nodes.get( 0 ).getText() );
            int endIndex = Integer.parseInt( nodes.get( 1 ).getText() );
            if (startIndex > endIndex) {
                int swap = startIndex;
                startIndex = endIndex;
                endIndex = swap;
            }
            if (startIndex < 1) {
                LOGGER.log( Level.WARNING, "The starting number/location for html tags in a link-fetch grammar is 1 and you have " +
                        "set {0}. See grammar below:\n{1}", new Object[]{startIndex, grammarText} );
                startIndex = 1;
            }
            currentSelector.setRangeStart( startIndex );
            currentSelector.setRangeEnd( endIndex );
        } else if (indexSpecContext.getDiscreteCtx() != null) {
            currentSelector.setIndexMode( ElementIndexMode.DISCRETE_ELEMENTS  );
            List<TerminalNode> nodes = indexSpecContext.getDiscreteCtx().getNumberTokens();
            TreeSet<Integer> indices = new TreeSet<>();
            for( TerminalNode digit : nodes ) {
                int index = Integer.parseInt( digit.getText() );
                indices.add( index );
            }
            if (!indices.isEmpty()) {
                if (indices.first() < 1) {
                    LOGGER.log( Level.WARNING, "The starting number/location for html tags is 1 and you have set {0}. " +
                                    "See grammar below:\n{1}",
                            new Object[]{indices.first(), grammarText} );

                }
            }
            currentSelector.setDiscreteIndices( indices );
        }
        // The name is taken as raw rule text, without unquoting.
        currentSelector.setName( ctx.getNameCtx().getText() );
    }

    @Override
    public void exitElementSelector(GrammarParser.ElementSelectorContext ctx) {
        // Every node of an absolute fetch selector is forced to search descendants. Element selectors must appear
        // inside a fetch selector, since currentFetchSelector is dereferenced here.
        if (currentSelector != null) {
            if (currentFetchSelector.isAbsolute()) {
                currentSelector.setSearchDescendants( true );
            }
            currentFetchSelector.addNode( currentSelector );
            currentSelector = null;
        }
    }

    @Override
    public void enterCollection(GrammarParser.CollectionContext ctx) {
        currentJsonCollection = new TagNodeList();
    }

    /**
     * The absolute flag belongs to the whole collection, and later fields read it in
     * enterItemField to decide whether they search descendants.
     */
    @Override
    public void enterCollectionItem(GrammarParser.CollectionItemContext ctx) {
        currentJsonSelector = new TagNode();
        // Every item overwrites the collection's absolute flag, so fields read whichever item was
        // entered last.
        currentJsonCollection.setAbsolute( ctx.getAbsoluteToken() != null );
        currentJsonSelector.setName( ctx.getNameCtx().getText() );
        // Marks this node as the collection's root element, unlike the field nodes made in
        // enterItemField.
        currentJsonSelector.setRootElement( true );
    }

    /**
     * Starts a new JSON node, replacing currentJsonSelector. It searches descendants when the
     * collection is absolute or the field has its own descendants token. Quoted names and
     * id-selector names are unquoted, and only id-selector names set the id-selector flag.
     */
    @Override
    public void enterItemField(GrammarParser.ItemFieldContext ctx) {
        currentJsonSelector = new TagNode();
        if (currentJsonCollection.isAbsolute() || ctx.getSearchDescendantsToken() != null) {
            currentJsonSelector.setSearchDescendants( true );
        }
        GrammarParser.ItemFieldNameContext nameCtx = ctx.getFieldNameCtx();
        String name = nameCtx.getText();
        if (nameCtx.getStringToken() != null) {
            name = unquote( name );
        } else if (nameCtx.getIdSelectorToken() != null) {
            name = unquote( name );
            currentJsonSelector.setIdSelector( true );
        }
        currentJsonSelector.setName( name );
    }

    @Override
    public void exitItemField(GrammarParser.ItemFieldContext ctx) {
        // The field node is added to the collection in the order its rule closes.
        currentJsonCollection.addNode( currentJsonSelector );
        currentJsonSelector = null;
    }

    @Override
    public void exitCollectionItem(GrammarParser.CollectionItemContext ctx) {
        currentJsonCollection.addNode( currentJsonSelector );
        currentJsonSelector = null;
    }

    @Override
    public void exitCollection(GrammarParser.CollectionContext ctx) {
        // The finished collection is attached to whichever directive is current when the
        // collection closes.
        getCurrentDirective().getJsonTraces().add( currentJsonCollection );
        currentJsonCollection = null;
    }

    /**
     * Applies the same index rules as enterElementSelector to the current JSON node: all uses -1,
     * a single index is raised to at least 1, a range is swapped and then clamped, and discrete
     * indexes are sorted with values below 1 only warned about. If no form matches, the node's
     * index mode is left unchanged.
     */
    @Override
    public void enterJsonSelector(GrammarParser.JsonSelectorContext ctx) {
        GrammarParser.JsonSelectorContext objectContext = ctx;

        if (objectContext.getAllToken() != null) {
            currentJsonSelector.setIndexMode( ElementIndexMode.ALL );
            currentJsonSelector.setIndexInParent( -1 );
        } else if (objectContext.getSingleIndexCtx() != null) {
            currentJsonSelector.setIndexMode( ElementIndexMode.SINGLE_ELEMENT );
            int singleIndex = Integer.parseInt( objectContext.getSingleIndexCtx().getNumberToken().getText() );
            if (singleIndex < 1) {
                LOGGER.log( Level.WARNING, "The least index for any json element location in a link-fetch grammar " +
                                "is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{singleIndex, grammarText} );

                singleIndex = 1;
            }
            currentJsonSelector.setIndexInParent( singleIndex );
        } else if (objectContext.getRangeCtx() != null) {
            currentJsonSelector.setIndexMode( ElementIndexMode.RANGE_OF_ELEMENTS  );
            List<TerminalNode> nodes = objectContext.getRangeCtx().getNumberTokens();
            int startIndex = Integer.parseInt( nodes.get( 0 ).getText() );
            int endIndex = Integer.parseInt( nodes.get( 1 ).getText() );
            if (startIndex > endIndex) {
                int swap = startIndex;
                startIndex = endIndex;
                endIndex = swap;
            }
            if (startIndex < 1) {
                LOGGER.log( Level.WARNING, "The starting index/location for json elements in a link-fetch " +
                                "grammar is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{startIndex, grammarText} );

                startIndex = 1;
            }
            currentJsonSelector.setRangeStart( startIndex );
            currentJsonSelector.setRangeEnd( endIndex );
        }  else if (objectContext.getDiscreteCtx() != null) {
            currentJsonSelector.setIndexMode( ElementIndexMode.DISCRETE_ELEMENTS  );
            List<TerminalNode> nodes = objectContext.getDiscreteCtx().getNumberTokens();
            TreeSet<Integer> indices = new TreeSet<>();
            for( TerminalNode digit : nodes ) {
                int index = Integer.parseInt( digit.getText() );
                indices.add( index );
            }
            if (!indices.isEmpty()) {
                if (indices.first() < 1) {
                    LOGGER.log( Level.WARNING, "The starting index/location for json elements in a link-fetch " +
                                    "grammar is 1 and you have set {0}. See grammar below:\n{1}",
                            new Object[]{indices.first(), grammarText} );

                }
            }
            currentJsonSelector.setDiscreteIndices( indices );
        }
    }

    /**
     * Inside a within clause the id sets the page connection id, elsewhere the link connection id. Every id is
     * recorded so exitFetchDirective can report ids that were never declared.
     */
    @Override
    public void enterConnectionId(GrammarParser.ConnectionIdContext ctx) {
        int id = Integer.parseInt( ctx.getNumberToken().getText() );
        if (inWithin) {
            getCurrentDirective().setPageConnectionId( id );
        } else {
            getCurrentDirective().setLinkConnectionId( id );
        }
        referencedConnectionIds.add( id );
    }

    @Override
    public void enterRemoveMode(GrammarParser.RemoveModeContext ctx) {
        // With neither token present the grammar is inconsistent, and the walk stops with
        // IllegalStateException.
        if (ctx.getInclusionToken() != null) {
            getCurrentDirective().setFilterMode( LinkSpec.FilterMode.INCLUSION );
        } else if (ctx.getExclusionToken() != null) {
            getCurrentDirective().setFilterMode( LinkSpec.FilterMode.EXCLUSION );
        } else {
            throw new IllegalStateException( "an alternative of either 'only those' or 'remove any' must be specifed if a remove expression is present");
        }
    }

    /**
     * Discards every earlier key so that the single all key stands alone.
     */
    private void selectAll(List<TypedKey> target) {
        target.clear();
        target.add( new TypedKey( "all", null ) );
    }

    private void addDefaultLink(List<TypedKey> target) {
        target.add( new TypedKey( "a", "href" ) );
    }

    /**
     * A null value stays null; otherwise it is unquoted and must be enclosed.
     */
    private void replaceWithTagAndValue(List<TypedKey> target, String tagName, String value) {
        target.clear();
        TypedKey key = new TypedKey( tagName, value == null ? null : unquote( value ) );
        target.add( key );
    }

    /**
     * Keeps the text after the first underscore, so x_title gives .attribute with title; without
     * an underscore, indexOf returns -1 and the whole text is kept.
     */
    private void replaceWithAttribute(List<TypedKey> target, String value) {
        target.clear();
        int p = value.indexOf( "_");
        value = value.substring( p+1 );
        target.add( new TypedKey( ".attribute", value ) );
    }

    /**
     * Reads the source text from the start of the first token through the end of the last token,
     * both inclusive, so spacing and any skipped input are kept. ParserRuleContext.getText, by
     * contrast, joins token texts with nothing between them.
     */
    private String getRuleText(ParserRuleContext decl) {
        int startIndex = decl.start.getStartIndex();
        int stopIndex = decl.stop.getStopIndex();
        Interval interval = new Interval(startIndex,stopIndex);
        return decl.start.getInputStream().getText(interval);
    }


    /**
     * Reports only problems that were logged and flagged during the walk; a ConfigException ends
     * the walk before this can be read.
     */
    public boolean hasErrors() {
        return hasErrors;
    }

    /**
     * The first declared param with a matching name decides: when it lists allowed values, the
     * value must be one of them; when it lists none, any value passes. An unknown name throws, and
     * so does any header when no params were declared at all.
     */
    private void checkRuntimeOption(String name, String value) {
        List<RuntimeParam> params = config.getParams();
        if (params != null && !params.isEmpty()) {
            boolean found = false;
            for( RuntimeParam p : params ) {
                if (p.getName().equals( name )) {
                    found = true;
                    List<String> allowedValues = p.getAllowedValues();
                    if (allowedValues != null && !allowedValues.isEmpty()) {
                        if (!allowedValues.contains( value )) {
                            throw new ConfigException( "Invalid expected runtime option value of [" + value + "] provided for [" + name + "]. " +
                                                          "Expected values are " + allowedValues );
                        }
                    }
                    break;
                }
            }
            if (!found) {
                throw new ConfigException("The runtime option \"" + name + "\" has not been set in the list " +
                        "of allowed parameters via @params in @directive[...]");

            }
        } else {
            throw new ConfigException("The runtime option \"" + name + "\" is not allowed because @params option in @directive[...] is missing.");
        }
    }

    private LinkSpec getCurrentDirective() {
        return currentDirective;
    }

    private void setCurrentDirective(LinkSpec directive) {
        this.currentDirective = directive;
    }

    /**
     * A plain map lookup by the cursor id; it returns null when no connection property with that
     * id was declared.
     */
    private RequestConfig getCurrentConnection() {
        return config.getConnectionProperties().get( currentConnectionId );
    }

    /**
     * Pairs the label id a directive fetches through with the directive that needs the fetched
     * copy as its inner.
     */
    private static class LabelledDirective {
        private int labelId;
        private LinkSpec directive;

        private LabelledDirective(int labelId, LinkSpec directive) {
            this.labelId = labelId;
            this.directive = directive;
        }

        /**
         * Visits each top-level spec first and then its inner chain, so matches come in spec order
         * and then by depth; directives reachable only through addChild are never examined.
         */
        private static List<LinkSpec> collectByLabelId(FetchConfig config, int targetLabelId) {
            List<LinkSpec> acceptable = new ArrayList<>();
            for( LinkSpec ld : config.getSpecs() ) {
                // the directive's own label
                LabelDefinition ldefLabel = ld.getLabelDefinition();
                if (ldefLabel != null && ldefLabel.getId() == targetLabelId) {
                    acceptable.add( ld );
                }
                // then the labels along its chain of inner directives
                LinkSpec theInner = ld;
                for( ; (theInner = theInner.getInner()) != null; ) {
                    ldefLabel = theInner.getLabelDefinition();
                    if (ldefLabel != null && ldefLabel.getId() == targetLabelId) {
                        acceptable.add( theInner );
                    }
                }
            }
            return acceptable;
        }

        /**
         * Compares with LinkSpec.equals and returns false for a null or empty queue.
         */
        private static boolean containsDirective(List<LabelledDirective> queue, LinkSpec directive) {
            if (queue != null && !queue.isEmpty()) {
                // do we have a labelled directive on that same directive!
                for( LabelledDirective ldir : queue ) {
                    if (ldir.directive.equals( directive )) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

}
