package org.talnovik.wfdownloader.utils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One entry of a map in a form JAXB can write (it cannot write maps held in lists).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NameValuePair<N, V> {

    private N name;

    private V value;

    public NameValuePair() {
    }

    public NameValuePair(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public void setName(N name) {
        this.name = name;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
