/*
 * Unlike Velocity's ProxyServer, this one does not extend Audience.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in: the proxy as its plugins see it.
 */
public interface ProxyServer {

    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();

    EventManager getEventManager();

    CommandManager getCommandManager();

    ChannelRegistrar getChannelRegistrar();
}
