/*
 * Loads config.yml and shop.yml from the plugin data folder into nested maps with SnakeYAML and
 * serves typed values from them, each with a built-in default. loadConfig must run before the
 * getters; until then both maps are null and every getter returns its default. Each getter passes
 * a dotted path to getValueFromPath, which walks the nested maps, and a typed helper then converts
 * the value it finds or falls back to the default. The database getters supply the settings
 * declared by DatabaseSettings.
 */
package me.drarilor.rextokenx.spigot.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drarilor.rextokenx.common.DatabaseSettings;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

import org.yaml.snakeyaml.Yaml;

public class SpigotConfigManager implements DatabaseSettings {
    
    private final RexTokenXSpigot plugin;
    private final Yaml yaml;
    /**
     * Both maps are replaced whole on each load and are never left null after one, so a failed or
     * empty read leaves getters answering with defaults instead of failing.
     */
    private Map<String, Object> config;
    private Map<String, Object> shopConfig;
    
    public SpigotConfigManager(RexTokenXSpigot plugin) {
        this.plugin = plugin;
        this.yaml = new Yaml();
    }
    
    public void loadConfig() {
        // Load main config
        loadMainConfig();
        
        // Load shop config
        loadShopConfig();
    }
    
    private void loadMainConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // saveResource copies the bundled default out of the plugin jar; false would keep an
            // existing file, though here it only runs when none exists.
            plugin.saveResource("config.yml", false);
        }
        
        try (InputStream input = new FileInputStream(configFile)) {
            config = yaml.load(input);
            // SnakeYAML returns null for an empty document, so the empty map keeps later lookups
            // returning defaults.
            if (config == null) {
                config = new HashMap<>();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load config.yml: " + e.getMessage());
            config = new HashMap<>();
        }
    }
    
    private void loadShopConfig() {
        File shopFile = new File(plugin.getDataFolder(), "shop.yml");
        if (!shopFile.exists()) {
            plugin.saveResource("shop.yml", false);
        }
        
        try (InputStream input = new FileInputStream(shopFile)) {
            shopConfig = yaml.load(input);
            if (shopConfig == null) {
                shopConfig = new HashMap<>();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load shop.yml: " + e.getMessage());
            shopConfig = new HashMap<>();
        }
    }
    
    // Helper methods for type-safe config access
    public String getMode() {
        return getConfigString("mode", "standalone");
    }
    
    public boolean isStandalone() {
        // Case is ignored, so Standalone or STANDALONE also count; any other mode string means the
        // server is not standalone.
        return getMode().equalsIgnoreCase("standalone");
    }
    
    public String getDatabaseType() {
        return getConfigString("database.type", "sqlite");
    }
    
    public String getDatabaseHost() {
        return getConfigString("database.host", "localhost");
    }
    
    public int getDatabasePort() {
        return getConfigInt("database.port", 3306);
    }
    
    public String getDatabaseName() {
        return getConfigString("database.database", "rextokenx");
    }
    
    public String getDatabaseUsername() {
        return getConfigString("database.username", "root");
    }
    
    public String getDatabasePassword() {
        return getConfigString("database.password", "");
    }
    
    public int getDatabasePoolSize() {
        return getConfigInt("database.pool-size", 10);
    }
    
    public long getStartingTokens() {
        return getConfigLong("tokens.starting-amount", 0L);
    }
    
    public long getMaxTokens() {
        return getConfigLong("tokens.max-amount", 1_000_000_000L);
    }
    
    @SuppressWarnings("unchecked")
    public List<String> getCommandAliases() {
        Object aliases = getConfigValue("command-aliases");
        if (aliases instanceof List) {
            return (List<String>) aliases;
        }
        // Used when the key is missing or its value is not a YAML list, so a single string value
        // also falls through to these two aliases.
        return Arrays.asList("tshop", "tokenshop");
    }
    
    public String getMessage(String key) {
        // A missing message returns the key itself, so an absent messages.no-permission yields the
        // text no-permission.
        return getConfigString("messages." + key, key);
    }
    
    public String getShopTitle() {
        return getShopString("gui.title", "<gold><bold>Token Shop");
    }
    
    public int getShopSize() {
        return getShopInt("gui.size", 54);
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, Object> getShopPages() {
        Object pages = getShopValue("pages");
        if (pages instanceof Map) {
            return (Map<String, Object>) pages;
        }
        // A new empty map is built on each call, so a caller writing into it does not change the
        // loaded shop config.
        return new HashMap<>();
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, Object> getNavigationConfig() {
        Object nav = getShopValue("gui.navigation");
        if (nav instanceof Map) {
            return (Map<String, Object>) nav;
        }
        return new HashMap<>();
    }
    
    // Internal helper methods
    private Object getConfigValue(String path) {
        return getValueFromPath(config, path);
    }
    
    private Object getShopValue(String path) {
        return getValueFromPath(shopConfig, path);
    }
    
    @SuppressWarnings("unchecked")
    private Object getValueFromPath(Map<String, Object> map, String path) {
        if (map == null) {
            return null;
        }
        
        // The path is split on dots, so database.port looks up database in the root map and then
        // port inside it; a key that itself contains a dot cannot be reached.
        String[] keys = path.split("\\.");
        Object current = map;
        
        for (String key : keys) {
            // A missing key or a scalar partway down ends the walk with null, for example
            // database.port when database is a plain string.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(key);
        }
        
        return current;
    }
    
    private String getConfigString(String path, String defaultValue) {
        Object value = getConfigValue(path);
        // Any non-null value is rendered with toString, so a YAML number such as 5 comes back as
        // the string 5.
        return value != null ? value.toString() : defaultValue;
    }
    
    private String getShopString(String path, String defaultValue) {
        Object value = getShopValue(path);
        return value != null ? value.toString() : defaultValue;
    }
    
    private int getConfigInt(String path, int defaultValue) {
        Object value = getConfigValue(path);
        // Only numeric YAML values count; a quoted 3306 is a String and yields the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }
    
    private int getShopInt(String path, int defaultValue) {
        Object value = getShopValue(path);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }
    
    private long getConfigLong(String path, long defaultValue) {
        Object value = getConfigValue(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return defaultValue;
    }
}
