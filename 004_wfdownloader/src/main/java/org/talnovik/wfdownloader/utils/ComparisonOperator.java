package org.talnovik.wfdownloader.utils;

/**
 * How an image's sides are compared with the wanted width and height.
 */
public enum ComparisonOperator {
    ABOVE, ABOVE_OR_EQUAL, BELOW, BELOW_OR_EQUAL, EQUAL
}
