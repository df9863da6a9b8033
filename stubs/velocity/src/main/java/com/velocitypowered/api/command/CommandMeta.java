package com.velocitypowered.api.command;

import java.util.Collection;

/**
 * Stand-in: the names a command is registered under.
 */
public interface CommandMeta {

    Collection<String> getAliases();

    /**
     * Builds a meta from the primary name.
     */
    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
