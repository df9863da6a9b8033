/*
 * Connects the shared TokenDatabase to the BungeeCord plugin: the database gets the plugin's
 * config manager and data folder, and its info and severe messages go to the plugin's logger.
 */
package me.drarilor.rextokenx.bungee.database;

import me.drarilor.rextokenx.bungee.RexTokenXBungee;
import me.drarilor.rextokenx.common.TokenDatabase;

/**
 * The network's token storage, configured by the database keys of the BungeeCord config.yml.
 */
public class DatabaseManager extends TokenDatabase {

    private final RexTokenXBungee plugin;

    public DatabaseManager(RexTokenXBungee plugin) {
        // The config manager is fetched once here, so the plugin must hold it before this
        // constructor runs.
        super(plugin.getConfigManager(), plugin.getDataFolder());
        this.plugin = plugin;
    }

    @Override
    protected void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    protected void logSevere(String message) {
        plugin.getLogger().severe(message);
    }
}
