package org.talnovik.wfdownloader.linksfetcher.fetch.model;

/**
 * The @label of a rule: its id (for via-labelid references), its name and the url regex that
 * picks the rule for a page address (null when the label has none).
 */
public class LabelDefinition {

    private final int id;
    private final String name;
    private final String param;

    public LabelDefinition(int id, String name, String param) {
        this.id = id;
        this.name = name;
        this.param = param;
    }

    public static LabelDefinition copyOf(LabelDefinition label) {
        return label == null ? null : new LabelDefinition(label.id, label.name, label.param);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParam() {
        return param;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
