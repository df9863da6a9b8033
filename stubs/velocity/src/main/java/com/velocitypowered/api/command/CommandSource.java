package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in: whoever runs a command, a player or the console.
 */
public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
