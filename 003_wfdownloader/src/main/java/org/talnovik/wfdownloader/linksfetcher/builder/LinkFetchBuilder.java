/*
 * Walks a parsed link-fetch grammar as an ANTLR tree listener and builds a RootDirective tree of
 * LinkDirective nodes, with locators, fetch targets, forms, web-API calls, waits, pagination and
 * connection properties. Enter and exit callbacks fire in source order and update shared cursor
 * state: the current top-level directive, the inline nesting level, the sibling depth tracker, the
 * open selector, HTML tag and JSON trace, and context flags for attributes, negation and selector
 * ranges. Every callback that fills in a directive goes through currentDirectiveNode, which turns
 * that cursor state into the directive being built. Calls made by label id are queued as they are
 * met and resolved in exitStatement, which also checks connection ids and expands inner grammars.
 * Semantic problems are logged and recorded in hasErrors without stopping the walk, while a few
 * malformed inputs throw RuntimeException; callers walk the tree first and then read
 * getRootDirective and hasErrors.
 */
package org.talnovik.wfdownloader.linksfetcher.builder;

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
import org.talnovik.wfdownloader.linksfetcher.builder.model.ConnectionHeader;
import org.talnovik.wfdownloader.linksfetcher.builder.model.ConnectionProperties;
import org.talnovik.wfdownloader.linksfetcher.builder.model.CustomFileNameDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.FetchTarget;
import org.talnovik.wfdownloader.linksfetcher.builder.model.FormDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.FormParameter;
import org.talnovik.wfdownloader.linksfetcher.builder.model.HtmlLocator;
import org.talnovik.wfdownloader.linksfetcher.builder.model.HtmlLocatorPath;
import org.talnovik.wfdownloader.linksfetcher.builder.model.JsonLocator;
import org.talnovik.wfdownloader.linksfetcher.builder.model.JsonPathStep;
import org.talnovik.wfdownloader.linksfetcher.builder.model.LinkLabel;
import org.talnovik.wfdownloader.linksfetcher.builder.model.LocatorType;
import org.talnovik.wfdownloader.linksfetcher.builder.model.NextPageDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.PlainLocator;
import org.talnovik.wfdownloader.linksfetcher.builder.model.UrlComponent;
import org.talnovik.wfdownloader.linksfetcher.builder.model.WaitDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.WebApiDirective;
import org.talnovik.wfdownloader.linksfetcher.builder.model.WebApiParameter;
import org.talnovik.wfdownloader.linksfetcher.builder.parser.FetchGrammarBaseListener;
import org.talnovik.wfdownloader.linksfetcher.builder.parser.LinkFetchGrammarParser;

/**
 * Extends the grammar's base listener, whose callbacks do nothing by default, so only the rules
 * that add to the directive tree are overridden here.
 */
public class LinkFetchBuilder extends FetchGrammarBaseListener {

    private static final Logger logger = Logger.getLogger(LinkFetchBuilder.class.getName());

    /**
     * Full grammar source, attached to the root and appended to most log messages so each warning
     * shows the grammar that caused it.
     */
    private String grammarText;
    private LinkFetchGrammarParser parser;
    /**
     * Result of the walk, created in the constructor and returned by getRootDirective; it holds
     * the top-level directives, base URLs and the connection-properties map.
     */
    private RootDirective rootDirective;
    /**
     * Directive that new nodes are resolved from: the latest top-level directive started by a
     * statement connector, or the latest sibling added by a directive connector.
     */
    private LinkDirective currentDirective;
    /**
     * HTML tag being built between enterHtmlLocator and exitHtmlLocator; exitHtmlAttribute writes
     * into it, so attributes must appear inside a locator.
     */
    private HtmlLocator currentHtmlTag;
    /**
     * Selector path opened by enterHtmlTag and closed by exitHtmlTag, which files it into the
     * attribute filter, the pending selector or the directive's locators.
     */
    private HtmlLocatorPath currentSelector;
    /**
     * Selector captured from a selector range, held until a custom name, form parameter or web-API
     * parameter with an HTML value takes it and sets it back to null.
     */
    private HtmlLocatorPath pendingSelector;
    /**
     * JSON element open between entering and exiting a JSON key or element; enterJsonIndex sets
     * its index mode, so an index is only valid while an element is open.
     */
    private JsonLocator currentJsonElement;
    /**
     * JSON path built across one JSON locator; each closed element is appended to it, and the
     * whole trace goes to the directive when the locator exits.
     */
    private JsonPathStep currentJsonTrace;
    /**
     * Depth into inline indirect calls below currentDirective; raised by each inline call, lowered
     * when it exits, and reset to 0 by every statement connector.
     */
    private int nestingLevel;
    /**
     * Id of the connection declaration last entered; the request method, header, cookie, hotlink
     * and option callbacks all write to the properties stored under this id.
     */
    private int currentConnectionId;
    // diverting html-attributes to separate html-locator structure
    private boolean inAttributeContext;
    // set while inside a negation; connection ids are then recorded as negated
    private boolean inNegatedFilter;
    
    /**
     * Label-id calls waiting to be resolved at the end of the statement, ordered so that a
     * directive's own calls sit ahead of calls made into that directive.
     */
    private List<PendingIndirectCall> pendingIndirects;
    /**
     * Heads of statements flagged to expand inner grammars; stays null until the first such flag
     * is met.
     */
    private List<LinkDirective> innerGrammarDirectives;
    /**
     * Label ids assigned so far, used to detect a label id being reused.
     */
    private Set<Integer> usedLabelIds;
    /**
     * Connection ids declared so far; exitStatement checks every used id against this set.
     */
    private Set<Integer> declaredConnectionIds;
    /**
     * Connection ids referenced by directives, whether negated or not, kept for the declaration
     * check in exitStatement.
     */
    private Set<Integer> usedConnectionIds;
    /**
     * Counts how many siblings each owner directive has gained, so currentDirectiveNode can move
     * from an owner to its latest sibling.
     */
    private ScopeDepthTracker depthTracker;
    /**
     * Set by any logged semantic problem (duplicate ids, a missing label, an undeclared
     * connection, a form target that is not a form); the walk carries on and the caller checks
     * hasErrors afterwards.
     */
    private boolean hasErrors;
    /**
     * True while inside a selector range, which sends the HTML tags closed there to
     * pendingSelector instead of the directive's locators.
     */
    private boolean inSelectorRange;

    {
        nestingLevel = 0;
    }

    /**
     * Creates the root and a first top-level directive, so callbacks met before any statement
     * connector already have a directive to fill in.
     */
    public LinkFetchBuilder(String grammarText, LinkFetchGrammarParser parser) {
        this.parser = parser;
        rootDirective = new RootDirective();
        this.grammarText = grammarText;
        rootDirective.setGrammarText(grammarText);
        currentDirective = new LinkDirective();
        currentDirective.setRoot(rootDirective);
        // The first directive must be registered in the root list now, or label lookups and
        // namespace assignment, which iterate that list, would not see it.
        rootDirective.getDirectives().add(currentDirective);
        pendingIndirects = new ArrayList<>();
        usedLabelIds = new HashSet<>();
        declaredConnectionIds = new HashSet<>();
        usedConnectionIds = new HashSet<>();
        depthTracker = new ScopeDepthTracker();
    }

