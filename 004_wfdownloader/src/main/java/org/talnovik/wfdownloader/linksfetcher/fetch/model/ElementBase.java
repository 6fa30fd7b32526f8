/*
 * Holds the fields every selector step shares: a name, whether descendants are searched, and which
 * children to pick. The choice of children is set by an ElementIndexMode together with a single
 * index, a range or a sorted set of discrete indices. duplicate works as a template method: the
 * subclass supplies an empty instance through newInstance, this class copies its own private
 * fields, and the subclass then copies its extra fields through copyFields. copy returns the same
 * result through the Copyable interface.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.TreeSet;
import org.talnovik.wfdownloader.utils.Copyable;

public abstract class ElementBase<T extends ElementBase>
        implements Copyable {

    private ElementIndexMode indexMode;
    private boolean searchDescendants;

    // Value by default set to -1 if the parameter has
    // not yet been specified
    private int indexInParent = -1, rangeStart = -1, rangeEnd = -1;
    /**
     * The TreeSet keeps indices in ascending order whatever order they were added in.
     * getDiscreteIndices creates it on first use.
     */
    private TreeSet<Integer> discreteIndices;
    private String name;

    public int getIndexInParent() {
        return indexInParent;
    }

    public void setIndexInParent(int indexInParent) {
        this.indexInParent = indexInParent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSearchDescendants(boolean searchDescendants) {
        this.searchDescendants = searchDescendants;
    }

    public boolean isSearchDescendants() {
        return searchDescendants;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(int rangeStart) {
        this.rangeStart = rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(int rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public TreeSet<Integer> getDiscreteIndices() {

        if (discreteIndices == null) {
            discreteIndices = new TreeSet<Integer>();
        }

        return discreteIndices;
    }

    /**
     * The given set is stored as is, so any later changes the caller makes to it appear here.
     */
    public void setDiscreteIndices(TreeSet<Integer> discreteIndices) {
        this.discreteIndices = discreteIndices;
    }

    public ElementIndexMode getIndexMode() {
        return indexMode;
    }

    public void setIndexMode(ElementIndexMode indexMode) {
        this.indexMode = indexMode;
    }

    /**
     * AttributeNode and TagNode extend ElementBase without a type argument, so callers see
     * duplicate's result as ElementBase and must cast it.
     */
    protected abstract T newInstance();

    // Copies the subclass-specific fields into
    // a new instance provided by the caller.
    protected abstract void copyFields(T instance);

    @Override
    public abstract String toString();

    private void copyBaseFields(ElementBase instance) {

        instance.indexInParent = indexInParent;
        instance.rangeStart = rangeStart;
        instance.rangeEnd = rangeEnd;

        if (discreteIndices != null) {
            // The copy gets its own set. When the source set was never created, the copy's field
            // stays null, as newInstance left it.
            instance.discreteIndices = new TreeSet<Integer>(discreteIndices);
        }

        instance.indexMode = indexMode;
        instance.name = name;
        instance.searchDescendants = searchDescendants;
    }

    public T duplicate() {

        // The steps run in order: base fields first, then subclass fields, both written into the
        // same fresh instance.
        T result = newInstance();
        copyBaseFields(result);
        copyFields(result);

        return result;
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
