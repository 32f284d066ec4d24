/*
 * Serializable holder for one chat message; equals identifies two messages by their id string
 * alone and ignores every other field.
 */
package com.zaldalix.xiliuji.data.model.chat;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    private static final long serialVersionUID = -2451635653892469576L;
    public final static int TEXT_MESSAGE_TYPE = 1;
    public final static int IMAGE_MESSAGE_TYPE = 2;
    public final static int AUDIO_MESSAGE_TYPE = 3;

    public String from;
    public String to;
    public String id;
    public String content;
    public int contentType;
    public int status;
    public long date;
    public int meta;
    public int messageType;
    public boolean isPlaying;
    @Override
    public boolean equals(Object o) {
        // The receiver's id is dereferenced, so it must be set before comparing. A null id on the
        // argument simply compares unequal.
        return o != null && o instanceof ChatMessage && id.equals(((ChatMessage) o).id);
    }

}
