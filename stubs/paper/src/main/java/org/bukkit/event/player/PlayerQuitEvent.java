package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in: fired when a player leaves the server.
 */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
