/*
 * Plain holder for one stream line. ICometClient dispatches on type using these constants and
 * parses seq, kept as a string, into the next sequence number.
 */
package com.kyleduo.icomet.message;

/**
 * One line of the iComet stream: {"type":..,"cname":..,"seq":..,"content":..}.
 */
public class Message {
    public static final String TYPE_DATA = "data";
    public static final String TYPE_NOOP = "noop";
    public static final String TYPE_401 = "401";
    public static final String TYPE_429 = "429";

    public String type;
    public String cname;
    public String seq;
    public String content;

    @Override
    public String toString() {
        return "Message{type=" + type + ", cname=" + cname + ", seq=" + seq + ", content=" + content + "}";
    }
}
