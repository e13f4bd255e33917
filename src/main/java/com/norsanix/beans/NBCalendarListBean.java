package com.norsanix.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The calendars of a NationBuilder site. The list stays null until set.
 */
public class NBCalendarListBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<NBCalendarBean> results;

    public List<NBCalendarBean> getResults() {
        return results;
    }
}
