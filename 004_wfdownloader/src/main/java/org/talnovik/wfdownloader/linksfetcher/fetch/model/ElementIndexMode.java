package org.talnovik.wfdownloader.linksfetcher.fetch.model;

/**
 * <p>Specifies which elements of a node's element collection
 * are selected by index: all of them, a single one, a range
 * or a set of discrete indices.</p>
 */
public enum ElementIndexMode {

    /**
     * TagNode prints the index, range or set for the last three modes; ALL prints empty brackets.
     */
    ALL, SINGLE_ELEMENT, RANGE_OF_ELEMENTS, DISCRETE_ELEMENTS;
}
