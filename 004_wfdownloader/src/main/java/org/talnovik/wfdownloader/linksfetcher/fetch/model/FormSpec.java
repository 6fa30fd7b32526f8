/*
 * Holds a form's action, request method and post data encoding, plus its list of FormElementSpec
 * entries. getFormElements creates the list lazily and returns the live list that callers add to.
 * copyOf builds a separate list of copied elements, so a copied form can be changed without
 * affecting the source.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.List;

public class FormSpec {

    private String action, requestMethod, postDataEncoding;
    private List<FormElementSpec> formElements;

    public static FormSpec copyOf(final FormSpec spec) {

        if (spec == null) {
            return null;
        }
        else {

            FormSpec newInstance = new FormSpec();

            newInstance.action = spec.action;
            newInstance.postDataEncoding = spec.postDataEncoding;
            newInstance.requestMethod = spec.requestMethod;

            // A list that was never created stays null in the copy rather than becoming empty.
            if (spec.formElements != null) {
                newInstance.formElements = new ArrayList<FormElementSpec>();

                for (FormElementSpec element : spec.formElements) {
                    // Each element goes through FormElementSpec.copyOf, so a null entry stays null
                    // and each trace is duplicated.
                    newInstance.formElements.add(
                            FormElementSpec.copyOf(element));
                }
            }

            return newInstance;
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public List<FormElementSpec> getFormElements() {

        if (formElements == null) {
            formElements = new ArrayList<FormElementSpec>();
        }

        return formElements;
    }

    public String getPostDataEncoding() {
        return postDataEncoding;
    }

    public void setPostDataEncoding(String postDataEncoding) {
        this.postDataEncoding = postDataEncoding;
    }

}
