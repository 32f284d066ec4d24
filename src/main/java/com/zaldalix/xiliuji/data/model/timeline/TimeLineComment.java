/*
 * Serializable holder for one timeline comment: author details, text content, a list of image
 * strings, an audio string with an integer audioDesc, and a long date.
 */
package com.zaldalix.xiliuji.data.model.timeline;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeLineComment implements Serializable {
    public String commentId;
    public String authorId;
    public String author;
    public String avatar;
    public String content;
    public ArrayList<String> images;
    public String audio;
    public long date;
    public int audioDesc;
}
