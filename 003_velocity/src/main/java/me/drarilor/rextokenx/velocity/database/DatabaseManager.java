/*
 * Connects the shared TokenDatabase to the Velocity plugin: the database gets the config manager
 * and the data directory as a File, and its messages go to the plugin's SLF4J logger.
 */
package me.drarilor.rextokenx.velocity.database;

import me.drarilor.rextokenx.common.TokenDatabase;
import me.drarilor.rextokenx.velocity.RexTokenX;

/**
 * The network's token storage, configured by the database keys of the Velocity config.yml.
 */
public class DatabaseManager extends TokenDatabase {

    private final RexTokenX plugin;

    public DatabaseManager(RexTokenX plugin) {
        super(plugin.getConfigManager(), plugin.getDataDirectory().toFile());
        this.plugin = plugin;
    }

    @Override
    protected void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    protected void logSevere(String message) {
        // SLF4J has no severe level, so error takes its place.
        plugin.getLogger().error(message);
    }
}
