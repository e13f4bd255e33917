package com.norsanix.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The actions response fills features; the sub-action and about-items responses fill items. Each
 * list stays null until set.
 */
public class FeaturesBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<FeatureBean> features;
    private List<FeatureBean> items;

    public List<FeatureBean> getFeatures() {
        return features;
    }
    public List<FeatureBean> getItems() {
        return items;
    }
}
