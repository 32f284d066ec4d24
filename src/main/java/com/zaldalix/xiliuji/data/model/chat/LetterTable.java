/*
 * ORMLite row in table lettersTable for one letter. It is keyed by its own id and linked to a
 * conversation through sessionId and to a user through userId.
 */
package com.zaldalix.xiliuji.data.model.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "lettersTable")
public class LetterTable implements Serializable{
    private static final long serialVersionUID = -5001635653892469576L;

    @DatabaseField(columnName = "from")
    public String from;
    @DatabaseField(columnName = "to")
    public String to;
    @DatabaseField(id = true)
    public String id;
    @DatabaseField(columnName = "content")
    public String content;
    @DatabaseField(columnName = "contentType")
    public int contentType;
    @DatabaseField(columnName = "status")
    public int status;
    @DatabaseField(columnName = "date")
    public String date;
    @DatabaseField(columnName = "meta")
    public int meta;
    @DatabaseField(columnName = "messageType")
    public int messageType;
    @DatabaseField(columnName = "userId")
    public String userId;
    @DatabaseField(columnName = "sessionId")
    public String sessionId;
}
