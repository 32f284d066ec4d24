/*
 * Serializable holder for one message in a lecture, carrying the sender's avatar and name plus
 * read and playing flags. Equality and ordering use different fields.
 */
package com.zaldalix.xiliuji.data.model.chat;

import java.io.Serializable;

public class LectureMessage implements Serializable, Comparable<LectureMessage> {
    private static final long serialVersionUID = -2451635653892469576L;
    public final static int TEXT_MESSAGE_TYPE = 1;
    public final static int IMAGE_MESSAGE_TYPE = 2;
    public final static int AUDIO_MESSAGE_TYPE = 3;

    public String lectureId;
    public String uid;
    public String id;
    public String content;
    public int contentType;
    public int status;
    public long date;
    public int size;
    public String token;
    public String avatar;
    public String name;
    public boolean isPlaying;
    public boolean hasRead;
    @Override
    public boolean equals(Object o) {
        // Two messages are equal when their token strings match, whatever their id. The receiver's
        // token must be non-null.
        return o != null && o instanceof LectureMessage && token.equals(((LectureMessage) o).token);
    }

    @Override
    public int compareTo(LectureMessage temp) {
        // Orders by date ascending, so sorting puts smaller dates first. For example, dates 5 and
        // 9 give -1, and equal dates give 0.
        return date > temp.date ? 1 : (date < temp.date ? -1 : 0);
    }
}
