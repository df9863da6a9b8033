/*
 * Fills the token cache when a player joins and clears the entry when they leave. In standalone
 * mode tokens come straight from the local database on an async thread. Otherwise the proxy is
 * asked twice through plugin messages, and its replies reach the cache through the plugin message
 * listener.
 */
package me.drarilor.rextokenx.spigot.listener;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import me.drarilor.rextokenx.common.Constants;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {
    
    private final RexTokenXSpigot plugin;
    
    public PlayerJoinListener(RexTokenXSpigot plugin) {
        this.plugin = plugin;
    }
    
    /**
     * MONITOR priority runs this after handlers at other priorities; it only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Standalone mode: load tokens from the local database right away
        if (plugin.isStandaloneMode()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getStandaloneTokenManager().getTokens(player.getUniqueId())
                .thenAccept(tokens -> {
                    plugin.getTokenCacheManager().updateTokens(player.getUniqueId(), tokens);
                });
            });
        } else {
            // Proxy mode: request tokens after a delay, then once more later
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                requestTokens(player);
            }, 20L);
            
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                requestTokens(player);
            }, 60L);
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clean up cache
        plugin.getTokenCacheManager().invalidate(event.getPlayer().getUniqueId());
    }
    
    private void requestTokens(Player player) {
        // The player may have quit during the scheduled delay, in which case nothing is sent.
        if (!player.isOnline()) {
            return;
        }
        
        // Request from proxy
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(Constants.ACTION_GET_TOKENS);
        out.writeUTF(player.getUniqueId().toString());
        
        player.sendPluginMessage(plugin, Constants.CHANNEL, out.toByteArray());
    }
}
