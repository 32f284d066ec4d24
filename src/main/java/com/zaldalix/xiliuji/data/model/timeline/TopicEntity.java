/*
 * Serializable holder for a topic: two id strings, title, description, logo, follower and post
 * counts, and a focused flag.
 */
package com.zaldalix.xiliuji.data.model.timeline;

import java.io.Serializable;

public class TopicEntity implements Serializable {

    public String id;
    public String tid;
    public String title;
    public String description;
    public String logo;
    public int cntFollowed;
    public int cntPosts;
    public boolean hasFocused;

}
