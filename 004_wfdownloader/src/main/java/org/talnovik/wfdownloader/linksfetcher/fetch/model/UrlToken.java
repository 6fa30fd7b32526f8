package org.talnovik.wfdownloader.linksfetcher.fetch.model;

/**
 * One part of a "rewrite url ... as ..." target. Types: URL_SCHEME, HOST, PORT, PATH,
 * QUERY_STRING (taken from the rewritten address), STRING (the value itself) and REGEX_GROUP
 * (the group whose number is the value).
 */
public class UrlToken {

    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
