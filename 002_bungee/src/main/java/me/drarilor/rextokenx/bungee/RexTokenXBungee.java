/*
 * Starts and stops the token plugin on the BungeeCord proxy. onEnable runs in a fixed order: it
 * builds the Adventure audience platform, starts bStats metrics, loads the configuration and opens
 * the database. It then creates the token, shop-data and plugin-messaging managers and registers
 * the commands. Configuration must be loaded before registerCommands, because each TokenCommand
 * reads the command aliases from the ConfigManager in its constructor. Other classes reach the
 * managers through the static instance and the getters. onDisable closes the audience platform and
 * the database.
 */
package me.drarilor.rextokenx.bungee;

import java.nio.file.Path;
import java.util.logging.Logger;

import me.drarilor.rextokenx.bungee.command.TokenCommand;
import me.drarilor.rextokenx.bungee.config.ConfigManager;
import me.drarilor.rextokenx.bungee.database.DatabaseManager;
import me.drarilor.rextokenx.bungee.manager.ShopDataManager;
import me.drarilor.rextokenx.bungee.manager.TokenManager;
import me.drarilor.rextokenx.bungee.messaging.PluginMessageHandler;

import net.kyori.adventure.platform.bungeecord.BungeeAudiences;
import net.md_5.bungee.api.plugin.Plugin;

import org.bstats.bungeecord.Metrics;

/**
 * RexTokenX - BungeeCord Main Plugin Class
 */
public class RexTokenXBungee extends Plugin {

    /**
     * Set at the start of onEnable, so getInstance returns null until the proxy has enabled the
     * plugin.
     */
    private static RexTokenXBungee instance;
    private static final int BSTATS_PLUGIN_ID = 30457; // bStats plugin ID for RexTokenX
    private Logger logger;

    /**
     * Cleared to null in onDisable, which is what lets adventure() detect that the plugin is
     * disabled.
     */
    private BungeeAudiences adventure;

    // Managers
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private TokenManager tokenManager;
    private PluginMessageHandler messageHandler;
    private ShopDataManager shopDataManager;

    @Override
    public void onEnable() {
        // Set instance
        instance = this;
        logger = getLogger();

        // Initialize Adventure
        this.adventure = BungeeAudiences.create(this);

        logger.info("Starting RexTokenX by Northwind Studio (BungeeCord)...");

        // Initialize bStats metrics
        new Metrics(this, BSTATS_PLUGIN_ID);

        // Load configuration
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        // Initialize database
        databaseManager = new DatabaseManager(this);
        // A false result stops enabling here, so the token, shop-data and messaging managers stay
        // null and no commands are registered. The matching getters then return null.
        if (!databaseManager.initialize()) {
            logger.severe("Failed to initialize database! Plugin will not work properly.");
            return;
        }

        // Initialize managers
        tokenManager = new TokenManager(this);
        shopDataManager = new ShopDataManager(this);
        messageHandler = new PluginMessageHandler(this);

        // Register commands
        registerCommands();

        logger.info("RexTokenX has been enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Close Adventure
        if (this.adventure != null) {
            this.adventure.close();
            this.adventure = null;
        }

        // Close database connections
        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        logger.info("RexTokenX has been disabled!");
    }

    /**
     * Registers one command named rtx with the aliases tokens and token. It then registers a
     * separate TokenCommand under each configured alias, and those alias commands take the shop
     * branch in TokenCommand.execute because their names are in the alias list.
     */
    private void registerCommands() {
        // Register main command
        getProxy().getPluginManager().registerCommand(this, new TokenCommand(this, "rtx", null, "tokens", "token"));

        // Register shop command aliases
        for (String alias : configManager.getCommandAliases()) {
            // Passing null as the permission leaves the command open to everyone. Each admin
            // subcommand checks its own permission node instead.
            getProxy().getPluginManager().registerCommand(this, new TokenCommand(this, alias, null));
            logger.info("Registered command alias: /" + alias);
        }
    }

    // Getters
    public static RexTokenXBungee getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public PluginMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public ShopDataManager getShopDataManager() {
        return shopDataManager;
    }

    /**
     * Fails fast with IllegalStateException after onDisable, so late callbacks cannot send through
     * a closed platform.
     */
    public BungeeAudiences adventure() {
        if (this.adventure == null) {
            throw new IllegalStateException("Cannot retrieve audience platform while plugin is disabled");
        }
        return this.adventure;
    }

    public Path getDataDirectory() {
        return getDataFolder().toPath();
    }
}
