package com.norsanix.beans;

/**
 * A NationBuilder event. start_time carries a zone, for example "2024-05-03T18:30:00-05:00".
 * Venue and rsvp_form stay null when the event has none.
 */
public class NBEventBean implements IEventBean {

    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String path;
    private String intro;
    private String status;
    private String start_time;
    private NBVenueBean venue;
    private NBEventRsvpBean rsvp_form;

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getPath() {
        return path;
    }
    public String getIntro() {
        return intro;
    }
    public String getStatus() {
        return status;
    }
    public String getStart_time() {
        return start_time;
    }
    public NBVenueBean getVenue() {
        return venue;
    }
    public NBEventRsvpBean getRsvp_form() {
        return rsvp_form;
    }
}
