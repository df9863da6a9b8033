/*
 * Fewer methods than Bukkit's interface.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Stand-in: a loaded plugin.
 */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    boolean isEnabled();
}
