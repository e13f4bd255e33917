package com.norsanix.beans;

import java.io.Serializable;

/**
 * Address of a NationBuilder venue. Every value is text and null until set, lat and lng included.
 */
public class NBAddressBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String lat;
    private String lng;

    public String getAddress1() {
        return address1;
    }
    public String getAddress2() {
        return address2;
    }
    public String getCity() {
        return city;
    }
    public String getState() {
        return state;
    }
    public String getZip() {
        return zip;
    }
    public String getLat() {
        return lat;
    }
    public String getLng() {
        return lng;
    }
}
