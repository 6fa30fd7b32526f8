/*
 * Describes one field to send with a form, tagged by a FormElementSource type that says where its
 * value comes from. The sources are a fixed name and value, a named form input, all form elements,
 * an HTML element reached by a SelectorTrace, or a regex pattern in the document. The private
 * constructor limits creation to the of* factories, which set only the fields their type needs and
 * leave the rest null; there are no setters. copyOf produces an independent copy with a duplicated
 * trace.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import org.talnovik.wfdownloader.linksfetcher.fetch.LinkSpec.FormElementSource;

public class FormElementSpec {

    private String name;
    private String value;
    private FormElementSource type;
    private SelectorTrace selectorTrace;

    private FormElementSpec() {
    }

    public static FormElementSpec ofCustom(String key, String value) {
        FormElementSpec spec = new FormElementSpec();
        spec.type = FormElementSource.CUSTOM;
        spec.name = key;
        spec.value = value;

        return spec;
    }

    public static FormElementSpec ofFormInput(String name) {
        FormElementSpec spec = new FormElementSpec();
        spec.type = FormElementSource.FORM_INPUT_ELEMENT;
        spec.name = name;

        return spec;
    }

    public static FormElementSpec ofAllFormElements() {
        FormElementSpec spec = new FormElementSpec();
        // Name and value stay null for this type, so getName and getValue return null.
        spec.type = FormElementSource.ALL_FORM_ELEMENTS;

        return spec;
    }

    public static FormElementSpec ofHtmlValue(String name, String key,
            SelectorTrace trace) {
        FormElementSpec spec = new FormElementSpec();
        spec.name = name;
        // For the HTML and regex types, the value field holds the key argument rather than a
        // literal value, and getValue returns that key.
        spec.value = key;
        spec.type = FormElementSource.HTML_ELEMENT_VALUE;
        spec.selectorTrace = trace;

        return spec;
    }

    public static FormElementSpec ofRegexInDoc(String name, String key) {
        FormElementSpec spec = new FormElementSpec();
        spec.name = name;
        spec.value = key;
        spec.type = FormElementSource.REGEX_PATTERN_IN_DOC;

        return spec;
    }

    public static FormElementSpec copyOf(FormElementSpec spec) {

        if (spec == null) {
            return null;
        }
        else {

            FormElementSpec newInstance = new FormElementSpec();

            newInstance.name = spec.name;
            newInstance.value = spec.value;
            newInstance.type = spec.type;
            // The trace is duplicated so the copy's trace can change without touching the source
            // spec.
            newInstance.selectorTrace = spec.selectorTrace == null ? null
                    : spec.selectorTrace.duplicate();

            return newInstance;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public FormElementSource getType() {
        return type;
    }

    public SelectorTrace getSelectorTrace() {
        return selectorTrace;
    }
}
