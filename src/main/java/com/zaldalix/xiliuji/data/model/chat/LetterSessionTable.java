/*
 * ORMLite-mapped, serializable row that summarises one letter conversation. It is keyed by
 * sessionId and keeps the userId, the target's id, name and avatar, the last message text with its
 * long date, and an unread counter.
 */
package com.zaldalix.xiliuji.data.model.chat;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class LetterSessionTable implements Serializable{
    private static final long serialVersionUID = -8201635653892369576L;

    @DatabaseField(id = true)
    public String sessionId;
    @DatabaseField(columnName = "userId")
    public String userId;
    @DatabaseField(columnName = "targetId")
    public String targetId;
    @DatabaseField(columnName = "avatar")
    public String avatar;
    @DatabaseField(columnName = "targetName")
    public String targetName;
    @DatabaseField(columnName = "lastMsg")
    public String lastMsg;
    @DatabaseField(columnName = "lastDate")
    public long lastDate;
    @DatabaseField(columnName = "unRead")
    public int unRead;
}
