/*
 * ORMLite-mapped record of one unread lecture message for a user. id is the primary key, and
 * userId, messageId and a long date are stored in named columns.
 */
package com.zaldalix.xiliuji.data.model.chat;

import com.j256.ormlite.field.DatabaseField;

public class LectureUnReadTable{
    private static final long serialVersionUID = -6201685653892369876L;

    @DatabaseField(columnName = "userId")
    public String userId;
    @DatabaseField(id = true)
    public String id;
    @DatabaseField(columnName = "messageId")
    public String messageId;
    @DatabaseField(columnName = "date")
    public long date;

}
