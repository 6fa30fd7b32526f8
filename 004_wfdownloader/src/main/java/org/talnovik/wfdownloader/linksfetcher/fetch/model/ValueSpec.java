/*
 * Describes where one value comes from, with the same kinds as BasicValueSpec, plus an extension
 * string and an extension handle method. The private constructor leaves creation to the of*
 * factories, each of which fixes the kind and stores the extension it is given. Callers test the
 * kind with the is* methods, then read the expression, the extension and, for the HTML kind, the
 * selector trace. copyOf produces an independent copy with the trace duplicated.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

public class ValueSpec {

    private String expression;
    private ValueKind kind;
    private String extension;
    private String extensionHandleMethod;
    private SelectorTrace selectorTrace;

    private ValueSpec() {
    }

    public static ValueSpec ofConstant(String value, String extension) {
        ValueSpec specInstance = new ValueSpec();
        specInstance.expression = value;
        specInstance.extension = extension;
        specInstance.kind = ValueKind.CONSTANT;

        return specInstance;
    }

    public static ValueSpec ofPageTitle(String extension) {
        ValueSpec specInstance = new ValueSpec();
        // The page-title kind has no expression, so getExpression returns null for it.
        specInstance.expression = null;
        specInstance.extension = extension;
        specInstance.kind = ValueKind.PAGETITLEVAL;

        return specInstance;
    }

    public static ValueSpec ofJsVar(String expression, String extension) {
        ValueSpec specInstance = new ValueSpec();
        specInstance.expression = expression;
        specInstance.extension = extension;
        specInstance.kind = ValueKind.JSVAR;

        return specInstance;
    }

    public static ValueSpec ofRegex(String expression, String extension) {
        ValueSpec specInstance = new ValueSpec();
        specInstance.expression = expression;
        specInstance.extension = extension;
        specInstance.kind = ValueKind.REGEXVAL;

        return specInstance;
    }

    public static ValueSpec ofHtml(String expression, String extension,
            SelectorTrace trace) {
        ValueSpec specInstance = new ValueSpec();
        specInstance.expression = expression;
        specInstance.extension = extension;
        specInstance.kind = ValueKind.HTMLVAL;
        // Only ofHtml sets a trace. It is stored as given, so later edits the caller makes to that
        // trace are visible here.
        specInstance.selectorTrace = trace;

        return specInstance;
    }

    public static ValueSpec copyOf(final ValueSpec spec) {

        if (spec == null) {
            return null;
        }
        else {

            ValueSpec newInstance = new ValueSpec();

            newInstance.expression = spec.expression;
            newInstance.extension = spec.extension;
            newInstance.extensionHandleMethod = spec.extensionHandleMethod;
            newInstance.kind = spec.kind;
            // The trace is duplicated so the two specs never share nodes; every other field is
            // assigned directly.
            newInstance.selectorTrace = spec.selectorTrace == null ? null
                    : spec.selectorTrace.duplicate();

            return newInstance;
        }
    }

    public String getExpression() {
        return expression;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isConstant() {
        // The comparison starts from the constant, so a null kind gives false rather than an
        // exception.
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

    public String getExtensionHandleMethod() {
        return extensionHandleMethod;
    }

    /**
     * The only way the extension handle method is set; factories leave it null, and copyOf carries it over.
     */
    public void setExtensionHandleMethod(String extensionHandleMethod) {
        this.extensionHandleMethod = extensionHandleMethod;
    }
}
