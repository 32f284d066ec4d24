package com.kyleduo.icomet;

/**
 * Where and how ICometClient subscribes: the stream is http://host[:port]/url (port may be null).
 */
public class ICometConf {
    public String host;
    public String port;
    public String url;
    public ChannelAllocator channelAllocator;
    public ICometCallback iCometCallback;
    public IConnCallback iConnCallback;
}
