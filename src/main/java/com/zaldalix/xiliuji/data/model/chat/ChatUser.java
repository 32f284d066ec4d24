/*
 * Serializable holder for a chat participant's id, display name, avatar string and integer status.
 */
package com.zaldalix.xiliuji.data.model.chat;

import java.io.Serializable;

public class ChatUser implements Serializable {
    private static final long serialVersionUID = -2101635652892469576L;

    public String userId;
    public String userName;
    public String userAvatar;
    public int status;

}
