package com.norsanix.beans;

import java.io.Serializable;

/**
 * One feature of a list. All strings are null until set; use_link and external_capable are "1"
 * when on.
 */
public class FeatureBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String title;
    private String type;
    private String icon;
    private String link;
    private String use_link;
    private String external_capable;

    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getType() {
        return type;
    }
    public String getIcon() {
        return icon;
    }
    public String getLink() {
        return link;
    }
    public String getUse_link() {
        return use_link;
    }
    public String getExternal_capable() {
        return external_capable;
    }
}
