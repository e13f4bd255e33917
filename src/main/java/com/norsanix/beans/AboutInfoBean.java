package com.norsanix.beans;

import java.io.Serializable;

/**
 * Contact details of the campaign. All four strings are null until set; email may hold several
 * addresses separated by commas.
 */
public class AboutInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String campaign_name;
    private String phone;
    private String email;
    private String website;

    public String getCampaign_name() {
        return campaign_name;
    }
    public String getPhone() {
        return phone;
    }
    public String getEmail() {
        return email;
    }
    public String getWebsite() {
        return website;
    }
}
