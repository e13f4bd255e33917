package com.norsanix.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The events response of the app's backend. The list stays null until set.
 */
public class EventsDataBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<EventBean> events;

    public List<EventBean> getEvents() {
        return events;
    }
}
