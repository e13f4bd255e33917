package com.norsanix.beans;

import android.graphics.Color;

import java.io.Serializable;

/**
 * The campaign's home info. Every string is null until set; the two switches default to false.
 * api_emails holds the campaign's addresses separated by commas.
 */
public class HomeInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String color;
    private String banner;
    private String banner_med;
    private String banner_large;
    private String phone;
    private String campaign_name;
    private String android_link;
    private String api_emails;
    private boolean app_disabled = false;
    private boolean nation_builder = false;
    private String nb_api_url;
    private String nb_slug;
    private String nb_token;

    public String getColor() {
        return color;
    }
    /**
     * The colour text as a colour int, for example "#1F4E9A". Throws when the text is null or not
     * a colour.
     */
    public int getColorInt() {
        return Color.parseColor(color);
    }
    public String getBanner() {
        return banner;
    }
    public String getBanner_med() {
        return banner_med;
    }
    public String getBanner_large() {
        return banner_large;
    }
    public String getPhone() {
        return phone;
    }
    public String getCampaign_name() {
        return campaign_name;
    }
    public String getAndroid_link() {
        return android_link;
    }
    public String getApi_emails() {
        return api_emails;
    }
    public boolean isApp_disabled() {
        return app_disabled;
    }
    public boolean isNation_builder() {
        return nation_builder;
    }
    public String getNb_api_url() {
        return nb_api_url;
    }
    public String getNb_slug() {
        return nb_slug;
    }
    public String getNb_token() {
        return nb_token;
    }
}
