package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in: whoever runs a command, a player or the console.
 */
public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
