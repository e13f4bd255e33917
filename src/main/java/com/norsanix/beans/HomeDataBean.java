/*
 * Serializable pairing of the home screen's HomeInfoBean with its FeedBean, reached through plain
 * getters and setters.
 */
package com.norsanix.beans;

import java.io.Serializable;

public class HomeDataBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private HomeInfoBean info;
    private FeedBean feed;

    public HomeInfoBean getInfo() {
        return info;
    }
    public void setInfo(HomeInfoBean info) {
        this.info = info;
    }
    public FeedBean getFeed() {
        return feed;
    }
    public void setFeed(FeedBean feed) {
        this.feed = feed;
    }
}
