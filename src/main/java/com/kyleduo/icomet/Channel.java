package com.kyleduo.icomet;

/**
 * One subscription: the channel name, the next sequence number wanted and the token.
 */
public class Channel {
    public String cname;
    public int seq;
    public String token;
}
