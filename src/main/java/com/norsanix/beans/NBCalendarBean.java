package com.norsanix.beans;

import java.io.Serializable;

/**
 * A NationBuilder calendar. The id is 0 and the strings are null until set.
 */
public class NBCalendarBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String status;
    private String site_slug;

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getStatus() {
        return status;
    }
    public String getSite_slug() {
        return site_slug;
    }
}
