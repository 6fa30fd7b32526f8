/*
 * Models one step of a selector trace: an element name and the index settings inherited from
 * ElementBase, plus a map of attribute values and a separate set of attribute names kept in lower
 * case. Both collections are created on first use, so a fresh node holds nulls until getAttributes
 * or addAttributeName is called. Copying is driven by ElementBase.duplicate, which calls
 * newInstance for an empty AttributeNode, copies the shared index fields and then calls
 * copyFields, which gives the copy its own map and set.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>A node of a <code>SelectorTrace</code> with an element name,
 * its attributes and a set of attribute names (stored lower-case).
 * </p>
 */
public class AttributeNode extends ElementBase {

    // Reserved attribute keys
    public static final String TEXT_ATTRIBUTE = "$text";
    public static final String HTML_ATTRIBUTE = "$html";
    /**
     * Attribute values keyed by attribute name. getAttributes creates this map lazily and hands
     * out the live map for callers to fill.
     */
    private Map<String, String> attributes;
    /**
     * Holds names only and is kept apart from the attributes map, so adding a name here does not
     * add a map entry.
     */
    private Set<String> attributeNames;

    public Map<String, String> getAttributes() {

        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }

        return attributes;
    }

    public void addAttributeName(String attributeName) {

        if (attributeNames == null) {
            attributeNames = new HashSet<String>();
        }

        // Names are stored lower-cased so hasAttributeName can match in any case; "HREF" and
        // "href" become one entry.
        attributeNames.add(attributeName.toLowerCase());
    }

    public boolean hasAttributeName(String attributeName) {

        if (attributeNames == null) {
            // No name has ever been added, so the set was never created and nothing can match.
            return false;
        }

        return attributeNames.contains(attributeName.toLowerCase());
    }

    @Override
    public String toString() {

        // Both index 0 and the unset default -1 print as "all". For example, name "a" with index 2
        // and one attribute href=x gives [a:2 Attr: href="x", ].
        int idx = getIndexInParent();

        String result = "[" + getName()
                + ":" + (idx > 0 ? idx : "all")
                + " Attr: ";

        // getAttributes is called first so that the map exists before the loop below reads the
        // field directly.
        if (getAttributes().isEmpty()) {
            result += "nil]";
        }
        else {

            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String attrName = entry.getKey(),
                        attrValue = entry.getValue();
                result += attrName + "=\"" + attrValue + "\", ";
            }

            result += "]";
        }

        return result;
    }

    protected AttributeNode createInstance() {
        return new AttributeNode();
    }

    protected void copyAttributesTo(AttributeNode inst) {

        if (this.attributes == null) {
            inst.attributes = null;
        }
        else {
            // The copy gets a new map and a new set, so edits on the copy leave this node's
            // collections untouched; a null field stays null.
            inst.attributes = new HashMap<String, String>(this.attributes);
        }

        if (this.attributeNames == null) {
            inst.attributeNames = null;
        }
        else {
            inst.attributeNames = new HashSet<String>(this.attributeNames);
        }
    }

    @Override
    protected void copyFields(ElementBase instance) {
        copyAttributesTo((AttributeNode) instance);
    }

    @Override
    protected ElementBase newInstance() {
        return createInstance();
    }

}
