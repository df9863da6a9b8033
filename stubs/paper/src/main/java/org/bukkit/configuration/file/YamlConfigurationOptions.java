/*
 * Only header and copyDefaults; Bukkit has more options.
 */
package org.bukkit.configuration.file;

/**
 * Stand-in: how a {@link YamlConfiguration} is saved.
 */
public class YamlConfigurationOptions {

    String header;
    boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
