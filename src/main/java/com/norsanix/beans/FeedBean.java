/*
 * Serializable holder for a feed's settings: a link, a placeholder and the body_start and body_end
 * strings, each stored and returned as is through getters and setters.
 */
package com.norsanix.beans;

import java.io.Serializable;

public class FeedBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String link;
    private String placeholder;
    private String body_start;
    private String body_end;

    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public String getPlaceholder() {
        return placeholder;
    }
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
    public String getBody_start() {
        return body_start;
    }
    public void setBody_start(String body_start) {
        this.body_start = body_start;
    }
    public String getBody_end() {
        return body_end;
    }
    public void setBody_end(String body_end) {
        this.body_end = body_end;
    }



}
