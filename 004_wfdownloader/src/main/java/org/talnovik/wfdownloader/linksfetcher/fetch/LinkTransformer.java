/*
 * Declares one operation that turns a url string into another string.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

public interface LinkTransformer {
    String transform(String url);
}
