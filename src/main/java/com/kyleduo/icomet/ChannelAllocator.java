package com.kyleduo.icomet;

/**
 * Hands the client the channel to subscribe to; called by ICometClient.prepare.
 */
public interface ChannelAllocator {
    public Channel allocate();
}
