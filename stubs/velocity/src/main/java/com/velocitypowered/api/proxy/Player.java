package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in: a player connected to the proxy.
 */
public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {

    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();
}
