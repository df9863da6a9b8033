/*
 * Thin front for token balances that forwards each call to the database manager and returns its
 * future. Only add and remove check their input: a zero or negative amount completes with false at
 * once and never reaches the database.
 */
package me.drarilor.rextokenx.bungee.manager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.drarilor.rextokenx.bungee.RexTokenXBungee;

public class TokenManager {
    private final RexTokenXBungee plugin;
    
    public TokenManager(RexTokenXBungee plugin) {
        this.plugin = plugin;
    }
    
    public CompletableFuture<Long> getTokens(UUID uuid) {
        return plugin.getDatabaseManager().getTokens(uuid);
    }
    
    public CompletableFuture<Void> setTokens(UUID uuid, String username, long tokens) {
        return plugin.getDatabaseManager().setTokens(uuid, username, tokens);
    }
    
    public CompletableFuture<Boolean> addTokens(UUID uuid, String username, long amount) {
        if (amount <= 0) {
            return CompletableFuture.completedFuture(false);
        }
        return plugin.getDatabaseManager().addTokens(uuid, username, amount);
    }
    
    public CompletableFuture<Boolean> removeTokens(UUID uuid, String username, long amount) {
        if (amount <= 0) {
            return CompletableFuture.completedFuture(false);
        }
        return plugin.getDatabaseManager().removeTokens(uuid, username, amount);
    }
    
    public CompletableFuture<Boolean> hasTokens(UUID uuid, long amount) {
        // Returns true when the balance is at least the amount, so a balance of 50 passes a check
        // for 50 but fails one for 51.
        return getTokens(uuid).thenApply(tokens -> tokens >= amount);
    }
}
