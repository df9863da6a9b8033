package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in: the channels whose messages the proxy hands to its plugins.
 */
public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}
