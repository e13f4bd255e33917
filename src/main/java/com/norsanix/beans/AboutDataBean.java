/*
 * Serializable container for the about screen: one AboutInfoBean plus three separate FeatureBean
 * lists for about, contact and social entries, each reached through plain getters and setters.
 */
package com.norsanix.beans;

import java.io.Serializable;
import java.util.List;

public class AboutDataBean implements Serializable {

    /**
     * Fixed at 1L so serialized forms stay compatible while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;
    private AboutInfoBean info;
    private List<FeatureBean> about_features;
    private List<FeatureBean> contact_features;
    private List<FeatureBean> social_features;

    /**
     * Static accessor that exposes the serialization version.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
    public AboutInfoBean getInfo() {
        return info;
    }
    public void setInfo(AboutInfoBean info) {
        this.info = info;
    }
    public List<FeatureBean> getAbout_features() {
        return about_features;
    }
    public void setAbout_features(List<FeatureBean> about_features) {
        this.about_features = about_features;
    }
    public List<FeatureBean> getContact_features() {
        return contact_features;
    }
    public void setContact_features(List<FeatureBean> contact_features) {
        this.contact_features = contact_features;
    }
    public List<FeatureBean> getSocial_features() {
        return social_features;
    }
    public void setSocial_features(List<FeatureBean> social_features) {
        this.social_features = social_features;
    }
}
