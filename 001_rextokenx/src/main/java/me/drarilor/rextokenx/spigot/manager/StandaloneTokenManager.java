/*
 * Wraps the database manager's asynchronous token operations for standalone mode. After each
 * successful write it also updates TokenCacheManager, so ShopManager's cached balances follow
 * local changes. Every method returns a future instead of blocking.
 */
package me.drarilor.rextokenx.spigot.manager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

public class StandaloneTokenManager {
    
    private final RexTokenXSpigot plugin;
    
    public StandaloneTokenManager(RexTokenXSpigot plugin) {
        this.plugin = plugin;
    }
    
    public CompletableFuture<Long> getTokens(UUID uuid) {
        return plugin.getSpigotDatabaseManager().getTokens(uuid);
    }
    
    public CompletableFuture<Void> setTokens(UUID uuid, String username, long tokens) {
        // The cache is updated only after the write completes. If the write fails, thenRun is
        // skipped and the returned future completes exceptionally.
        return plugin.getSpigotDatabaseManager().setTokens(uuid, username, tokens)
                .thenRun(() -> plugin.getTokenCacheManager().updateTokens(uuid, tokens));
    }
    
    public CompletableFuture<Boolean> addTokens(UUID uuid, String username, long amount) {
        // Zero or negative amounts return false without touching the database.
        if (amount <= 0) {
            return CompletableFuture.completedFuture(false);
        }
        
        return plugin.getSpigotDatabaseManager().addTokens(uuid, username, amount)
                .thenApply(success -> {
                    if (success) {
                        // The new balance is re-read rather than computed. The returned future
                        // completes without waiting for this read, so the cache can update
                        // slightly later.
                        getTokens(uuid).thenAccept(newBal -> 
                            plugin.getTokenCacheManager().updateTokens(uuid, newBal));
                    }
                    return success;
                });
    }
    
    public CompletableFuture<Boolean> removeTokens(UUID uuid, String username, long amount) {
        if (amount <= 0) {
            return CompletableFuture.completedFuture(false);
        }
        
        return plugin.getSpigotDatabaseManager().removeTokens(uuid, username, amount)
                .thenApply(success -> {
                    if (success) {
                        getTokens(uuid).thenAccept(newBal -> 
                            plugin.getTokenCacheManager().updateTokens(uuid, newBal));
                    }
                    return success;
                });
    }
    
    public CompletableFuture<Boolean> hasTokens(UUID uuid, long amount) {
        // Compares against a fresh database read, not the cache.
        return getTokens(uuid).thenApply(tokens -> tokens >= amount);
    }
}
