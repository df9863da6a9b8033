package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the PlaceholderAPI plugin: the server adds it, so other plugins find it by name.
 */
public class PlaceholderAPIPlugin extends JavaPlugin {
}
