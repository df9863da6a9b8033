package com.velocitypowered.api.command;

/**
 * Stand-in: the proxy's commands.
 */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
