package org.talnovik.wfdownloader.linksfetcher.fetch.model;

/**
 * Where a value of a script comes from.
 */
public enum ValueKind {
    CONSTANT,
    PAGETITLEVAL,
    JSVAR,
    REGEXVAL,
    HTMLVAL
}
