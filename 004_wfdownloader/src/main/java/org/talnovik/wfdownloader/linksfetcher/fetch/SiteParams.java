package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talnovik.wfdownloader.linksfetcher.fetch.model.RuntimeParam;

public class SiteParams {

    private final String siteId;
    private List<RuntimeParam> parameters;
    private Map<RuntimeParam, String> values;

    /**
     * The site id is checked first, so a site without an id fails here with IllegalStateException.
     * The parameter list is an unmodifiable view of the site's list, and it stays null when the
     * site has none.
     */
    SiteParams(FetchConfig site) {
        this.siteId = site.getId();

        checkSiteId();
        List<RuntimeParam> rawParams = site.getParams();
        if (rawParams != null) {
            this.parameters = Collections.unmodifiableList(rawParams);
        }
    }


    /**
     * An unknown parameter throws before anything is stored, and a value rejected by validateValue
     * is never put into the map.
     */
    public void setValue(RuntimeParam p, String value) {
        checkParameter(p);
        if (values == null) {
            values = new HashMap<>();
        }
        validateValue(p, value);
        values.put(p, value);
    }


    /**
     * Membership uses the list's contains, so it relies on RuntimeParam equality.
     */
    private void checkParameter(RuntimeParam p) {
        if (parameters.contains(p)) {
            return;
        }
        else {
            throw new IllegalArgumentException("The given parameter is not part of the config for this object");
        }
    }


    /**
     * Keys are "siteId.paramName": site s1 with param quality set to hd gives s1.quality=hd, the
     * form LinkSpec.matchesParams looks up. Two parameters with the same name map to one
     * key. The map is empty when nothing is set.
     */
    public Map<String, String> toQualifiedMap() {
        checkSiteId();
        Map<String, String> m = new HashMap<>();
        if (values == null) {
            return m;
        }
        for (Map.Entry<RuntimeParam, String> entry : values.entrySet()) {
            RuntimeParam k = entry.getKey();
            String v = entry.getValue();
            m.put(getSiteId() + "." + k.getName(), v);
        }
        return m;
    }

    private void checkSiteId() {
        String sId = getSiteId();
        if (sId == null || sId.isEmpty()) {
            throw new IllegalStateException("There is no site id associated with this object");
        }
    }


    public List<RuntimeParam> getParameters() {
        return parameters;
    }

    /**
     * Retrieve the value for the given parameter, if present or {@code null} otherwise.
     * @param p the parameter field to retrieve
     * @return the parameter value, or {@code null} if not present/set.
     */
    public String getValue(RuntimeParam p) {
        checkParameter(p);
        if (values == null) {
            return null;
        }
        return values.get(p);
    }

    public Map<RuntimeParam, String> getValues() {
        return values;
    }

    /**
     * Stored as given, without the membership and allowed-value checks that setValue applies.
     */
    public void setValues(Map<RuntimeParam, String> values) {
        this.values = values;
    }


    private void validateValue(RuntimeParam param, String value) {
        List<String> validValues = param.getAllowedValues();
        // A null or empty allowed list means any value is accepted, null included.
        if (validValues ==null || validValues.isEmpty() || validValues.contains(value)) {
            return;
        } else {
            throw new IllegalArgumentException("Value: {" + value + "} is not a valid value for the given parameter "
                    + param.getName() + ". Expected values are: " + param.getAllowedValues());
        }

    }

    public String getSiteId() {
        return siteId;
    }
}
