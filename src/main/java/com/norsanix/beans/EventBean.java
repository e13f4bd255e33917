/*
 * Carries one event as plain text fields behind getters. Nothing here converts or checks a value,
 * so callers parse the date, the time and the coordinates themselves, and they compare the rsvp
 * flags as strings. It shares the IEventBean type with NBEventBean.
 */
package com.norsanix.beans;

/**
 * An event of the app's backend. Every value is text and null until set: date_start is
 * "yyyy-MM-dd", time_start "HH:mm:ss", rsvp_allowed "0" when off, rsvp_allow_guests "true" when on.
 */
public class EventBean implements IEventBean {

    /**
     * A fixed serialVersionUID keeps serialized copies readable across compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String venue_name;
    private String date_start;
    private String time_start;
    private String link;
    private String intro;
    /**
     * The rsvp flags use different texts: this one is "0" when off, while rsvp_allow_guests is
     * "true" when on, so each must be checked against its own string.
     */
    private String rsvp_allowed;
    private String rsvp_phone_option;
    private String rsvp_address_option;
    private String rsvp_allow_guests;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    /**
     * The coordinates are text and may be null, so they must be parsed before use as numbers.
     */
    private String lat;
    private String lng;

    public String getName() {
        return name;
    }
    public String getVenue_name() {
        return venue_name;
    }
    public String getDate_start() {
        return date_start;
    }
    public String getTime_start() {
        return time_start;
    }
    public String getLink() {
        return link;
    }
    public String getIntro() {
        return intro;
    }
    public String getRsvp_allowed() {
        return rsvp_allowed;
    }
    public String getRsvp_phone_option() {
        return rsvp_phone_option;
    }
    public String getRsvp_address_option() {
        return rsvp_address_option;
    }
    public String getRsvp_allow_guests() {
        return rsvp_allow_guests;
    }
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
