package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/**
 * Stand-in: a player's connection to a backend server.
 */
public interface ServerConnection extends ChannelMessageSource, ChannelMessageSink {

    Player getPlayer();
}
