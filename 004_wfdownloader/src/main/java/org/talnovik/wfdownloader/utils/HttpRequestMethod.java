package org.talnovik.wfdownloader.utils;

public enum HttpRequestMethod {
    GET, HEAD;

    /**
     * A null method counts as GET, the default of a connection.
     */
    public static boolean isGet(String method) {
        return method == null || GET.name().equalsIgnoreCase(method);
    }

    public static boolean isHead(String method) {
        return HEAD.name().equalsIgnoreCase(method);
    }
}
