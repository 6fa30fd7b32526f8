/*
 * Describes where one value comes from, using the kinds named by the factories: constant, page
 * title, JS variable, regex or HTML reached through a SelectorTrace. The constructor is private,
 * so instances come only from the of* factories, each of which fixes the kind once; there are no
 * setters afterwards. Callers test the kind with the is* methods, then read getExpression and, for
 * the HTML kind, getSelectorTrace. copyOf gives an independent copy whose trace is duplicated.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

public class BasicValueSpec {

    private String expression;
    private ValueKind kind;
    private SelectorTrace selectorTrace;

    private BasicValueSpec() {
    }

    public static BasicValueSpec ofConstant(String value) {
        BasicValueSpec specInstance = new BasicValueSpec();
        specInstance.expression = value;
        specInstance.kind = ValueKind.CONSTANT;

        return specInstance;
    }

    public static BasicValueSpec ofPageTitle() {
        BasicValueSpec specInstance = new BasicValueSpec();
        // The page-title kind needs no expression, so getExpression returns null for it.
        specInstance.expression = null;
        specInstance.kind = ValueKind.PAGETITLEVAL;

        return specInstance;
    }

    public static BasicValueSpec ofJsVar(String expression) {
        BasicValueSpec specInstance = new BasicValueSpec();
        specInstance.expression = expression;
        specInstance.kind = ValueKind.JSVAR;

        return specInstance;
    }

    public static BasicValueSpec ofRegex(String expression) {
        BasicValueSpec specInstance = new BasicValueSpec();
        specInstance.expression = expression;
        specInstance.kind = ValueKind.REGEXVAL;

        return specInstance;
    }

    public static BasicValueSpec ofHtml(String expression,
            SelectorTrace trace) {
        BasicValueSpec specInstance = new BasicValueSpec();
        specInstance.expression = expression;
        specInstance.kind = ValueKind.HTMLVAL;
        // Only the HTML kind carries a trace, and every other factory leaves selectorTrace null.
        // The trace is stored as passed, so later changes the caller makes to it show through
        // here.
        specInstance.selectorTrace = trace;

        return specInstance;

    }

    public static BasicValueSpec copyOf(final BasicValueSpec spec) {

        if (spec == null) {
            return null;
        }
        else {

            BasicValueSpec newInstance = new BasicValueSpec();

            newInstance.expression = spec.expression;
            newInstance.kind = spec.kind;
            // The trace is duplicated rather than shared, so editing the copy's nodes leaves the
            // original intact. The expression and the kind are assigned directly.
            newInstance.selectorTrace = spec.selectorTrace == null ? null
                    : spec.selectorTrace.duplicate();

            return newInstance;
        }
    }

    public String getExpression() {
        return expression;
    }

    public boolean isConstant() {
        // The comparison starts from the constant, so a spec whose kind is null returns false
        // instead of throwing.
        return ValueKind.CONSTANT.equals(kind);
    }

    public boolean isJsVar() {
        return ValueKind.JSVAR.equals(kind);
    }

    public boolean isHtml() {
        return ValueKind.HTMLVAL.equals(kind);
    }

    public boolean isRegex() {
        return ValueKind.REGEXVAL.equals(kind);
    }

    public SelectorTrace getSelectorTrace() {
        return selectorTrace;
    }

    public boolean isPageTitle() {
        return ValueKind.PAGETITLEVAL.equals(kind);
    }
}
