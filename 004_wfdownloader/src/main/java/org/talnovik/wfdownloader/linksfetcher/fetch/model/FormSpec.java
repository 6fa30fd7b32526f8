package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.List;

public class FormSpec {

    private String formName, formUrl, formSubmit;
    private List<FormElementSpec> formElements;

    /**
     * Null in, null out. A null element list stays null in the copy; otherwise each element is
     * copied in order with FormElementSpec.copyOf, null elements included.
     */
    public static FormSpec copyOf(final FormSpec spec) {

        if (spec == null) {
            return null;
        }
        else {

            FormSpec newInstance = new FormSpec();

            newInstance.formName = spec.formName;
            newInstance.formSubmit = spec.formSubmit;
            newInstance.formUrl = spec.formUrl;

            if (spec.formElements != null) {
                newInstance.formElements = new ArrayList<FormElementSpec>();

                for (FormElementSpec element : spec.formElements) {
                    newInstance.formElements.add(
                            FormElementSpec.copyOf(element));
                }
            }

            return newInstance;
        }
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    /**
     * Created empty on first access, so callers add elements through the returned list.
     */
    public List<FormElementSpec> getFormElements() {

        if (formElements == null) {
            formElements = new ArrayList<FormElementSpec>();
        }

        return formElements;
    }

    public String getFormSubmit() {
        return formSubmit;
    }

    public void setFormSubmit(String formSubmit) {
        this.formSubmit = formSubmit;
    }

}
