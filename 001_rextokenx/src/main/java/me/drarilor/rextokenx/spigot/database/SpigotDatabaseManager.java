/*
 * Binds TokenDatabase to the Spigot plugin: the plugin's config manager supplies the database
 * settings, its data folder holds the SQLite file, and both log levels go to its logger.
 */
package me.drarilor.rextokenx.spigot.database;

import me.drarilor.rextokenx.common.TokenDatabase;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

/**
 * Standalone-mode token storage, configured by the database keys of the Spigot config.yml.
 */
public class SpigotDatabaseManager extends TokenDatabase {

    private final RexTokenXSpigot plugin;

    public SpigotDatabaseManager(RexTokenXSpigot plugin) {
        super(plugin.getSpigotConfigManager(), plugin.getDataFolder());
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
