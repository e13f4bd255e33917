package com.norsanix.beans;

import java.io.Serializable;
import java.util.List;

/**
 * One page of NationBuilder events. The list stays null until set.
 */
public class NBEventsListBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<NBEventBean> results;

    public List<NBEventBean> getResults() {
        return results;
    }
}
