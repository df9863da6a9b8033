package org.bukkit.craftbukkit;

import org.bukkit.entity.Player;

/**
 * Stand-in: the proxy in front of the server, which receives what a player's connection sends.
 */
public interface ProxyConnection {

    void send(Player player, String channel, byte[] message);
}
