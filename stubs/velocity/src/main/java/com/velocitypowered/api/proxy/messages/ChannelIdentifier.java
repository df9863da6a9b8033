package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in: names a plugin channel.
 */
public interface ChannelIdentifier {

    String getId();
}
