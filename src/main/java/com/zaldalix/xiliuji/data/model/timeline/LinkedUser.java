/*
 * Serializable profile summary of another user with follow and block flags and fan and following
 * counts. userId, the flags and the counts default to an empty string, false and zero.
 */
package com.zaldalix.xiliuji.data.model.timeline;

import java.io.Serializable;

public class LinkedUser implements Serializable {
    public String avatar; // 用户头像
    public String name;
    public String description;

    public String userId = ""; // 被关注人的用户ID
    public boolean hasFollowed = false; // 是否被关注
    public int cntFans = 0; // 被关注人的粉丝数
    public int cntFuhrern = 0; // 被关注人的关注数
    public boolean hasBlocked = false; // 是否被拉黑
}
