/*
 * Serializable holder for a lecture: title, description, logo, start and end times as strings, an
 * integer status and a list of ChatUser moderators.
 */
package com.zaldalix.xiliuji.data.model.chat;

import java.io.Serializable;
import java.util.List;

public class Lecture implements Serializable {
    private static final long serialVersionUID = -1051635653892469576L;

    public String id;
    public String title;
    public String desc;
    public String logo;
    public String startTime;
    public String endTime;
    public int status;
    public List<ChatUser> moderators;

}
