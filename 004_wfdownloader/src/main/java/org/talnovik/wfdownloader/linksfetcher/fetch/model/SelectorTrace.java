/*
 * Represents a path to HTML elements either as an ordered list of AttributeNode steps or as a
 * single CSS selector string. hasCssSelector tells which form is in use, and toString prints the
 * selector instead of the nodes when one is set. The class implements the raw List interface by
 * forwarding to a private ArrayList: typed methods such as addNode and getNode do the work, and
 * the untyped List methods cast their argument to AttributeNode. duplicate and copy make a deep
 * copy in which every node is duplicated too, so specs that copy themselves through it never share
 * nodes.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import org.talnovik.wfdownloader.utils.Copyable;

/**
 * <p>A Tag Trace is a list of <code>AttributeNode</code> instances
 * which describe the path from the HTML root element into an element
 * matched by the tag trace.</p>
 *
 * <p>A tag trace may instead hold a CSS selector.
 * </p>
 */
public class SelectorTrace implements List, Copyable {

    private String cssSelector;
    private boolean absolute;
    private List<AttributeNode> nodes = new ArrayList<AttributeNode>();

    public void setCssSelector(String cssSelector) {
        this.cssSelector = cssSelector;
    }

    public String getCssSelector() {
        return cssSelector;
    }

    public boolean hasCssSelector() {
        // Any non-null selector, even an empty string, makes toString print the trace as a CSS
        // trace.
        return cssSelector != null;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    public int size() {
        return nodes.size();
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public boolean contains(Object o) {
        return nodes.contains(o);
    }

    /**
     * This returns the internal list's iterator, so removing through it changes this trace.
     */
    public Iterator<AttributeNode> iterator() {
        return nodes.iterator();
    }

    public Object[] toArray() {
        return nodes.toArray();
    }

    public Object[] toArray(Object[] os) {
        return nodes.toArray(os);
    }

    public boolean addNode(AttributeNode node) {
        return nodes.add(node);
    }

    public boolean remove(Object o) {
        return nodes.remove(o);
    }

    public boolean containsAll(Collection clctn) {
        return nodes.containsAll(clctn);
    }

    public boolean addAll(Collection clctn) {
        return nodes.addAll(clctn);
    }

    public boolean addAll(int i, Collection clctn) {
        return nodes.addAll(i, clctn);
    }

    public boolean removeAll(Collection clctn) {
        return nodes.removeAll(clctn);
    }

    public boolean retainAll(Collection clctn) {
        return nodes.retainAll(clctn);
    }

    public void clear() {
        nodes.clear();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash code come from the node list alone; cssSelector and absolute take no
        // part. A trace also compares equal to a plain list holding the same nodes.
        return nodes.equals(o);
    }

    public int hashCode() {
        return nodes.hashCode();
    }

    public AttributeNode getNode(int i) {
        return nodes.get(i);
    }

    public AttributeNode setNode(int i, AttributeNode node) {
        return nodes.set(i, node);
    }

    public void insertNode(int i, AttributeNode node) {
        nodes.add(i, node);
    }

    public AttributeNode removeNodeAt(int i) {
        return nodes.remove(i);
    }

    public int indexOf(Object o) {
        return nodes.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return nodes.lastIndexOf(o);
    }

    public ListIterator<AttributeNode> listIterator() {
        return nodes.listIterator();
    }

    public ListIterator<AttributeNode> listIterator(int i) {
        return nodes.listIterator(i);
    }

    /**
     * Like ArrayList.subList, this returns a view backed by the internal list, so changes made
     * through it alter the trace.
     */
    public List<AttributeNode> subList(int i, int i1) {
        return nodes.subList(i, i1);
    }

    @Override
    public String toString() {
        String result = null;

        if (cssSelector != null) {
            result = "Css-Selector Tag Trace: " + cssSelector;
        }
        else {

            // Every node, including the first, is prefixed with " -> " and its 1-based position. A
            // relative trace with one node named a, with no index and no attributes, prints as [
            // -> 1.([a:all Attr: nil])].
            result = absolute ? "[absolute " : "[";

            for (int i = 0; i < nodes.size(); i++) {
                AttributeNode node = nodes.get(i);
                result += " -> " + (i + 1) + ".(" + node.toString() + ")";
            }

            result += "]";
        }

        return result;
    }

    public SelectorTrace duplicate() {
        SelectorTrace newTagTrace = new SelectorTrace();

        newTagTrace.cssSelector = this.cssSelector;
        newTagTrace.absolute = this.absolute;

        if (this.nodes == null) {
            newTagTrace.nodes = null;
        }
        else {
            newTagTrace.nodes = new ArrayList<AttributeNode>();

            for (AttributeNode node : this.nodes) {

                // Null entries are copied as null, so positions in the copy match the source.
                if (node == null) {
                    newTagTrace.nodes.add(null);
                }
                else {
                    // The cast is needed because AttributeNode extends ElementBase without a type
                    // argument, which makes duplicate's result an ElementBase.
                    newTagTrace.nodes.add((AttributeNode) node.duplicate());
                }
            }
        }

        return newTagTrace;
    }

    @Override
    public Object remove(int i) {
        return removeNodeAt(i);
    }

    @Override
    public void add(int i, Object e) {
        // An argument that is not an AttributeNode fails here with ClassCastException; set and
        // add(Object) cast the same way.
        insertNode(i, (AttributeNode) e);
    }

    @Override
    public Object set(int i, Object e) {
        return setNode(i, (AttributeNode) e);
    }

    @Override
    public Object get(int i) {
        return getNode(i);
    }

    @Override
    public boolean add(Object e) {
        return addNode((AttributeNode) e);
    }

    @Override
    public Object copy() {
        return duplicate();
    }

}
