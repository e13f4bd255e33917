package com.norsanix.beans;

import java.io.Serializable;

/**
 * A choice for a spinner: toString gives the label it shows, getValue the code that is sent.
 */
public class LabelValueBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String label;
    private String value;

    public LabelValueBean(String label, String value) {
        this.label = label;
        this.value = value;
    }
    public String getValue() {
        return value;
    }
    @Override
    public String toString() {
        return label;
    }
}
