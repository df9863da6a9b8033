package org.bukkit;

import java.util.UUID;

/**
 * Stand-in: a player known to the server, online or not.
 */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
