package com.norsanix.beans;

import java.io.Serializable;

/**
 * Home address of a person, holding only the zip it was built from.
 */
public class PeopleAddressBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String zip;

    public PeopleAddressBean(String zip) {
        this.zip = zip;
    }
}
