package com.norsanix.beans;

import java.io.Serializable;

/**
 * A NationBuilder person. Strings and the address are null until set, and Gson leaves nulls out,
 * so a new person is sent without an id. The flags default to false.
 */
public class PeopleBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String first_name;
    private String last_name;
    private String email;
    private String mobile;
    private PeopleAddressBean home_address;
    private boolean is_volunteer = false;
    private int support_level;
    private boolean email_opt_in = false;
    private boolean mobile_opt_in = false;

    public String getId() {
        return id;
    }
    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }
    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public void setHome_address(PeopleAddressBean home_address) {
        this.home_address = home_address;
    }
    public void setIs_volunteer(boolean is_volunteer) {
        this.is_volunteer = is_volunteer;
    }
    public void setSupport_level(int support_level) {
        this.support_level = support_level;
    }
    public void setEmail_opt_in(boolean email_opt_in) {
        this.email_opt_in = email_opt_in;
    }
    public void setMobile_opt_in(boolean mobile_opt_in) {
        this.mobile_opt_in = mobile_opt_in;
    }
}
