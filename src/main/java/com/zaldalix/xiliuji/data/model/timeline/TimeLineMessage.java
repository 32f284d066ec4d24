/*
 * Serializable holder for one timeline post: author, content, images, date, a favorite flag and
 * three integer counters. A parallel set of q-prefixed fields describes a quoted post.
 */
package com.zaldalix.xiliuji.data.model.timeline;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeLineMessage implements Serializable {
    public String oid;
    public String pid;
    public String msgId;
    public String authorId;
    public String author;
    public String avatar;
    public String content;
    public ArrayList<String> images;
    public long date;
    public boolean hasFavorite;

    /**
     * These three ints are mirrored by qcomment, qforward and qfavorite for the quoted post.
     */
    public int comment;
    public int forward;
    public int favorite;

    // quoted
    public String atmeid;
    public String qName;
    public String qAvatar;
    public String quota;
    public ArrayList<String> qimages;
    public long qDate;
    public boolean qHasFavorite;

    public int qcomment;
    public int qforward;
    public int qfavorite;
}
