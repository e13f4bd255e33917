/*
 * Serializable RSVP settings for an event: a contact phone and address, plus three switches for
 * allowing guests, accepting RSVPs and gathering volunteers.
 */
package com.norsanix.beans;

import java.io.Serializable;

public class NBEventRsvpBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String phone;
    private String address;
    /**
     * The three switches start false, so a bean whose flags were never set reports every option as
     * off.
     */
    private boolean allow_guests = false;
    private boolean accept_rsvps = false;
    private boolean gather_volunteers = false;

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public boolean isAllow_guests() {
        return allow_guests;
    }
    public void setAllow_guests(boolean allow_guests) {
        this.allow_guests = allow_guests;
    }
    public boolean isAccept_rsvps() {
        return accept_rsvps;
    }
    public void setAccept_rsvps(boolean accept_rsvps) {
        this.accept_rsvps = accept_rsvps;
    }
    public boolean isGather_volunteers() {
        return gather_volunteers;
    }
    public void setGather_volunteers(boolean gather_volunteers) {
        this.gather_volunteers = gather_volunteers;
    }

}
