/*
 * Gives every grammar context lookups over its own direct children: it matches tokens by token
 * type and child contexts by class. The private helpers tokens and ctxs each walk the children
 * list once, in parse order, and collect the matches. token, lastToken and ctx then pick the first
 * or last of that list, and the public getters only choose which types to ask for. Nothing is
 * cached, so each call rescans the children, and nodes nested deeper than one level are never
 * found.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.grammar;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import static org.talnovik.wfdownloader.linksfetcher.fetch.grammar.GrammarParser.*;

/**
 * Superclass of every context of the grammar (option contextSuperClass). It gives the contexts the
 * accessors LinkFetchBuilder reads: each looks among the direct children of the context for a token
 * of the named kinds, or a child context of the named class, as ANTLR's own accessors do. A context
 * without such a child answers null (or an empty list).
 */
public class GrammarRuleContext extends ParserRuleContext {

    public GrammarRuleContext() {
    }

    public GrammarRuleContext(ParserRuleContext parent, int invokingStateNumber) {
        super(parent, invokingStateNumber);
    }

    /**
     * Gives the first match in child order, or null when there is none; with children NUMBER 3 and
     * NUMBER 5 asked for NUMBER, it gives the node for 3.
     */
    private TerminalNode token(int... types) {
        List<TerminalNode> tokens = tokens(types);
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    /**
     * Gives the last match in child order, so with children STRING 'a' and STRING 'b' it gives
     * 'b'; null when there is no match.
     */
    private TerminalNode lastToken(int... types) {
        List<TerminalNode> tokens = tokens(types);
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    /**
     * ParserRuleContext leaves children null until a child is added, hence the check; a context
     * without children yields an empty list, not null. A terminal is added once for each listed
     * type it equals, so passing the same type twice would list it twice.
     */
    private List<TerminalNode> tokens(int... types) {
        List<TerminalNode> found = new ArrayList<>();
        if (children != null) {
            for (ParseTree child : children) {
                if (child instanceof TerminalNode) {
                    int type = ((TerminalNode) child).getSymbol().getType();
                    for (int t : types) {
                        if (type == t) {
                            found.add((TerminalNode) child);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * The cast to T is unchecked: the caller's declared type must fit the class actually found, or
     * the assignment throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends ParserRuleContext> T ctx(Class<?>... types) {
        List<T> found = ctxs(types);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * isInstance also accepts subclasses of the given classes, and the result follows the order of
     * the children, not the order of the class arguments.
     */
    @SuppressWarnings("unchecked")
    private <T extends ParserRuleContext> List<T> ctxs(Class<?>... types) {
        List<T> found = new ArrayList<>();
        if (children != null) {
            for (ParseTree child : children) {
                for (Class<?> type : types) {
                    if (type.isInstance(child)) {
                        found.add((T) child);
                    }
                }
            }
        }
        return found;
    }

    // ---- header
    public IdValueContext getIdValue() { return ctx(IdValueContext.class); }
    /**
     * Gives all UrlValue children in parse order, or an empty list when there are none.
     */
    public List<UrlValueContext> getUrlValues() { return ctxs(UrlValueContext.class); }
    public ParamNameContext getParamName() { return ctx(ParamNameContext.class); }
    public ParamValuesContext getParamValuesCtx() { return ctx(ParamValuesContext.class); }
    public List<ParamValueContext> getParamValueList() { return ctxs(ParamValueContext.class); }

    // ---- labels, alternatives, directives
    public LabelIdContext getLabelIdCtx() { return ctx(LabelIdContext.class); }
    public LabelNameContext getLabelNameCtx() { return ctx(LabelNameContext.class); }
    public LabelParamContext getLabelParamCtx() { return ctx(LabelParamContext.class); }
    public ViaLabelContext getViaLabelCtx() { return ctx(ViaLabelContext.class); }
    /**
     * Each keyword getter returns the first such token, so a null result means the keyword is not
     * among the direct children.
     */
    public TerminalNode getAndToken() { return token(AND); }
    public TerminalNode getOrToken() { return token(OR); }
    public TerminalNode getElseToken() { return token(ELSE); }
    public TerminalNode getAlsoToken() { return token(ALSO); }
    public List<HeaderEntryContext> getHeaderEntries() { return ctxs(HeaderEntryContext.class); }
    public List<ExpandOptionContext> getExpandOptions() { return ctxs(ExpandOptionContext.class); }
    public TerminalNode getKeepReferralsToken() { return token(KEEP_REFERRALS); }
    public TerminalNode getCloudflareToken() { return token(CLOUDFLARE); }
    public TerminalNode getExpandToken() { return token(EXPAND_INNER); }

    // ---- plain tokens
    public TerminalNode getNumberToken() { return token(NUMBER); }
    /**
     * Gives the i-th NUMBER child, counted from 0, and null once i is past the end; a negative i
     * reaches List.get and throws IndexOutOfBoundsException.
     */
    public TerminalNode getNumber(int i) { List<TerminalNode> n = tokens(NUMBER); return i < n.size() ? n.get(i) : null; }
    public List<TerminalNode> getNumberTokens() { return tokens(NUMBER); }
    /**
     * getStringToken, getNameToken and getQuotedToken all return the first STRING child, so they
     * always give the same node.
     */
    public TerminalNode getStringToken() { return token(STRING); }
    public TerminalNode getNameToken() { return token(STRING); }
    /**
     * Gives the first ID or STRING child, while getValueToken gives the last STRING or REGEX
     * child: with children STRING 'k' and STRING 'v' the key is 'k' and the value is 'v', and with
     * a single STRING both return the same node.
     */
    public TerminalNode getKeyToken() { return token(ID, STRING); }
    public TerminalNode getValueToken() { return lastToken(STRING, REGEX); }
    /**
     * Whichever of ALL, LINKS or ANY_INDEX comes first among the children is returned.
     */
    public TerminalNode getAllToken() { return token(ALL, LINKS, ANY_INDEX); }
    public TerminalNode getUnitToken() { return token(UNIT); }
    public TerminalNode getEachToken() { return token(EACH); }
    /**
     * NUMBER counts here too, so the result is the first child that is ATTR, TEXTVAL, FIELD or
     * NUMBER.
     */
    public TerminalNode getIdToken() { return token(ATTR, TEXTVAL, FIELD, NUMBER); }
    public TerminalNode getQuotedToken() { return token(STRING); }
    public TerminalNode getMethodToken() { return token(ID); }
    public TerminalNode getAuthToken() { return token(TRUE); }
    public TerminalNode getFollowNextPagesToken() { return token(FOLLOW_NEXT_PAGES); }
    public TerminalNode getInclusionToken() { return token(ONLY); }
    public TerminalNode getExclusionToken() { return token(REMOVE); }

    // ---- fetch clause
    public AttributeSelectorContext getAttributeSelector() { return ctx(AttributeSelectorContext.class); }
    /**
     * Gives the first child of any of the five listed types, taken in child order and not in
     * argument order.
     */
    public TerminalNode getAttrNameToken() { return token(TEXTLINKS, JSOBFUSCATEDLINKS, COMMENTLINKS, CDATALINKS, FIELD); }
    public AttrValueContext getAttrValueCtx() { return ctx(AttrValueContext.class); }
    public TerminalNode getAttrToken() { return token(ATTR); }
    /**
     * Gives every FIELD child in order, or an empty list when there is none.
     */
    public List<TerminalNode> getNameTokens() { return tokens(FIELD); }

    // ---- rewrite url
    public TerminalNode getUrlSchemeToken() { return token(URL_SCHEME); }
    public TerminalNode getSchemeToken() { return token(SCHEME_SEP); }
    public TerminalNode getSlashToken() { return token(SLASH); }
    public TerminalNode getHostToken() { return token(HOST); }
    public TerminalNode getPortToken() { return token(PORT); }
    public TerminalNode getPathToken() { return token(PATH); }
    public TerminalNode getQueryToken() { return token(QUERY); }
    public TerminalNode getRegexGroupToken() { return token(GROUP); }

    // ---- custom name, subfolder and values
    public ExtClauseContext getExtClauseCtx() { return ctx(ExtClauseContext.class); }
    public ExtOptionContext getExtOptionCtx() { return ctx(ExtOptionContext.class); }
    public CustomValueContext getValueSpecCtx() { return ctx(CustomValueContext.class); }
    public TerminalNode getWorkoutToken() { return token(WORKOUT); }
    public TerminalNode getFromUrlToken() { return token(FROMURL); }
    public TerminalNode getContentTypeToken() { return token(CONTENTTYPE); }
    public TerminalNode getNoneToken() { return token(NONE); }
    public TerminalNode getPageTitleToken() { return token(PAGETITLE); }
    public TerminalNode getJsVarToken() { return token(JSVAR); }
    public RegexExprContext getRegexExprCtx() { return ctx(RegexExprContext.class); }
    public CustomRefContext getCustomRefCtx() { return ctx(CustomRefContext.class); }
    /**
     * Gives the first child that is a FormParamValue, WebApiValue or AttributeValue context. T
     * comes from the caller's assignment, so assigning to a type that doesn't match the class
     * found throws ClassCastException.
     */
    public <T extends GrammarRuleContext> T getValueCtx() {
        return ctx(FormParamValueContext.class, WebApiValueContext.class, AttributeValueContext.class);
    }

    // ---- forms and web api
    public FormNameContext getFormNameCtx() { return ctx(FormNameContext.class); }
    public FormSubmitContext getFormSubmitCtx() { return ctx(FormSubmitContext.class); }
    public TargetValueContext getTargetValue() { return ctx(TargetValueContext.class); }
    public QuotedTargetContext getQuotedTarget() { return ctx(QuotedTargetContext.class); }
    public TerminalNode getBareToken() { return token(ID); }
    public TerminalNode getInputToken() { return token(INPUT); }
    public CustomParamContext getCustomParamCtx() { return ctx(CustomParamContext.class); }
    public UrlNameContext getUrlName() { return ctx(UrlNameContext.class); }
    public MethodOptContext getMethodOpt() { return ctx(MethodOptContext.class); }

    // ---- next pages
    public LinkFetchSelectorContext getSelectorCtx() { return ctx(LinkFetchSelectorContext.class); }
    public LinkFetchUrlContext getUrlCtx() { return ctx(LinkFetchUrlContext.class); }
    public TerminalNode getRelativeToken() { return token(RELATIVE); }

    // ---- html and json selectors
    public TerminalNode getAbsoluteToken() {
        AbsoluteContext flag = ctx(AbsoluteContext.class);
        return flag != null ? flag.getAbsoluteToken() : token(ABS, ABSOLUTE);
    }
    /**
     * The fallback is the same ABS/ABSOLUTE lookup as in getAbsoluteToken, so without an Absolute
     * child both methods return the same node.
     */
    public TerminalNode getSearchDescendantsToken() {
        AbsoluteContext flag = ctx(AbsoluteContext.class);
        return flag != null ? flag.getSearchDescendantsToken() : token(ABS, ABSOLUTE);
    }
    public ElementIndexSpecContext getIndexSpecCtx() { return ctx(ElementIndexSpecContext.class); }
    public SingleIndexContext getSingleIndexCtx() { return ctx(SingleIndexContext.class); }
    public IndexRangeContext getRangeCtx() { return ctx(IndexRangeContext.class); }
    public DiscreteContext getDiscreteCtx() { return ctx(DiscreteContext.class); }
    /**
     * Gives the first Name or DataName child in child order, typed only as GrammarRuleContext, so
     * the caller must tell the two apart.
     */
    public GrammarRuleContext getNameCtx() { return ctx(NameContext.class, DataNameContext.class); }
    public AttributeNameContext getNameNode() { return ctx(AttributeNameContext.class); }
    /**
     * getNamedToken and getIdSelectorToken both return the first REGEX child.
     */
    public TerminalNode getNamedToken() { return token(REGEX); }
    public ItemFieldNameContext getFieldNameCtx() { return ctx(ItemFieldNameContext.class); }
    public TerminalNode getIdSelectorToken() { return token(REGEX); }

    // ---- connection properties
    public OptionKeyContext getKeyNode() { return ctx(OptionKeyContext.class); }
    public OptionValueContext getValueNode() { return ctx(OptionValueContext.class); }
    /**
     * Gives the RUNTIME_VAR token, or null when no such marker is among the children.
     */
    public TerminalNode getRuntimeMarkerToken() { return token(RUNTIME_VAR); }
}
