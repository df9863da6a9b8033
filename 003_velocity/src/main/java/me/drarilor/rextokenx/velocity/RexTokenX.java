/*
 * Velocity plugin entry point: Velocity injects the proxy, logger and data directory, then on
 * proxy initialization the config is loaded, the database opened, the token, shop-data and
 * plugin-message managers built and one command registered, and on shutdown the database is
 * closed. The managers reach the proxy and each other through this object's getters, which give
 * null for any manager not built yet or skipped after a failed database start.
 */
package me.drarilor.rextokenx.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.drarilor.rextokenx.velocity.command.TokenCommand;
import me.drarilor.rextokenx.velocity.config.ConfigManager;
import me.drarilor.rextokenx.velocity.database.DatabaseManager;
import me.drarilor.rextokenx.velocity.manager.ShopDataManager;
import me.drarilor.rextokenx.velocity.manager.TokenManager;
import me.drarilor.rextokenx.velocity.messaging.PluginMessageHandler;

import org.slf4j.Logger;

/**
 * RexTokenX - Velocity Main Plugin Class
 */
@Plugin(id = "rextokenx", name = "RexTokenX", version = "1.0.0",
        description = "Token economy with a chest token shop", authors = {"Northwind Studio"})
public class RexTokenX {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Managers
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    // These three stay null for the whole run when the database fails to start, because
    // onProxyInitialize returns before building them.
    private TokenManager tokenManager;
    private PluginMessageHandler messageHandler;
    private ShopDataManager shopDataManager;

    @Inject
    public RexTokenX(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Config is loaded before the database, and commands are registered last so no command can run
     * before the managers it calls exist.
     */
    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        logger.info("Starting RexTokenX by Northwind Studio (Velocity)...");

        // Load configuration
        configManager = new ConfigManager(this);
        // DatabaseManager's constructor takes the config manager from getConfigManager, so it has
        // to be created and loaded before the database step.
        configManager.loadConfig();

        // Initialize database
        databaseManager = new DatabaseManager(this);
        // If this fails, start-up stops here: no managers and no commands.
        if (!databaseManager.initialize()) {
            logger.error("Failed to initialize database! Plugin will not work properly.");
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

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Close database connections
        if (databaseManager != null) {
            // Null only when initialization never reached the database step, for example when the
            // config load threw; after a failed initialize the manager exists and is still shut
            // down here.
            databaseManager.shutdown();
        }

        logger.info("RexTokenX has been disabled!");
    }

    /**
     * One command under every name: TokenCommand tells a shop alias by the alias it was run
     * under.
     */
    private void registerCommands() {
        // List.of gives an immutable list, so it is copied before the configured aliases are
        // appended; with configured aliases ["shop"] the command answers /rtx, /tokens, /token and
        // /shop.
        List<String> aliases = new ArrayList<>(List.of("tokens", "token"));
        aliases.addAll(configManager.getCommandAliases());

        CommandManager commandManager = server.getCommandManager();
        CommandMeta meta = commandManager.metaBuilder("rtx")
                .aliases(aliases.toArray(new String[0]))
                .plugin(this)
                .build();
        commandManager.register(meta, new TokenCommand(this));
        // Only the aliases are joined here, so with ["tokens", "token", "shop"] the line ends
        // "/tokens, /token, /shop" after the fixed /rtx.
        logger.info("Registered command /rtx with aliases: /" + String.join(", /", aliases));
    }

    // Getters
    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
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
}
