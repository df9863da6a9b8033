package me.drarilor.rextokenx.spigot;

import me.drarilor.rextokenx.common.Constants;
import me.drarilor.rextokenx.spigot.command.SpigotTokenCommand;
import me.drarilor.rextokenx.spigot.config.SpigotConfigManager;
import me.drarilor.rextokenx.spigot.database.SpigotDatabaseManager;
import me.drarilor.rextokenx.spigot.expansion.TokensPlaceholderExpansion;
import me.drarilor.rextokenx.spigot.listener.PlayerJoinListener;
import me.drarilor.rextokenx.spigot.listener.RexPluginMessageListener;
import me.drarilor.rextokenx.spigot.manager.ShopManager;
import me.drarilor.rextokenx.spigot.manager.StandaloneShopDataManager;
import me.drarilor.rextokenx.spigot.manager.StandaloneTokenManager;
import me.drarilor.rextokenx.spigot.manager.TokenCacheManager;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class for the RexTokenX Spigot plugin.
 * Handles plugin lifecycle, initialization, and component management.
 * Supports both Standalone and Proxy modes.
 */
public class RexTokenXSpigot extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 30456;
    private static RexTokenXSpigot instance;

    private SpigotConfigManager spigotConfigManager;
    private ShopManager shopManager;
    private TokenCacheManager tokenCacheManager;
    private RexPluginMessageListener messageListener;
    
    // Standalone mode components
    private SpigotDatabaseManager spigotDatabaseManager;
    private StandaloneTokenManager standaloneTokenManager;
    private StandaloneShopDataManager standaloneShopDataManager;
    private boolean standaloneMode;

    /**
     * Called when the plugin is enabled.
     */
    @Override
    public void onEnable() {
        // This is set first so getInstance works for the components constructed below, even while
        // they are being built.
        instance = this;
        getLogger().info("Starting RexTokenX-Spigot by ExampleDev...");

        // Initialize config first
        spigotConfigManager = new SpigotConfigManager(this);
        // The config must load before isStandalone is read, because the mode decides which
        // components get created.
        spigotConfigManager.loadConfig();
        standaloneMode = spigotConfigManager.isStandalone();

        // Initialize cache manager (used in both modes)
        tokenCacheManager = new TokenCacheManager();

        if (standaloneMode) {
            initStandaloneMode();
        } else {
            initProxyMode();
        }

        // Initialize PlaceholderAPI integration if available
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is registered only when PlaceholderAPI is loaded.
            new TokensPlaceholderExpansion(this).register();
            getLogger().info("PlaceholderAPI expansion registered!");
        }

        // Initialize bStats metrics
        new Metrics(this, BSTATS_PLUGIN_ID);

        getLogger().info("RexTokenX-Spigot has been enabled! Mode: " + (standaloneMode ? "STANDALONE" : "PROXY"));
    }

    /**
     * Initializes the plugin in standalone mode with local database.
     */
    private void initStandaloneMode() {
        getLogger().info("Initializing in STANDALONE mode...");

        spigotDatabaseManager = new SpigotDatabaseManager(this);
        // On failure this returns early. The token manager, shop data manager, shop manager, /rtx
        // command and join listener are then never set up, and their getters return null.
        if (!spigotDatabaseManager.initialize()) {
            getLogger().severe("Failed to initialize database! Plugin will not work properly.");
            return;
        }

        standaloneTokenManager = new StandaloneTokenManager(this);
        standaloneShopDataManager = new StandaloneShopDataManager(this);
        
        shopManager = new ShopManager(this);
        // Shop data is handed to the shop manager after it is built. The reload sub-command
        // repeats this same hand-off.
        shopManager.setStandaloneMode(true);
        shopManager.setShopData(standaloneShopDataManager.getShopData());

        // Register command
        SpigotTokenCommand cmd = new SpigotTokenCommand(this);
        // /rtx gets its executor only in standalone mode. Proxy mode sets none here.
        getCommand("rtx").setExecutor(cmd);
        getCommand("rtx").setTabCompleter(cmd);

        // Register events
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
    }

    /**
     * Initializes the plugin in proxy mode with plugin-message communication.
     */
    private void initProxyMode() {
        getLogger().info("Initializing in PROXY mode...");

        shopManager = new ShopManager(this);

        // Initialize message listener for plugin messages
        messageListener = new RexPluginMessageListener(this);

        // Register plugin messaging channels
        getServer().getMessenger().registerOutgoingPluginChannel(this, Constants.CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, Constants.CHANNEL, messageListener);

        // Register event listeners
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
    }

    /**
     * Called when the plugin is disabled.
     */
    @Override
    public void onDisable() {
        // Unregister plugin messaging channels (only for proxy mode)
        if (!standaloneMode) {
            // Channels are registered only in proxy mode, so only then are they unregistered.
            getServer().getMessenger().unregisterOutgoingPluginChannel(this);
            getServer().getMessenger().unregisterIncomingPluginChannel(this);
        }

        // Shutdown database in standalone mode
        if (spigotDatabaseManager != null) {
            spigotDatabaseManager.shutdown();
        }

        getLogger().info("RexTokenX-Spigot has been disabled!");
    }

    /**
     * Checks if the plugin is running in standalone mode.
     *
     * @return true if standalone
     */
    public boolean isStandaloneMode() {
        return standaloneMode;
    }

    /**
     * Gets the plugin instance.
     *
     * @return the plugin instance
     */
    public static RexTokenXSpigot getInstance() {
        return instance;
    }

    /**
     * Gets the configuration manager.
     *
     * @return the config manager
     */
    public SpigotConfigManager getSpigotConfigManager() {
        return spigotConfigManager;
    }

    /**
     * Gets the shop manager.
     *
     * @return the shop manager
     */
    public ShopManager getShopManager() {
        return shopManager;
    }

    /**
     * Gets the token cache manager.
     *
     * @return the cache manager
     */
    public TokenCacheManager getTokenCacheManager() {
        return tokenCacheManager;
    }

    /**
     * Gets the database manager (standalone mode only).
     *
     * @return the database manager, or null in proxy mode
     */
    public SpigotDatabaseManager getSpigotDatabaseManager() {
        return spigotDatabaseManager;
    }

    /**
     * Gets the standalone token manager (standalone mode only).
     *
     * @return the token manager, or null in proxy mode
     */
    public StandaloneTokenManager getStandaloneTokenManager() {
        return standaloneTokenManager;
    }

    /**
     * Gets the standalone shop data manager (standalone mode only).
     *
     * @return the shop data manager, or null in proxy mode
     */
    public StandaloneShopDataManager getStandaloneShopDataManager() {
        return standaloneShopDataManager;
    }
}
