package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in: what a plugin message can be sent to.
 */
public interface ChannelMessageSink {

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