    public RootDirective getRootDirective() {
        return rootDirective;
    }

    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        super.enterEveryRule(ctx);
    }

    @Override
    public void enterContentSelector(LinkFetchGrammarParser.ContentSelectorContext ctx) {
        // this also initializes the base-urls list
        List<TerminalNode> baseUrls = ctx.baseUrls();
        List<String> baseUrlsList = new ArrayList<>();
        if (baseUrls != null && !baseUrls.isEmpty()) {
            for (TerminalNode node : baseUrls) {
                String baseUrl = node.getText();
                baseUrl = baseUrl.trim();
                if (baseUrl.endsWith("/")) {
                    ;
                } else {
                    baseUrl += "/";
                }
                baseUrlsList.add(baseUrl);
            }
        }
        rootDirective.setBaseUrls(baseUrlsList);
    }
    
    @Override
    public void enterNegation(LinkFetchGrammarParser.NegationContext ctx) {
        inNegatedFilter = true;
    }
    
    @Override
    public void exitNegation(LinkFetchGrammarParser.NegationContext ctx) {
        inNegatedFilter = false;
    }

    @Override
    public void enterLabelAssign(LinkFetchGrammarParser.LabelAssignContext ctx) {
        LinkFetchGrammarParser.LabelIdContext idCtx = ctx.labelId();
        // An assignment without an explicit id gets label id -1; the key text has its enclosing
        // quotes removed only when it is at least two characters long, because stripEnclosingChars
        // needs two ends to remove.
        int labelId = idCtx == null ? -1 : Integer.parseInt(idCtx.idNumber().getText());
        String key = ctx.labelKey().keyText().getText();
        if (key.length() >= 2) { // take out the surrounding double quotes if there
            key = stripEnclosingChars(key);
        }
        // A reused id is only reported and flagged; the new label is still set and the id stays in
        // the set.
        if (usedLabelIds.contains(labelId)) {
            logger.log(Level.WARNING, "You are about to assign a label that is already being used. duplicate label-id: {0}. See grammar below:\n{1}", new Object[]{labelId, grammarText});
            hasErrors = true;
        }
        String namespace = null;
        if (ctx.labelNamespace() != null) {
            namespace = stripEnclosingChars(ctx.labelNamespace().namespaceText().getText());
        }
        // The label goes to the directive resolved for the current nesting and sibling position,
        // not necessarily the top-level one.
        currentDirectiveNode().setLabel(new LinkLabel(labelId, key, namespace));
        usedLabelIds.add(labelId);
    }

    @Override
    public void enterTextValue(LinkFetchGrammarParser.TextValueContext ctx) {
        // Quoted text in this position is stored as the directive's host after its quotes are
        // removed.
        String value = ctx.quotedText().getText();
        value = stripEnclosingChars(value);
        currentDirectiveNode().setHost(value);
    }

    @Override
    public void enterKeyValue(LinkFetchGrammarParser.KeyValueContext ctx) {
        String key = ctx.key().getText();
        String value = ctx.value().getText();
        key = stripEnclosingChars(key);
        value = stripEnclosingChars(value);
        // Inside a link selector, key/value pairs describe attributes of the pagination link, so
        // they go to the attribute filter instead of the directive's own attributes.
        if (inAttributeContext) {
            currentDirectiveNode().getAttributeFilter().getAttributeValues().put(key, value);
            return;
        }
        currentDirectiveNode().getAttributes().put(key, value);
    }

    @Override
    public void enterJsonType(LinkFetchGrammarParser.JsonTypeContext ctx) {
        currentDirectiveNode().setContentType(LinkDirective.ContentType.JSON);
    }
    
    @Override
    public void enterPlainType(LinkFetchGrammarParser.PlainTypeContext ctx) {
        // Plain content clears any content type set before and replaces the locator with a
        // PlainLocator.
        LinkDirective directive = currentDirectiveNode();
        directive.setContentType(null);
        directive.setLocator(new PlainLocator());
    }

    @Override
    public void enterElementId(LinkFetchGrammarParser.ElementIdContext ctx) {
        String value = stripEnclosingChars(ctx.id().getText());
        currentDirectiveNode().getUrlSpec().setElementId(value);
    }

    @Override
    public void enterUrlPart(LinkFetchGrammarParser.UrlPartContext ctx) {
        UrlComponent component = new UrlComponent();
        if (ctx.urlScheme() != null) {
            component.setValue("URL_SCHEME");
            component.setType("URL_SCHEME");
        } else if (ctx.schemeSeparator() != null) {
            component.setValue("://");
            component.setType("STRING");
        } else if (ctx.slash() != null) {
            component.setValue("/");
            component.setType("STRING");
        } else if (ctx.host() != null) {
            component.setValue("HOST");
            component.setType("HOST");
        } else if (ctx.port() != null) {
            component.setValue("PORT");
            component.setType("PORT");
        } else if (ctx.path() != null) {
            component.setValue("PATH");
            component.setType("PATH");
        } else if (ctx.queryString() != null) {
            component.setValue("QUERY_STRING");
            component.setType("QUERY_STRING");
        } else if (ctx.stringLiteral() != null) {
            component.setValue(stripEnclosingChars(ctx.stringLiteral().getText()));
            component.setType("STRING");
        } else if (ctx.regexGroup() != null) {
            component.setValue(ctx.regexGroup().getText().substring(1)); // omit '$'
            component.setType("REGEX_GROUP");
        }

        currentDirectiveNode().getUrlSpec().getUrlParts().add(component);

    }

    @Override
    public void enterFetchClause(LinkFetchGrammarParser.FetchClauseContext ctx) {

        // The fetch-target list is taken from the resolved directive and changed in place; the
        // first three branches replace its whole content with one target, while the list form adds
        // to it.
        List<FetchTarget> fetchTargets = currentDirectiveNode().getFetchTargets();
        if (ctx.allFetch() != null) {
            clearAndSetAllFetch(fetchTargets);
        } else if (ctx.fetchField() != null) {
            String value;
            LinkFetchGrammarParser.FetchFieldContext fieldCtx = ctx.fetchField();
            value = fieldCtx.fieldName().getText();
            String namespace = fieldCtx.fieldNamespace() == null ? null : fieldCtx.fieldNamespace().id().getText();
            setFetchTarget(fetchTargets, value, namespace);
        } else if (ctx.field() != null) {
            setAttributeFetch(fetchTargets, ctx.field().getText());
        } else { // e.g. (css, span, h2, h3, img, a_href)
            // Names in a list are parsed once each, in first-seen order, so "(img_src, a_href,
            // img_src)" adds two targets: img/src and a/href.
            List<TerminalNode> nodes = ctx.fields();
            List<String> names = new ArrayList<>();
            for (TerminalNode node : nodes) {
                String name = node.getText();
                if (!names.contains(name)) {
                    fetchTargets.add(parseFetchTarget(name));
                    names.add(name);
                }
            }
            names.clear();
        }

    }
    
    private FetchTarget parseFetchTarget(String nodeName) {
        // Splits at the first underscore: "a_href" gives key "a" and value "href", "img_data_src"
        // gives "img" and "data_src". The name must contain an underscore, since otherwise
        // substring(0, -1) throws.
        int indexOfUnderScore = nodeName.indexOf('_');
        String key = nodeName.substring(0, indexOfUnderScore);
        String value = nodeName.substring(indexOfUnderScore + 1, nodeName.length());
        // A key of "attribute" (any case) is accepted but warned about, because a name that starts
        // with a dot is read differently by the fetch clause.
        if (key.toLowerCase().equals("attribute")) {
            logger.log(Level.WARNING,
                    "Warning! While parsing grammar I found ''{0}'' in the fetch clause whereas it is most likely you meant ''.{1}''"
                    + " as one may forget the initial dot and that alters its interpretation. If this is not a mistake, you can ignore this warning. See Grammar below:\n"
                    + grammarText,
                    new Object[]{nodeName, nodeName});
        }
        return new FetchTarget(key, value);
    }

    @Override
    public void enterFromEnd(LinkFetchGrammarParser.FromEndContext ctx) {
        currentDirectiveNode().setSearchOrder(LinkDirective.SearchOrder.FROM_END);
        int count = Integer.parseInt(ctx.number().getText());
        currentDirectiveNode().setEnd(count);
    }

    @Override
    public void enterFromStart(LinkFetchGrammarParser.FromStartContext ctx) {
        currentDirectiveNode().setSearchOrder(LinkDirective.SearchOrder.FROM_START);
        int count = Integer.parseInt(ctx.number().getText());
        currentDirectiveNode().setEnd(count);
    }

    @Override
    public void enterRange(LinkFetchGrammarParser.RangeContext ctx) {
        // Both bounds are stored exactly as written, with no swapping or lower-bound check, unlike
        // the HTML and JSON range handling further down.
        String first = ctx.numberAt(0).getText();
        String last = ctx.numberAt(1).getText();
        int startPos = Integer.parseInt(first);
        int endPos = Integer.parseInt(last);
        currentDirectiveNode().setStart(startPos);
        currentDirectiveNode().setEnd(endPos);
    }
    
    @Override
    public void enterEmptyIndex(LinkFetchGrammarParser.EmptyIndexContext ctx) {
        currentDirectiveNode().setSearchOrder(LinkDirective.SearchOrder.FROM_START);
        // -1 denotes all
        currentDirectiveNode().setEnd(-1);
    }
    
    @Override
    public void enterExactIndex(LinkFetchGrammarParser.ExactIndexContext ctx) {
        int nth = Integer.parseInt(ctx.number().getText());
        currentDirectiveNode().setSearchOrder(LinkDirective.SearchOrder.FROM_START);
        // -1 denotes all
        currentDirectiveNode().setEnd(-1);
        // set the position of selection to be the nth matching html element
        currentDirectiveNode().setPosition(nth);
    }
    
    @Override
    public void enterDirect(LinkFetchGrammarParser.DirectContext ctx) {
        currentDirectiveNode().setIndirectMode(LinkDirective.IndirectMode.DIRECT);
    }
    
    @Override
    public void enterIndirect(LinkFetchGrammarParser.IndirectContext ctx) {
        currentDirectiveNode().setIndirectMode(LinkDirective.IndirectMode.INDIRECT);
    }
    
    @Override
    public void enterIndirectCall(LinkFetchGrammarParser.IndirectCallContext ctx) {
        if (ctx.labelRef() == null) { // inline call
            LinkDirective dir = new LinkDirective();
            dir.setRoot(rootDirective);
            currentDirectiveNode().addChild(dir);
            nestingLevel++;
        } else { // external call via labelid
            // A call by label id cannot be resolved yet, because the target may be declared later
            // in the grammar; it is queued along with the calling directive.
            int id = Integer.parseInt(ctx.labelRef().number().getText());
            PendingIndirectCall indirectCall = new PendingIndirectCall(id, currentDirectiveNode());
            LinkLabel currentLabel = currentDirectiveNode().getLabel();
            // Only directives with a positive label id take part in ordering; unlabelled (-1) or
            // zero-labelled callers are simply appended.
            if (currentLabel != null && currentLabel.getId() > 0) {
                // sort the pending-indirect-calls: put a call and any of 
                // its successive calls above it.
                int labelId = currentLabel.getId();
                int pendingItemPos = -1;
                PendingIndirectCall item;
                int i = 0;
                // Finds the first queued call whose target is this caller's own label and inserts
                // the new call before it. For example, if directive 3 already queued a call to
                // label 2 and directive 2 now calls label 4, the call 2→4 goes ahead of 3→2, so
                // calls out of a directive are processed before calls into it.
                while (i < pendingIndirects.size()) {
                    item = pendingIndirects.get(i);
                    if (item.labelId == labelId) {
                        pendingItemPos = i;
                        LinkLabel itemLabel = item.directive.getLabel();
                        // If that queued call came from the directive now being called, the two
                        // directives call each other; this is logged as SEVERE but not recorded in
                        // hasErrors.
                        if (itemLabel != null && itemLabel.getId() == id) {
                            logger.log(Level.SEVERE,
                                    "Incorrect indirect via-labelid calls in link-fetch grammar."
                                    + " Parent link-fetch directive with labelid {0} calls child link-fetch directive"
                                    + " of labelid {1} indirectly while this child also calls its parent (i.e. reverse call) which is"
                                    + " not allowed and can lead to undesired results. See grammar below:\n{2}",
                                    new Object[]{itemLabel.getId(), currentLabel,
                                        grammarText});
                        }
                        break;
                    }
                    i++;
                }
                if (pendingItemPos != -1) {
                    pendingIndirects.add(pendingItemPos, indirectCall);
                } else {
                    pendingIndirects.add(indirectCall);
                }
            } else {
                pendingIndirects.add(indirectCall);
            }
        }
    }
    
    @Override
    public void exitIndirectCall(LinkFetchGrammarParser.IndirectCallContext ctx) {
        // link-locator-ref and local tree are matched during exitStatement.
        if (ctx.labelRef() == null) { // only an inline call raised nestingLevel
            nestingLevel--;
        }
    }
    
    @Override
    public void enterProgrammatic(LinkFetchGrammarParser.ProgrammaticContext ctx) {
        currentDirectiveNode().setIndirectMode(LinkDirective.IndirectMode.INDIRECT_PROGRAMMATICALLY);
    }
    
    @Override
    public void enterFetchChain(LinkFetchGrammarParser.FetchChainContext ctx) {
        super.enterFetchChain(ctx);
    }
    
    @Override
    public void enterAbsolute(LinkFetchGrammarParser.AbsoluteContext ctx) {
    }
    
    @Override
    public void enterForm(LinkFetchGrammarParser.FormContext ctx) {
        LinkDirective directive = currentDirectiveNode();
        // by nature, the form directive is indirect
        directive.setIndirectMode(LinkDirective.IndirectMode.INDIRECT);
        FormDirective formDirective = new FormDirective();
        // get the target
        if (ctx.target() != null) {
            String target = ctx.target().targetValue().getText();
            formDirective.setSelector(stripEnclosingChars(target));
        }
        if (ctx.submission() != null) { // form submission
            // With a request body, the method comes from its own sub-rule and the body is
            // unquoted; without one, the whole value text is the method and the post action stays
            // null.
            String method;
            LinkFetchGrammarParser.ValueSpecContext valueCtx = ctx.submission().valueSpec();
            String body = null;
            if (valueCtx.requestBody() != null) {
                body = valueCtx.requestBody().stringLiteral().getText();
                body = stripEnclosingChars(body);
                method = valueCtx.method().getText();
            } else {
                method = valueCtx.getText();
            }
            formDirective.setMethod(method);
            formDirective.setPostAction(body);
        }
        directive.setForm(formDirective);
        // check that the target points to a form
        boolean hasForm = false;
        // Only locators closed earlier in the walk are seen here, so the goto expression must come
        // before the form part in the source for this check to find it.
        List<HtmlLocatorPath> elemPaths = directive.getLocators();
        if (elemPaths != null && !elemPaths.isEmpty()) {
            String name;
            for (HtmlLocatorPath path : elemPaths) {
                if (path == null) {
                    continue;
                }
                // A path with a tag name counts when the trimmed, lower-cased name contains "form"
                // anywhere (so "form.login" matches); a path without one counts only when its last
                // step is named exactly "form", ignoring case.
                name = path.getTagName();
                if (name == null) {
                    if (!path.isEmpty()) {
                        int size = path.size();
                        name = path.getStep(size - 1).getName();
                        if (name != null && name.toLowerCase().equals("form")) {
                            hasForm = true;
                            break;
                        }
                    }
                } else {
                    name = name.trim().toLowerCase();
                    if (name.contains("form")) {
                        hasForm = true;
                        break;
                    }
                }
                
            }
        }
        // A target with no form is logged and flagged, yet the form directive stays attached to
        // the directive.
        if (!hasForm) {
            logger.log(Level.SEVERE,
                    "To submit a form, the goto [.....] expression should point to a form e.g. " + 
                    " goto [abs ... -> 1:<form>] but this is not the case. If left as is, no form will be located." +
                    " See grammar below:\n{0}", grammarText);
            hasErrors = true;
        }
    }

    private String stripEnclosingChars(String value) {
        // Removes the first and last characters of a value such as "\"x\"", "'x'", "#x#", "~x~" or
        // "{x}". The value needs at least two characters: an empty one fails in charAt and a
        // single character fails in substring.
        int s = 0, e = value.length() - 1;
        char start = value.charAt(s), end = value.charAt(e);
        String stripped;
        // Unmatched ends raise an exception, except that an opening '{' or a closing '}' lets any
        // pair through.
        if (start != end && (start != '{' && end != '}')) {
            throw new RuntimeException("To remove enclosing characters from an enclosed string, the start character should be the same as the end character. If they are not thesame, it usually indicates an error in the string format. In this case start char = " + start + " while end char = " + end);
        }
        stripped = value.substring(1, value.length() - 1);
        // Only the escaped form of the enclosing character is unescaped, e.g. "\"say \\\"hi\\\"\""
        // gives say "hi"; other backslash sequences are left untouched.
        if (start == '"') { // may as well unescape any escaped double-quotation marks
            stripped = stripped.replaceAll("\\\\\"", "\"");
        } else if (start == '\'') {
            stripped = stripped.replaceAll("\\\\'", "'");
        } else if (start == '#') {
            stripped = stripped.replaceAll("\\\\#", "#");
        } else if (start == '~') {
            stripped = stripped.replaceAll("\\\\~", "~");
        } else if (start != '{') {
            logger.log(Level.WARNING, "Unexpected enclosing char:{0} dectected for: {1}. You can ignore this message. It is only intended for the grammar creator", new Object[]{start, value});
        }
        return stripped;
    }

    // when a string is of the form ${..}, this is taken as a runtime-var placeholder
    private String unwrapRuntimeVariable(String value) {
        // "${user.cookie}" gives "user.cookie"; null or any text not wrapped in "${" and "}"
        // throws, so header and cookie values marked as runtime variables must use that form.
        if (value != null && value.startsWith("${") && value.endsWith("}")) {
            value = value.substring(2, value.length() - 1);
        } else {
            throw new RuntimeException("Runtime variable expression must be of the form ${...} e.g. ${user.cookie}");
        }
        return value;
    }
    
    @Override
    public void enterCustomName(LinkFetchGrammarParser.CustomNameContext ctx) {
        String jsVarPrefix = "$jsvar:", htmlValPrefix = "$htmlval:";
        LinkFetchGrammarParser.CustomNameGroupContext groupCtx = ctx.customNameGroup();
        // The extension sub-context exists only inside a name group, so it is null whenever the
        // group is absent.
        LinkFetchGrammarParser.CustomNameExtContext extNameCtx = groupCtx == null ? null : ctx.customNameGroup().customNameExt();
        LinkFetchGrammarParser.CustomNameValueContext ctx2 = ctx.customNameValue();
        CustomFileNameDirective directive;
        // get the extension name, if available, to use
        String desiredExtension = null;
        // Only an explicitly written custom extension is unquoted and passed on; the other
        // extension choices are recorded later as an extension source.
        if (extNameCtx != null && extNameCtx.customExtension() != null) { // custom extension name is given.
            desiredExtension = stripEnclosingChars(extNameCtx.getText());
        }
        if (ctx2.workoutName() != null) {
            directive = CustomFileNameDirective.ofWorkout(desiredExtension);
        } else if (ctx2.stringLiteral() != null) {
            String text = ctx2.stringLiteral().getText();
            text = stripEnclosingChars(text);
            directive = CustomFileNameDirective.ofText(text ,desiredExtension);
        } else if (ctx2.regexExpr() != null) { // regex expression
            LinkFetchGrammarParser.RegexExprContext regexExprCtx = ctx2.regexExpr();
            String text = regexExprCtx.getText();
            // A regex position below 1 is only warned about; the full regex text is still passed
            // on unchanged.
            int position = Integer.parseInt(regexExprCtx.number().getText());
            if (position < 1) {
                logger.log(Level.WARNING, "Regex expression position value should begin from 1. 0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", text);
            }
            directive = CustomFileNameDirective.ofRegex(text, desiredExtension);
        } else if (ctx2.jsVariable() != null) { // js variable expression e.g. $jsvar:/^regex$/
            String text = ctx2.getText();
            // Removes the prefix plus one delimiter character at each end: "$jsvar:/^img_\\d+$/"
            // has a 7-character prefix, so substring(8, length - 1) gives "^img_\\d+$".
            text = text.substring(jsVarPrefix.length() + 1, text.length() -1);
            directive = CustomFileNameDirective.ofJsVariable(text, desiredExtension);
        } else if (ctx2.htmlValue() != null) { // html value
            TerminalNode fieldNode = ctx2.htmlValue().field();
            TerminalNode attributeNameNode = ctx2.htmlValue().attributeName();
            LinkFetchGrammarParser.RegexExprContext exprCtx = ctx2.htmlValue().regexExpr();
            String text;
            // The HTML value is taken from the field, the attribute name or a regex, in that order
            // of preference; a value with none of them throws.
            if (fieldNode != null) {
                text = fieldNode.getText();
            } else if (attributeNameNode != null) {
                text = attributeNameNode.getText();
            } else if (exprCtx != null) {
                text =  exprCtx.getText();
                int position = Integer.parseInt(exprCtx.number().getText());
                if (position < 1) {
                    logger.log(Level.WARNING, "Regex expression position value should begin from 1. 0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", text);
                }
            } else {
                String temp = ctx2.htmlValue().getText();
                throw new RuntimeException("Unsupported custom name parameter value: " + temp);
            }
            // Uses the selector left by the last selector range exited before this callback;
            // because this is an enter callback, any selector range nested inside this custom name
            // has not been visited yet.
            directive = CustomFileNameDirective.ofHtmlValue(text, desiredExtension, pendingSelector);
            pendingSelector = null; // reset for next use
        } else {
            throw new RuntimeException("unexpected custom-name value in custom name expression parsing. Culprit: " + ctx.getText());
        }
        // A workout marker on the group wins over the extension sub-rule; when neither is present,
        // no extension source is set.
        if (groupCtx != null && groupCtx.workout() != null) {
            directive.setExtensionSource("workoutExtension");
        } else if (extNameCtx != null) {
            if (extNameCtx.workout() != null) {
                directive.setExtensionSource("workoutExtension");
            } else if (extNameCtx.fromUrl() != null) { // derive from url if possible
                directive.setExtensionSource("fromUrl");
            } else if (extNameCtx.customExtension() != null) {
                directive.setExtensionSource("customExt");
            } else if (extNameCtx.fromContentType() != null) {
                directive.setExtensionSource("fromContentType");
            } else if (extNameCtx.none() != null) { // none
                directive.setExtensionSource("none");
            }
            
        }
        currentDirectiveNode().setCustomFileName(directive);
    }
    
    @Override
    public void enterFormParam(LinkFetchGrammarParser.FormParamContext ctx) {
        FormParameter param;
        // Each parameter rule yields exactly one FormParameter, appended to the form spec of the
        // resolved directive; the fallback branch throws, since the parser allows only the listed
        // alternatives.
        if (ctx.allParams() != null) {
            param = FormParameter.allFields();
        } else if (ctx.fieldReference() != null) {
            String paramName = ctx.fieldReference().getText();
            // Field references may be quoted or bare: "$\"user name\"" becomes "user name" and
            // "$token" becomes "token".
            if (paramName.startsWith("$\"")) {
                paramName = paramName.substring(2, paramName.length() -1);
            } else if (paramName.startsWith("$")) {
                paramName = paramName.substring(1);
            }
            param = FormParameter.ofFieldReference(paramName);
        } else if (ctx.namedParam() != null) {
            String name = stripEnclosingChars(ctx.namedParam().paramName().getText());
            String fullValueText  = ctx.namedParam().paramValue().getText();
            String value = fullValueText;
            LinkFetchGrammarParser.FormParamValueContext valueCtx = ctx.namedParam().paramValue();
            if (valueCtx.stringLiteral() != null) { // plain text
                param = FormParameter.ofText(name, stripEnclosingChars(value));
            } else if (valueCtx.regexExpr() != null) { // regex expr
                // For regex values the whole value text, not just the pattern, is stored, matching
                // how custom names and web-API parameters keep regex text.
                param = FormParameter.ofRegex(name, value);
            } else if (valueCtx.htmlValue() != null) { // html selector
                TerminalNode fieldNode = valueCtx.htmlValue().field();
                TerminalNode attributeNameNode = valueCtx.htmlValue().attributeName();
                LinkFetchGrammarParser.RegexExprContext exprCtx = valueCtx.htmlValue().regexExpr();
                if (fieldNode != null) {
                    value = fieldNode.getText();
                } else if (attributeNameNode != null) {
                    value = attributeNameNode.getText();
                } else if (exprCtx != null) {
                    value = exprCtx.getText();
                    int position = Integer.parseInt(exprCtx.number().getText());
                    if (position < 1) {
                        logger.log(Level.WARNING, "Regex expression position value should begin from 1. 0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", value);
                    }
                } else {
                    throw new RuntimeException("Unsupported form parameter value: " + ctx.namedParam().paramValue().getText());
                }
                // As in enterCustomName, this is an enter callback, so pendingSelector holds
                // whatever the last selector range exited before this parameter left there.
                param = FormParameter.ofHtmlValue(name, value, pendingSelector);
                pendingSelector = null; // reset for next use
            } else {
                throw new RuntimeException("Invalid custom parameter expression: " + ctx.namedParam().getText());
            }
        } else {
            // this should not happen
            throw new RuntimeException("Code should not reach here. This means that the form parameters parsing is messed up. This error should not be ignored! Form params: " +
                    getSourceText((ParserRuleContext) ctx.getParent()));
        }
        currentDirectiveNode().getFormSpec().getParams().add(param);
    }
    
    @Override
    public void enterWebApi(LinkFetchGrammarParser.WebApiContext ctx) {
        // Like forms, a web-API call forces the directive into INDIRECT mode; the target URL is
        // always unquoted, so the target sub-rule must be present.
        LinkDirective directive = currentDirectiveNode();
        // by nature, the web-api directive is indirect
        directive.setIndirectMode(LinkDirective.IndirectMode.INDIRECT);
        WebApiDirective webApi = new WebApiDirective();
        webApi.setUrl(stripEnclosingChars(ctx.target().targetValue().getText()));
        // Without a request spec, the method and body are left as the WebApiDirective defaults.
        if (ctx.requestSpec() != null) { // method and possibly request-body 
            LinkFetchGrammarParser.ValueSpecContext valueCtx = ctx.requestSpec().valueSpec();
            String method;
            String body = null;
            if (valueCtx.requestBody() != null) {
                body = valueCtx.requestBody().stringLiteral().getText();
                body = stripEnclosingChars(body);
                method = valueCtx.method().getText();
            } else {
                method = valueCtx.getText();
            }
            webApi.setRequestMethod(method);
            webApi.setBody(body);
        }
        directive.setWebApi(webApi);
    }
    
    @Override
    public void enterWebApiParam(LinkFetchGrammarParser.WebApiParamContext ctx) {
    }

    @Override
    public void exitWebApiParam(LinkFetchGrammarParser.WebApiParamContext ctx) {
        String jsVarPrefix = "$jsvar:", htmlValPrefix = "$htmlval:";
        String name = stripEnclosingChars(ctx.apiParamName().getText());
        String value = ctx.apiParamValue().getText();
        WebApiParameter param;
        // The order of checks matters: a regex sub-rule is tested first, then the text prefixes
        // for JS variables and HTML values, and anything left is treated as a quoted literal and
        // unquoted.
        if (ctx.apiParamValue().regexExpr() != null) {
            LinkFetchGrammarParser.RegexExprContext regexExprCtx = ctx.apiParamValue().regexExpr();
            value = regexExprCtx.getText();
            int position = Integer.parseInt(regexExprCtx.number().getText());
            if (position < 1) {
                logger.log(Level.WARNING, "Regex expression position value should begin from 1. 0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", value);
            }
            param = WebApiParameter.ofRegex(name, value);
        } else if (value.startsWith(jsVarPrefix)) {
            // Drops the prefix and one delimiter at each end, e.g. "$jsvar:/token/" gives "token".
            value = value.substring(jsVarPrefix.length() + 1, value.length() - 1);
            param = WebApiParameter.ofJsVariable(name, value);
        } else if (value.startsWith(htmlValPrefix)) {
            String content;
            TerminalNode fieldNode = ctx.apiParamValue().htmlValue().field();
            TerminalNode attributeNameNode = ctx.apiParamValue().htmlValue().attributeName();
            LinkFetchGrammarParser.RegexExprContext exprCtx = ctx.apiParamValue().htmlValue().regexExpr();
            if (fieldNode != null) {
                content = fieldNode.getText();
            } else if (attributeNameNode != null) {
                content = attributeNameNode.getText();
            } else if (exprCtx != null) {
                content = exprCtx.getText();
                int position = Integer.parseInt(exprCtx.number().getText());
                if (position < 1) {
                    logger.log(Level.WARNING, "Regex expression position value should begin from 1. 0 and below are not accepted and may lead to wrong interpretations. RegexExpr: {0}", content);
                }
            } else {
                throw new RuntimeException("Unsupported web api parameter value: " + value);
            }
            param = WebApiParameter.ofHtmlValue(name, content, pendingSelector);
            pendingSelector = null;
        } else {
            value = stripEnclosingChars(value);
            param = WebApiParameter.ofText(name, value);
        }
        // Parameters are appended to the web-API spec of the resolved directive, so this relies on
        // enterWebApi having created that spec on the same directive.
        currentDirectiveNode().getWebApiSpec().getParams().add(param);
    }
    
    @Override
    public void enterSelectorRange(LinkFetchGrammarParser.SelectorRangeContext ctx) {
        inSelectorRange = true;
    }

    @Override
    public void exitSelectorRange(LinkFetchGrammarParser.SelectorRangeContext ctx) {
        inSelectorRange = false;
    }
    
    @Override
    public void enterTagName(LinkFetchGrammarParser.TagNameContext ctx) {
        // Marks the directive as tagged and stores the tag text exactly as written, without
        // unquoting.
        currentDirectiveNode().setTagged(true);
        currentDirectiveNode().setTagName(ctx.getText());
    }
    
    @Override
    public void enterHtmlTag(LinkFetchGrammarParser.HtmlTagContext ctx) {
        // Each HTML tag starts a fresh path; the selector, option and locator callbacks inside it
        // all write to this object until exitHtmlTag files it.
        currentSelector = new HtmlLocatorPath();
    }

    @Override
    public void enterHtmlSelector(LinkFetchGrammarParser.HtmlSelectorContext ctx) {
        // The selector text is always unquoted, whichever alternative matched, so every selector
        // form must have enclosing characters.
        String selector = stripEnclosingChars(ctx.getText());
        if (ctx.stringLiteral() != null) {
            ;
        }
        currentSelector.setTagName(selector);
    }

    @Override
    public void enterHtmlOption(LinkFetchGrammarParser.HtmlOptionContext ctx) {
        if (ctx.descendant() != null) {
            currentSelector.setDescendant(true);
        }
    }

    @Override
    public void exitHtmlTag(LinkFetchGrammarParser.HtmlTagContext ctx) {
        // The target is chosen by priority: a link selector's attribute filter first, then a
        // pending selector inside a selector range, else the directive's own locators. Clearing
        // the field afterwards means a locator outside any tag fails instead of reusing an old
        // path.
        if (inAttributeContext) {
            currentDirectiveNode().getAttributeFilter().addAttributeSelector(currentSelector);
        } else if (inSelectorRange) {
            pendingSelector = currentSelector;
        } else {
            currentDirectiveNode().getLocators().add(currentSelector);
        }
        currentSelector = null;
    }
    
    @Override
    public void enterWait(LinkFetchGrammarParser.WaitContext ctx) {
        LinkDirective current = currentDirectiveNode();
        // Units are told apart by first letter only: "2 min" or "2 m" gives 120 seconds, "1 h"
        // gives 3600, and any other unit keeps the number as seconds.
        int amount = Integer.parseInt(ctx.number().getText());
        String durption = ctx.timeUnit().getText().toLowerCase();
        if (durption.startsWith("m")) {
            amount *= 60;
        } else if (durption.startsWith("h")) {
            amount *= (60 * 60);
        }
        WaitDirective wait = new WaitDirective();
        wait.setSeconds(amount);
        // A wait without the after-navigation marker is treated as happening before navigation;
        // the two flags are never both set.
        if (ctx.afterNavigation() == null) {
            wait.setBeforeNavigation(true);
        } else {
            wait.setAfterNavigation(true);
        }
        current.addWait(wait);
    }
    
    @Override
    public void enterStatement(LinkFetchGrammarParser.StatementContext ctx) {
        // Logs the exact source slice at FINE level, whitespace included, which getText would
        // drop.
        String srcText = getSourceText(ctx);
        logger.log(Level.FINE, "parsed:{0}", srcText);
    }
    
    @Override
    public void exitStatement(LinkFetchGrammarParser.StatementContext ctx) {
        // Captured before the loop empties the queue, because the inner-grammar step below needs
        // to know whether this statement had any label calls.
        boolean hadPendingIndirects = !pendingIndirects.isEmpty();
        if (!pendingIndirects.isEmpty()) { // pending directives to be linked via labelid
            Iterator<PendingIndirectCall> iter = pendingIndirects.iterator();
            PendingIndirectCall pi;
            // find and ensure that every pending indirect call 
            // does indeed have a corresponding link-directive with 
            // a matching label-id. Finally, include a copy of it as a child
            // for later execution
            while (iter.hasNext()) {
                pi = iter.next();
                int labelId = pi.labelId;
                LinkDirective parentDirective = pi.directive;
                // prevent a fetch directive from fetching via its own label-id.
                LinkLabel parentLabel = parentDirective.getLabel();
                // Calling one's own label is logged and flagged but still resolved below, so the
                // directive gets a copy of itself as a child.
                if (parentLabel != null && labelId != -1 && parentLabel.getId() == labelId) {
                    logger.log(Level.WARNING, "A fetch directive is trying to indirectly fetch via its own label-id of {0} which is not allowed. See grammar below:\n{1}",
                            new Object[]{parentLabel.getId(), grammarText});
                    hasErrors = true;
                }
                // Only top-level directives and their next chains are searched, so labels set on
                // inline children or siblings are not found.
                List<LinkDirective> matched = PendingIndirectCall.findDirectivesByLabelId(rootDirective,
                        labelId);
                int size = matched.size();
                if (size > 1) {
                    logger.log(Level.WARNING, "Two or more link fetch directives may have the same label id. See grammar below:\n{0}", grammarText);
                    hasErrors = true;
                }
                if (size == 0) {
                    logger.log(Level.WARNING, "You have programmed a fetch directive to use a label-id of {0} which does not exist. See grammar below:\n{1}",
                            new Object[]{labelId, grammarText});
                    hasErrors = true;
                }
                // When several directives share the label, the first one found is used; a copy is
                // attached so the original stays where it was declared.
                if (size > 0) {
                    // get the first matched link-directive with matching label.
                    LinkDirective matchedDir = matched.get(0);
                    matchedDir = matchedDir.copy();
                    // clear out any labelids lest they mess up the label-mapping in root-directive
                    clearLabelIds(matchedDir);
                    parentDirective.addChild(matchedDir);
                }
                
                // Every queued call is removed whether or not it matched, so each call is resolved
                // or reported only once.
                iter.remove();
            } // end pending indirects loop        
        } // end !pending-indirects.empty
        
        // ensure that every used connection id has been declared
        for (Integer id : usedConnectionIds) {
            if (!declaredConnectionIds.contains(id)) {
                logger.log(Level.WARNING, "The connection id of {0} is being used but hasn''t been declared in the list of connection-property-ids. See grammar below:\n{1}",
                        new Object[]{id, grammarText});
                hasErrors = true;
            }
        }
        
        // now its time to interweave inner grammar-blocks to the tree-structure.
        if (innerGrammarDirectives != null) {
            // only process inner-grammars if grammar is simple.
            if (!hadPendingIndirects) {
                List<LinkDirective> rootDirectives = rootDirective.getDirectives();
                List<LinkDirective> alternativeDirectives = new ArrayList<>();
                LinkDirective alternativeDirective;
                // Copies every directive in the chain after each recorded head, marks them as
                // alternatives and inserts them right after the head. For example, with head H
                // whose chain is H→A→B and a root list [H, X], the list becomes [H, A', B', X].
                for (LinkDirective head : innerGrammarDirectives) {
                    // the head is for referencing only.
                    LinkDirective dir = head.getNext();
                    while (dir != null) {
                        alternativeDirective = dir.copy();
                        alternativeDirective.setAlternative(true);
                        alternativeDirectives.add(alternativeDirective);
                        dir = dir.getNext();
                    }
                    if (!alternativeDirectives.isEmpty()) {
                        int idx = rootDirectives.indexOf(head) + 1;
                        rootDirectives.addAll(idx, alternativeDirectives);
                        alternativeDirectives.clear();
                    }                    
                }
            } else {
                logger.warning("expandInnerGrammars directive ignored because this grammar is complex since it contains a fetch directive via labelid.");
            }
        }
    }

    private void clearLabelIds(LinkDirective dir) {
        // Clears the label on the given directive and on every directive reached through getNext;
        // children and siblings keep theirs.
        dir.setLabel((LinkLabel) null);
        while (dir.getNext() != null) {
            dir = dir.getNext();
            dir.setLabel((LinkLabel) null);
        }
    }
    
    @Override
    public void enterDirectiveFlags(LinkFetchGrammarParser.DirectiveFlagsContext ctx) {
        boolean expandInnerGrammars = false;
        LinkDirective directive = currentDirectiveNode();
        List<LinkFetchGrammarParser.DirectiveFlagContext> flags = ctx.directiveFlag();
        if (flags != null && !flags.isEmpty()) {
            // Distinct and sorted are set on both the directive and its statement head; the
            // continue statements mean one flag context is read for at most one of the three
            // flags.
            for (LinkFetchGrammarParser.DirectiveFlagContext flag : flags) {
                // these flags apply to the directive and to the head of its statement
                if (flag.distinct() != null) {
                    directive.setDistinct(true);
                    directive.getHead().setDistinct(true);
                    continue;
                }
                if (flag.sorted() != null) {
                    directive.setSorted(true);
                    directive.getHead().setSorted(true);
                    continue;
                }
                if (flag.expandInnerGrammars() != null) {
                    expandInnerGrammars = true;
                }
            }
        }
        // Recording is deferred: the head is only stored here, and the copies are made when the
        // statement exits.
        if (expandInnerGrammars) {
            if (innerGrammarDirectives == null) {
                innerGrammarDirectives = new ArrayList<>();
            }
            // expanded when the statement is exited
            innerGrammarDirectives.add(directive.getHead());
        }
    }
    
    @Override
    public void enterStatementConnector(LinkFetchGrammarParser.StatementConnectorContext ctx) {
        // start a new top-level directive
        if (ctx.orKeyword() != null) {
            currentDirective = new LinkDirective();
            currentDirective.setRoot(rootDirective);
            currentDirective.setAlternative(true);
            rootDirective.getDirectives().add(currentDirective);
            nestingLevel = 0;
        } else {
            if (ctx.andKeyword() == null) {
                throw new IllegalStateException("an alternative of 'and' or 'or' must be specified here");
            }
            currentDirective = new LinkDirective();
            currentDirective.setRoot(rootDirective);
            rootDirective.getDirectives().add(currentDirective);
            nestingLevel = 0;
        }
    }
    
    @Override
    public void enterDirectiveConnector(LinkFetchGrammarParser.DirectiveConnectorContext ctx) {
        // attach a new sibling directive to the owner of the current one
        LinkDirective owner = currentDirective;
        if (owner.isSibling()) {
            owner = owner.getSiblingOwner();
        }
        // "and" and "also" give a plain sibling, "or" and "else" an alternative one; any other
        // connector throws.
        if (ctx.orKeyword() == null && ctx.elseKeyword() == null) {
            if (ctx.andKeyword() == null && ctx.alsoKeyword() == null) {
                throw new IllegalStateException("an alternative of ('and' | 'or') or ('else' | 'also')  must be specified here");
            }
            currentDirective = new LinkDirective();
        } else {
            currentDirective = new LinkDirective();
            currentDirective.setAlternative(true);
        }
        // The owner's count rises with each sibling it gains, which currentDirectiveNode uses to
        // select that sibling.
        depthTracker.increment(owner);
        owner.addSibling(currentDirective);
    }
    
    @Override
    public void enterAbsoluteMarker(LinkFetchGrammarParser.AbsoluteMarkerContext ctx) {
    }
    
    @Override
    public void enterConnectionOptions(LinkFetchGrammarParser.ConnectionOptionsContext ctx) {
        super.enterConnectionOptions(ctx);
    }
    
    @Override
    public void enterHtmlAttribute(LinkFetchGrammarParser.HtmlAttributeContext ctx) {
        super.enterHtmlAttribute(ctx);
    }
    
    @Override
    public void exitHtmlAttribute(LinkFetchGrammarParser.HtmlAttributeContext ctx) {
        // The key is stored as written while the value is unquoted; a required marker also records
        // the name as required on the tag.
        String name = ctx.attributeKey().getText();
        String value = ctx.attributeValue().getText();
        value = stripEnclosingChars(value);
        currentHtmlTag.getAttributeMap().put(name, value);
        if (ctx.attributeValue().required() != null) {
            currentHtmlTag.markAttributeRequired(name);
        }
    }

    @Override
    public void enterHtmlLocator(LinkFetchGrammarParser.HtmlLocatorContext ctx) {        
        // Each locator starts a fresh tag; relative means relative to the parent element, and
        // exactly one of the index forms sets the locator type.
        currentHtmlTag = new HtmlLocator();
        if (ctx.relative() != null) { // relative to parent
            currentHtmlTag.setRelative(true);
        }
        LinkFetchGrammarParser.HtmlLocatorIndexContext indexCtx = ctx.locatorIndex();
        if (indexCtx.all() != null) {
            currentHtmlTag.setLocatorType(LocatorType.ALL);
            // index = -1 denotes 'all'
            currentHtmlTag.setIndex(-1);
        } else if (indexCtx.single() != null) {
            currentHtmlTag.setLocatorType(LocatorType.SINGLE_ELEMENT);
            int index = Integer.parseInt(indexCtx.single().number().getText());
            // index starts from 1 rather than 0
            if (index < 1) {
                logger.log(Level.WARNING,
                        "The least index for any html tag location in a link-fetch grammar is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{index, grammarText});
                index = 1; // just default to a sane value
            }
            currentHtmlTag.setIndex(index);
        } else if (indexCtx.range() != null) {
            currentHtmlTag.setLocatorType(LocatorType.RANGE_OF_ELEMENTS);
            List<TerminalNode> list = indexCtx.range().numbers();
            int start = Integer.parseInt(list.get(0).getText());
            int end = Integer.parseInt(list.get(1).getText());
            // Ranges may be written in either direction, "12-1" becomes 1..12; a start below 1 is
            // logged and raised to 1, so "0-5" becomes 1..5.
            if (start > end) {
                // swap the values; 
                // this will also allow decreasing ranges like 12-1
                int temp = start;
                start = end;
                end = temp;
            }
            // index starts from 1 rather than 0
            if (start < 1) {
                logger.log(
                        Level.WARNING, 
                        "The starting number/location for html tags in a link-fetch grammar is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{start, grammarText});
                start = 1;
            }
            currentHtmlTag.setRangeStart(start);
            currentHtmlTag.setRangeEnd(end);
        } else if (indexCtx.discrete() != null) {
            currentHtmlTag.setLocatorType(LocatorType.DISCRETE_ELEMENTS);
            List<TerminalNode> list = indexCtx.discrete().numbers();
            // A TreeSet sorts the indices and drops duplicates, so "3,1,3" becomes {1, 3}; values
            // below 1 are logged but kept.
            TreeSet<Integer> indices = new TreeSet<>();
            for (TerminalNode indexNode : list) {
                indices.add(Integer.parseInt(indexNode.getText()));
            }
            // index starts from 1 rather than 0, so warn if index is below 1.
            if (!indices.isEmpty() && indices.first() < 1) {
                logger.log(Level.WARNING,
                        "The starting number/location for html tags is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{indices.first(), grammarText});
            }
            currentHtmlTag.setDiscreteIndices(indices);
        }
        // The tag name is stored unchanged after the index has been read.
        currentHtmlTag.setName(ctx.tagName().getText());
    }
    
    @Override
    public void exitHtmlLocator(LinkFetchGrammarParser.HtmlLocatorContext ctx) {
        // The finished tag is appended to the open selector path, so a locator must sit inside an
        // HTML tag; a relative path makes every tag added to it relative too.
        if (currentHtmlTag != null) {
            if (currentSelector.isRelative()) {
                currentHtmlTag.setRelative(true);
            }
            currentSelector.addElement(currentHtmlTag);
            currentHtmlTag = null;
        }
    }
    
    @Override
    public void enterJsonLocator(LinkFetchGrammarParser.JsonLocatorContext ctx) {
        // A JSON locator is a single path; keys and elements append to it in source order.
        currentJsonTrace = new JsonPathStep();
    }
    
    @Override
    public void enterJsonKey(LinkFetchGrammarParser.JsonKeyContext ctx) {
        currentJsonElement = new JsonLocator();
        // A key's leading dot sets relativity on the whole trace, not on the key itself, and every
        // element entered later in the same trace is then relative.
        currentJsonTrace.setRelative(ctx.relativeDot() != null);
        currentJsonElement.setName(ctx.keyName().getText());
        // all dot-elements are optional
        currentJsonElement.setOptional(true);
        // not yet added to any parent
    }

    @Override
    public void enterJsonElement(LinkFetchGrammarParser.JsonElementContext ctx) {
        currentJsonElement = new JsonLocator();
        String name;
        if (currentJsonTrace.isRelative() || ctx.relativeMark() != null) {
            currentJsonElement.setRelative(true);
        }
        
        LinkFetchGrammarParser.JsonElementValueContext valueCtx = ctx.elementValue();
        name = valueCtx.getText();
        // String and wildcard names are unquoted, while other element values are kept as written.
        if (valueCtx.stringLiteral() != null) {
            name = stripEnclosingChars(name);
        } else if (valueCtx.wildcard() != null) { // wildcard
            name = stripEnclosingChars(name);
            currentJsonElement.setWildcard(true);
        }
        currentJsonElement.setName(name);
    }

    @Override
    public void enterJsonIndex(LinkFetchGrammarParser.JsonIndexContext ctx) {
        LinkFetchGrammarParser.JsonIndexContext indexCtx = ctx;
        // Uses the same 1-based rules as HTML locators: "all" is -1, a single index below 1
        // becomes 1, ranges are swapped and their start raised to 1, and discrete indices are
        // sorted and deduplicated.
        if (indexCtx.allIndex() != null) {
            currentJsonElement.setLocatorType(LocatorType.ALL);
            currentJsonElement.setIndex(-1);
        } else if (indexCtx.singleIndex() != null) {
            currentJsonElement.setLocatorType(LocatorType.SINGLE_ELEMENT);
            int index = Integer.parseInt(indexCtx.singleIndex().indexNumber().getText());
            // index starts from 1 rather than 0
            if (index < 1) {
                logger.log(Level.WARNING,
                        "The least index for any json element location in a link-fetch grammar"
                        + " is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{index, grammarText});
                index = 1; // just default to a sane value
            }
            currentJsonElement.setIndex(index);
        } else if (indexCtx.rangeIndex() != null) {
            currentJsonElement.setLocatorType(LocatorType.RANGE_OF_ELEMENTS);
            List<TerminalNode> list = indexCtx.rangeIndex().indexNumbers();
            int start = Integer.parseInt(list.get(0).getText());
            int end = Integer.parseInt(list.get(1).getText());
            if (start > end) { // swap the values; allow decreasing ranges e.g. 12-1
                int temp = start;
                start = end;
                end = temp;
            }
            // index starts from 1 rather than 0
            if (start < 1) {
                logger.log(Level.WARNING, "The starting index/location for json"
                        + " elements in a link-fetch grammar is 1 and you have set"
                        + " {0}. See grammar below:\n{1}",
                        new Object[]{start, grammarText});
                start = 1;
            }
            currentJsonElement.setRangeStart(start);
            currentJsonElement.setRangeEnd(end);
        } else if (indexCtx.discreteIndex() != null) {
            currentJsonElement.setLocatorType(LocatorType.DISCRETE_ELEMENTS);
            List<TerminalNode> list = indexCtx.discreteIndex().indexNumbers();
            TreeSet<Integer> indices = new TreeSet<>();
            for (TerminalNode indexNode : list) {
                indices.add(Integer.parseInt(indexNode.getText()));
            }
            // index starts from 1 rather than 0, so warn if index is below 1.
            if (!indices.isEmpty() && indices.first() < 1) {
                logger.log(Level.WARNING,
                        "The starting index/location for json elements in a link-fetch"
                        + " grammar is 1 and you have set {0}. See grammar below:\n{1}",
                        new Object[]{indices.first(), grammarText});
            }
            currentJsonElement.setDiscreteIndices(indices);
        }
    }
    
    @Override
    public void exitJsonKey(LinkFetchGrammarParser.JsonKeyContext ctx) {
        // Moves the closed element into the trace and clears the field so a stray index cannot
        // change it afterwards.
        currentJsonTrace.addLocator(currentJsonElement);
        currentJsonElement = null;
    }
    
    @Override
    public void exitJsonElement(LinkFetchGrammarParser.JsonElementContext ctx) {
        currentJsonTrace.addLocator(currentJsonElement);
        currentJsonElement = null;
    }
    
    @Override
    public void exitJsonLocator(LinkFetchGrammarParser.JsonLocatorContext ctx) {
        
        System.out.println("currJsonElemTrace: " + currentJsonTrace);
        
        // The finished trace is attached to the resolved directive; a directive may collect
        // several traces.
        currentDirectiveNode().getJsonTraces().add(currentJsonTrace);
        currentJsonTrace = null;
    }
    
    @Override
    public void enterConnectionRef(LinkFetchGrammarParser.ConnectionRefContext ctx) {
        // update connection-ref of current directive
        int connectionId = Integer.parseInt(ctx.number().getText());
        if (inNegatedFilter) {
           currentDirectiveNode().addNegatedConnectionId(connectionId); 
        } else {
            currentDirectiveNode().addConnectionId(connectionId);
        }
        // remember it: used later to match with declared connection ids.
        usedConnectionIds.add(connectionId);
    }

    @Override
    public void enterRemoveFilter(LinkFetchGrammarParser.RemoveFilterContext ctx) {
        LinkDirective current = currentDirectiveNode();
        // "only those" keeps matching items only; "remove any" drops matching items.
        if (ctx.onlyThose() != null) { // exclude all others
            current.setFilterMode(LinkDirective.FilterMode.INCLUSION);
        } else if (ctx.removeAny() != null) { // exclude all that match
            current.setFilterMode(LinkDirective.FilterMode.EXCLUSION);
        } else {
            throw new IllegalStateException("an alternative of either 'only those' or 'remove any' must be specifed if a remove expression is present");
        }
    }
    
    @Override
    public void enterRegexFilter(LinkFetchGrammarParser.RegexFilterContext ctx) {
        String regexFilter = null;
        // The filter is stored only when an id is present and is always unquoted; without one the
        // directive keeps its existing filter.
        if (ctx.id() != null) {
            regexFilter = ctx.id().getText();
            regexFilter = stripEnclosingChars(regexFilter);
            System.out.println("regexFilter: " + regexFilter);
            currentDirectiveNode().setRegexFilter(regexFilter);
        }
    }
    
    @Override
    public void enterLinkSelector(LinkFetchGrammarParser.LinkSelectorContext ctx) {
        // Stays true until exitLinkSelector, so key/value pairs and HTML tags inside the selector
        // build the attribute filter instead of the directive's own data.
        inAttributeContext = true;
        NextPageDirective nextPage = new NextPageDirective();
        if (ctx.linkTag() != null) { // link tag e.g.  <{'a' rel='next'}>
            LinkFetchGrammarParser.LinkSelectorTagContext selectorCtx = ctx.linkTag();
            FetchTarget target;
            // The fetch target defaults to "a_href", i.e. key "a" and value "href", when no tag
            // field is given.
            if (selectorCtx.tagField() != null) {
               target = parseFetchTarget(selectorCtx.tagField().getText());
            } else {
               target = parseFetchTarget("a_href"); // default is link-href such as a_href
            }
            nextPage.setTarget(target);
            if (selectorCtx.recursive() != null) { // recursive pagination
                nextPage.setRecursive(true);
            }
        } else if (ctx.staticSelector() != null) { // static selector e.g. <#moreImages>
            // A static selector is unquoted and used as-is for finding the next page, with no
            // fetch target set.
            nextPage.setNextSelector(stripEnclosingChars(ctx.staticSelector().quotedText().getText()));
        }
        LinkDirective current = currentDirectiveNode();
        if (ctx.negation() != null) { // negated
            current.setNegated(true);
        }
        current.addNextPage(nextPage);
    }
    
    @Override
    public void exitLinkSelector(LinkFetchGrammarParser.LinkSelectorContext ctx) {
        inAttributeContext = false;
    }
    
    @Override
    public void enterNamespace(LinkFetchGrammarParser.NamespaceContext ctx) {
        String namespace = ctx.stringLiteral().getText();
        // Only directives already in the root list receive the namespace, so directives added by
        // later statement connectors do not get it.
        for (LinkDirective dir  : rootDirective.getDirectives()) {
            dir.setNamespace(stripEnclosingChars(namespace));
        }
    }
    
    @Override
    public void enterConnectionDecl(LinkFetchGrammarParser.ConnectionDeclContext ctx) {
        int id = Integer.parseInt(ctx.connectionId().getText());
        // Declaring an id makes it current for the connection option callbacks that follow; a
        // repeated id replaces the stored properties and is also flagged.
        currentConnectionId = id;
        rootDirective.getConnectionPropertiesMap().put(currentConnectionId,
                new ConnectionProperties(currentConnectionId));
        if (declaredConnectionIds.contains(id)) {
            logger.log(
                    Level.WARNING,
                    "A connection property id of {0} has already been declared and hence there will be a clash of ids. You should change this id to another value. See grammar below:\n{1}",
                    new Object[]{id, grammarText});
            hasErrors = true;
        }
        // record it for later matching
        declaredConnectionIds.add(id);
    }
    
    @Override
    public void enterRequestMethod(LinkFetchGrammarParser.RequestMethodContext ctx) {
        // Like the other connection callbacks, this needs a declaration entered earlier; without
        // one the map lookup returns null.
        currentConnectionProperties().setRequestMethod(ctx.methodName().getText());
    }
    
    @Override
    public void enterHeader(LinkFetchGrammarParser.HeaderContext ctx) {
        String key = ctx.entryName().getText();
        String value = ctx.entryValue().getText();
        // A value written as a runtime variable keeps only its name, e.g. "${session.id}" becomes
        // "session.id", and is flagged so it can be looked up at run time; other values are
        // unquoted.
        boolean isRuntimeVariable = ctx.entryValue().runtimeVariable() != null;
        logger.log(Level.INFO, "orig: {0}, {1}, {2}", new Object[] {key, value, isRuntimeVariable});
        key = stripEnclosingChars(key);
        value = isRuntimeVariable ? unwrapRuntimeVariable(value) : stripEnclosingChars(value);
        logger.log(Level.INFO, "transformed: {0}, {1}, {2}", new Object[] {key, value, isRuntimeVariable});
        currentConnectionProperties().getHeaders().add(new ConnectionHeader(key, value, isRuntimeVariable));
    }
    
    @Override
    public void enterCookie(LinkFetchGrammarParser.CookieContext ctx) {
        String key = ctx.entryName().getText();
        String value = ctx.entryValue().getText();
        // Cookies are parsed exactly as headers are but stored in the separate cookie list.
        boolean isRuntimeVariable = ctx.entryValue().runtimeVariable() != null;
        logger.log(Level.INFO, "orig: {0}, {1}, {2}", new Object[] {key, value, isRuntimeVariable});
        key = stripEnclosingChars(key);
        value = isRuntimeVariable ? unwrapRuntimeVariable(value) : stripEnclosingChars(value);
        logger.log(Level.INFO, "transformed: {0}, {1}, {2}", new Object[] {key, value, isRuntimeVariable});
        currentConnectionProperties().getCookies().add(new ConnectionHeader(key, value, isRuntimeVariable));
    }
    
    @Override
    public void enterHotlink(LinkFetchGrammarParser.HotlinkContext ctx) {
        currentConnectionProperties().setHotlinkProtected(true);
    }
    
    @Override
    public void enterConnectionOption(LinkFetchGrammarParser.ConnectionOptionContext ctx) {
        if (ctx.allowInsecure() != null) {
            currentConnectionProperties().setAllowInsecure(true);
        }
    }
    
    @Override
    public void enterConnectionFlag(LinkFetchGrammarParser.ConnectionFlagContext ctx) {
        // Any connection flag sets keep-alive, whatever its text.
        currentConnectionProperties().setKeepAlive(true);
    }


    private LinkDirective currentDirectiveNode() {
        // Starts from the entry at the current nesting level below currentDirective; if that
        // directive has a sibling count, the result is the sibling at index count - 1, so after
        // two connectors on the same owner index 1 is used.
        LinkDirective found = currentDirective.getAtDepth(nestingLevel);
        int depth = depthTracker.depthOf(found);
        if (depth > 0) {
            // pick the nth sibling.
            found = found.getSiblings().get(depth - 1);
        }
        return found;
    }
    
    private ConnectionProperties currentConnectionProperties() {
        // Returns the properties stored for the last declared connection id, or null if no
        // declaration has been entered.
        return rootDirective.getConnectionPropertiesMap().get(currentConnectionId);
    }
    
    private void clearAndSetAllFetch(List<FetchTarget> fetchTargets) {
        // Fetching everything replaces all targets with one "all" target whose value is null.
        fetchTargets.clear();
        FetchTarget ft = new FetchTarget("all", null);
        fetchTargets.add(ft);
    }
    
    private void setFetchTarget(List<FetchTarget> fetchTargets, String field, String namespace) {
        fetchTargets.clear();
        // Replaces all targets with one field target; the namespace, when present, is unquoted
        // here, since the fetch clause passes it in raw.
        FetchTarget ncs = new FetchTarget(field, namespace == null ? null : stripEnclosingChars(namespace));
        fetchTargets.add(ncs);
    }
    
    private void setAttributeFetch(List<FetchTarget> fetchTargets, String attributeName) {
        // just drop any pre-added link href
        fetchTargets.clear();
        // Keeps only the part after the first underscore, e.g. "x_title" gives
        // ".attribute"/"title"; a name with no underscore gives index -1 and is kept whole.
        int uscoreIdx = attributeName.indexOf("_");
        FetchTarget ncs = new FetchTarget(".attribute", attributeName.substring(uscoreIdx + 1));
        fetchTargets.add(ncs);
    }
    
    private void addDefaultHrefFetch(List<FetchTarget> fetchTargets) {
        fetchTargets.add(new FetchTarget("a", "href"));
    }
    
    private String getSourceText(ParserRuleContext ctx) {
        // Reads the raw input between the first and last token of the rule, so spacing and
        // comments hidden from the parser are kept, unlike ctx.getText.
        int start = ctx.start.getStartIndex();
        int end = ctx.stop.getStopIndex();
        Interval interval = new Interval(start, end);
        return ctx.start.getInputStream().getText(interval);
    }

    public boolean hasErrors() {
        return hasErrors;
    }
    
    private static class ScopeDepthTracker {
        /**
         * Maps an owner directive to how many siblings have been added to it; directives with no
         * entry count as depth 0.
         */
        private Map<LinkDirective, Integer> map = new HashMap<>();
        
        /**
         * The first increment stores 1, the second 2, and so on.
         */
        private void increment(LinkDirective dir) {
            Integer depth = map.get(dir);
            if (depth == null) {
                depth = 0;
            }
            map.put(dir, ++depth);
        }
        
        private void decrement(LinkDirective dir) {
            Integer depth = map.get(dir);
            // Expects an entry to exist, since unboxing a missing count fails.
            map.put(dir, --depth);
        }
        
        private int depthOf(LinkDirective dir) {
            Integer depth = map.get(dir);
            return depth == null ? 0 : depth;
        }
    }
    
    private static class PendingIndirectCall {
        /**
         * Label id being called and the directive that made the call, which gets the matched copy
         * as a child.
         */
        private int labelId;
        private LinkDirective directive;
        
        private PendingIndirectCall(int labelId, LinkDirective directive) {
            this.labelId = labelId;
            this.directive = directive;
        }
        
        private static List<LinkDirective> findDirectivesByLabelId(RootDirective root,
                int labelId) {
            List<LinkDirective> list = new ArrayList<>();
            LinkDirective dir;
            LinkLabel label;
            // Checks each top-level directive and then every directive in its next chain,
            // returning all matches in that order.
            for (LinkDirective current : root.getDirectives()) {
                dir = current;
                label = dir.getLabel();
                if (label != null && label.getId() == labelId) {
                    list.add(dir);
                }
                while (dir.getNext() != null) {
                    dir = dir.getNext();
                    label = dir.getLabel();
                    if (label != null && label.getId() == labelId) {
                        list.add(dir);
                    }
                }
            }
            return list;
        }
    }
}
