package org.talnovik.wfdownloader.utils;

/**
 * Orders urls naturally, so page2 comes before page10.
 */
public class UrlComparator extends NaturalStringComparator {
}
