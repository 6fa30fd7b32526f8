/*
 * Represents a path to HTML elements as an ordered list of TagNode steps, with one absolute flag
 * for the whole path. It implements the raw List interface by forwarding to a private ArrayList:
 * typed methods such as addNode and getNode do the work, and the untyped List methods cast their
 * argument to TagNode. toString prints numbered steps using each TagNode's own rendering.
 * duplicate builds a deep copy in which every node is duplicated as well, so a copy can be edited
 * without touching the original.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import org.talnovik.wfdownloader.utils.Copyable;

/**
 * <p>A TagNodeList is a list of <code>TagNode</code> instances
 * which describe the path from the HTML root element into an element
 * matched by the list.</p>
 */
public class TagNodeList implements List, Copyable {

    private boolean absolute;
    private List<TagNode> nodes = new ArrayList<TagNode>();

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
     * This returns the internal iterator, so removing through it edits this list.
     */
    public Iterator<TagNode> iterator() {
        return nodes.iterator();
    }

    public Object[] toArray() {
        return nodes.toArray();
    }

    public Object[] toArray(Object[] os) {
        return nodes.toArray(os);
    }

    public boolean addNode(TagNode node) {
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
        // Equality and hash code come from the steps alone; the absolute flag is ignored. A plain
        // List holding the same TagNode elements also compares equal.
        return nodes.equals(o);
    }

    public int hashCode() {
        return nodes.hashCode();
    }

    public TagNode getNode(int i) {
        return nodes.get(i);
    }

    public TagNode setNode(int i, TagNode node) {
        return nodes.set(i, node);
    }

    public void insertNode(int i, TagNode node) {
        nodes.add(i, node);
    }

    public TagNode removeNodeAt(int i) {
        return nodes.remove(i);
    }

    public int indexOf(Object o) {
        return nodes.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return nodes.lastIndexOf(o);
    }

    public ListIterator<TagNode> listIterator() {
        return nodes.listIterator();
    }

    public ListIterator<TagNode> listIterator(int i) {
        return nodes.listIterator(i);
    }

    public List<TagNode> subList(int i, int i1) {
        // This returns a view backed by the internal ArrayList, so structural changes made through
        // it change this list.
        return nodes.subList(i, i1);
    }

    /**
     * Nodes are numbered from 1 and joined by " -> ". A descendant-searching node is marked " abs(" only when
     * the list itself is not absolute, giving [1.("body") -> 2. abs("div")].
     */
    @Override
    public String toString() {

        StringBuilder buffer = new StringBuilder();
        // An empty list prints as [] or, when absolute, as "[absolute ]" with the trailing space
        // kept.
        buffer.append(isAbsolute() ? "[absolute " : "[");

        int offset = 0;

        for (Iterator<TagNode> it = nodes.iterator(); it.hasNext();) {
            TagNode node = it.next();
            // The pre-increment makes numbering start at 1.
            buffer.append(++offset).append('.');

            if (node.isSearchDescendants() && !isAbsolute()) {
                buffer.append(" abs(");
            }
            else {
                buffer.append("(");
            }

            buffer.append(node.toString()).append(")");

            // The separator is added only when another node follows, so none appears after the
            // last step.
            if (it.hasNext()) {
                buffer.append(" -> ");
            }
        }

        buffer.append("]");

        return buffer.toString();
    }

    public TagNodeList duplicate() {

        TagNodeList newTagNodeList = new TagNodeList();
        newTagNodeList.absolute = this.absolute;

        if (nodes == null) {
            newTagNodeList.nodes = null;
        }
        else {

            newTagNodeList.nodes = new ArrayList<TagNode>();

            for (TagNode node : this.nodes) {
                // Null steps are copied as null, so indices in the copy stay aligned with the
                // source.
                if (node == null) {
                    newTagNodeList.nodes.add(null);
                }
                else {
                    // The cast is needed because TagNode extends ElementBase without a type
                    // argument, which makes duplicate's result an ElementBase.
                    newTagNodeList.nodes.add((TagNode) node.duplicate());
                }
            }
        }

        return newTagNodeList;
    }

    @Override
    public Object remove(int i) {
        return removeNodeAt(i);
    }

    @Override
    public void add(int i, Object e) {
        // An argument that is not a TagNode fails here with ClassCastException; set and
        // add(Object) cast the same way.
        insertNode(i, (TagNode) e);
    }

    @Override
    public Object set(int i, Object e) {
        return setNode(i, (TagNode) e);
    }

    @Override
    public Object get(int i) {
        return getNode(i);
    }

    @Override
    public boolean add(Object e) {
        return addNode((TagNode) e);
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
