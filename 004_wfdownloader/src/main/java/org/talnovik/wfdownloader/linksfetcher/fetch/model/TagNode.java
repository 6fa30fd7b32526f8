/*
 * One step of a TagNodeList: an element name and the index settings of ElementBase, plus flags
 * marking a root element and an id selector. toString renders the step in a compact form that
 * TagNodeList embeds in its own output. duplicate copies both flags after the base fields.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.Iterator;

/**
 * <p>Represents a single element within a
 * <code>TagNodeList</code> instance.
 * </p>
 */
public class TagNode extends ElementBase {

    private boolean rootElement, idSelector;

    protected TagNode createInstance() {
        return new TagNode();
    }

    @Override
    protected void copyFields(ElementBase source) {
        // Despite its name, the parameter is the new instance, and it receives this node's flags.
        copyTagFields((TagNode) source);
    }

    protected void copyTagFields(TagNode instance) {
        instance.setIdSelector(this.isIdSelector());
        instance.setRootElement(this.isRootElement());
    }

    @Override
    public String toString() {

        ElementIndexMode indexMode = getIndexMode();
        int index = getIndexInParent();

        // An id selector is wrapped in '#' on both sides, so a node named main prints as #main#.
        // Other non-root names are wrapped in double quotes, and a root name is printed bare.
        String quote = isIdSelector() ? "#" : "\"";

        StringBuilder buffer = new StringBuilder();

        if (isRootElement()) {
            buffer.append(getName());
        }
        else {
            buffer.append(quote).append(getName()).append(quote);
        }

        // A null mode adds no brackets. ALL matches none of the branches below, so it prints empty
        // brackets, e.g. "div"[].
        if (indexMode != null) {
            buffer.append('[');

            if (ElementIndexMode.SINGLE_ELEMENT.equals(indexMode)) {
                buffer.append(index);
            }
            else if (ElementIndexMode.RANGE_OF_ELEMENTS.equals(indexMode)) {
                // A range from 1 to 3 prints [1-3]; an unset end prints as -1.
                buffer.append(getRangeStart()).append("-").append(getRangeEnd());
            }
            else if (ElementIndexMode.DISCRETE_ELEMENTS.equals(indexMode)) {
                // Indices come out in ascending order because the set is a TreeSet, e.g. [1, 4,
                // 7]; an empty set gives [].
                for (Iterator<Integer> idxIt = getDiscreteIndices().iterator(); idxIt.hasNext();) {
                    buffer.append(idxIt.next());

                    if (idxIt.hasNext()) {
                        buffer.append(", ");
                    }
                }
            }

            buffer.append("]");
        }

        return buffer.toString();
    }

    public boolean isRootElement() {
        return rootElement;
    }

    public void setRootElement(boolean rootNode) {
        this.rootElement = rootNode;
    }

    public boolean isIdSelector() {
        return idSelector;
    }

    public void setIdSelector(boolean idSelector) {
        this.idSelector = idSelector;
    }

    @Override
    protected ElementBase newInstance() {
        return createInstance();
    }
}
