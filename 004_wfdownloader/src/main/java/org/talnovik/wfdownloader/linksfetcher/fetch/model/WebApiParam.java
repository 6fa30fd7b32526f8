/*
 * Describes one web api parameter as a name, a value string and a ValueKind fixed at creation. The
 * four static factories are the only way to build one, and each sets the kind that one of the isX
 * tests then reports. Only ofHtml sets a selector trace; for the other kinds it stays null.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

/**
 * One parameter of a web api call; the value is a constant, a javascript variable name, a regex
 * locator ("N:#regex#") or an html value spec read at the selector trace.
 */
public class WebApiParam {

    private String name;
    private String value;
    private ValueKind kind;
    private SelectorTrace selectorTrace;

    /**
     * Kept private so that every instance gets its kind from a factory and never has it left null.
     */
    private WebApiParam() {
    }

    private static WebApiParam of(String name, String value, ValueKind kind) {
        WebApiParam param = new WebApiParam();
        param.name = name;
        param.value = value;
        param.kind = kind;
        return param;
    }

    public static WebApiParam ofConstant(String name, String value) {
        return of(name, value, ValueKind.CONSTANT);
    }

    public static WebApiParam ofJsVar(String name, String varName) {
        return of(name, varName, ValueKind.JSVAR);
    }

    public static WebApiParam ofRegex(String name, String expression) {
        return of(name, expression, ValueKind.REGEXVAL);
    }

    /**
     * Here the value holds the html mode, and the trace says where that value is read.
     */
    public static WebApiParam ofHtml(String name, String mode, SelectorTrace trace) {
        WebApiParam param = of(name, mode, ValueKind.HTMLVAL);
        param.selectorTrace = trace;
        return param;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public SelectorTrace getSelectorTrace() {
        return selectorTrace;
    }

    /**
     * The kind is set once, to one of the four kinds the factories use, so exactly one of these
     * four tests is true for any instance.
     */
    public boolean isConstant() {
        return ValueKind.CONSTANT.equals(kind);
    }

    public boolean isJsVar() {
        return ValueKind.JSVAR.equals(kind);
    }

    public boolean isRegex() {
        return ValueKind.REGEXVAL.equals(kind);
    }

    public boolean isHtml() {
        return ValueKind.HTMLVAL.equals(kind);
    }
}
