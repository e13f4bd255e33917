package com.norsanix.beans;

import java.io.Serializable;

/**
 * Venue of a NationBuilder event. Name and address are null until set.
 */
public class NBVenueBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private NBAddressBean address;

    public String getName() {
        return name;
    }
    public NBAddressBean getAddress() {
        return address;
    }
}
