/*
 * Registers PlaceholderAPI placeholders under the rextokenx identifier that show a player's token
 * count from the plugin's token cache. Each request reads the cache. For an online player whose
 * entry is not valid, it first starts an asynchronous refresh, from the local database in
 * standalone mode or from the proxy through a plugin message. The refreshed value lands in the
 * cache and is seen by later requests.
 */
package me.drarilor.rextokenx.spigot.expansion;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.text.DecimalFormat;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.drarilor.rextokenx.common.Constants;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TokensPlaceholderExpansion extends PlaceholderExpansion {
    
    private final RexTokenXSpigot plugin;
    /**
     * Groups thousands, so 1234567 becomes 1,234,567; the short formatter keeps at most one
     * decimal and drops a trailing zero.
     */
    private final DecimalFormat formatter;
    private final DecimalFormat shortFormatter;
    
    public TokensPlaceholderExpansion(RexTokenXSpigot plugin) {
        this.plugin = plugin;
        this.formatter = new DecimalFormat("#,###");
        this.shortFormatter = new DecimalFormat("#.#");
    }
    
    @Override
    public @NotNull String getIdentifier() {
        return "rextokenx";
    }
    
    @Override
    public @NotNull String getAuthor() {
        return "DrariLor";
    }
    
    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }
    
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return "";
        }
        
        // Make sure we have valid cached data
        if (player.isOnline() && !plugin.getTokenCacheManager().isCacheValid(player.getUniqueId())) {
            // The refresh runs asynchronously, so this call still returns whatever was cached
            // before it.
            requestTokens((Player) player);
        }
        
        // Get cached tokens
        long tokens = plugin.getTokenCacheManager().getTokens(player.getUniqueId());
        
        switch (params.toLowerCase()) {
            case "tokens":
                return String.valueOf(tokens);
                
            case "tokens_formatted":
                return formatter.format(tokens);
                
            case "tokens_short":
                return formatShort(tokens);
                
            case "tokens_raw":
                return String.valueOf(tokens);
                
            default:
                // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is
                // left unreplaced.
                return null;
        }
    }
    
    private String formatShort(long tokens) {
        // Examples: 999 stays 999, 1500 gives 1.5K, 2340000 gives 2.3M, and 1000 gives 1K because
        // the pattern drops .0.
        if (tokens < 1000) {
            return String.valueOf(tokens);
        } else if (tokens < 1_000_000) {
            return shortFormatter.format(tokens / 1000.0) + "K";
        } else if (tokens < 1_000_000_000) {
            return shortFormatter.format(tokens / 1_000_000.0) + "M";
        } else {
            return shortFormatter.format(tokens / 1_000_000_000.0) + "B";
        }
    }
    
    private void requestTokens(Player player) {
        // Neither branch blocks the caller, since both run on an async scheduler thread. In proxy
        // mode the answer arrives later through the plugin message listener, which updates the
        // cache.
        if (plugin.isStandaloneMode()) {
            // Get from local database
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getStandaloneTokenManager().getTokens(player.getUniqueId())
                .thenAccept(tokens -> {
                    plugin.getTokenCacheManager().updateTokens(player.getUniqueId(), tokens);
                });
            });
        } else {
            // Request from proxy
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                // The payload is the action name and then the UUID string, each written as
                // length-prefixed modified UTF-8, in the order the receiving side reads them.
                out.writeUTF(Constants.ACTION_GET_TOKENS);
                out.writeUTF(player.getUniqueId().toString());
                player.sendPluginMessage(plugin, Constants.CHANNEL, out.toByteArray());
            });
        }
    }
}
