/*
 * Keeps each player's last known token balance and the time it was stored, in concurrent maps
 * because updates arrive from asynchronous callbacks. getTokens never fails and returns 0 for
 * unknown players; hasCache and isCacheValid tell a missing or expired entry apart from a real
 * balance.
 */
package me.drarilor.rextokenx.spigot.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenCacheManager {
    
    private final Map<UUID, Long> tokenCache;
    private final Map<UUID, Long> lastUpdate;
    /**
     * Timeout for an entry, in milliseconds.
     */
    private static final long CACHE_TIMEOUT = 30000; // 30 seconds
    
    public TokenCacheManager() {
        this.tokenCache = new ConcurrentHashMap<>();
        this.lastUpdate = new ConcurrentHashMap<>();
    }
    
    public void updateTokens(UUID playerUuid, long tokens) {
        tokenCache.put(playerUuid, tokens);
        lastUpdate.put(playerUuid, System.currentTimeMillis());
    }
    
    public long getTokens(UUID playerUuid) {
        if (!tokenCache.containsKey(playerUuid)) {
            // This 0 cannot be told apart from a real zero balance; hasCache answers that
            // question.
            return 0;
        }
        
        // The entry may be removed since the check above
        return tokenCache.getOrDefault(playerUuid, 0L);
    }
    
    public boolean isCacheValid(UUID playerUuid) {
        Long lastUpdateTime = lastUpdate.get(playerUuid);
        if (lastUpdateTime == null) {
            return false;
        }
        
        // Example: an entry updated at t=1000 ms is valid until 30999 ms and invalid from 31000
        // ms.
        return System.currentTimeMillis() - lastUpdateTime < CACHE_TIMEOUT;
    }
    
    public boolean hasCache(UUID playerUuid) {
        return tokenCache.containsKey(playerUuid);
    }
    
    public void invalidate(UUID playerUuid) {
        // Both maps are cleared together, so after this call hasCache and isCacheValid are both
        // false.
        tokenCache.remove(playerUuid);
        lastUpdate.remove(playerUuid);
    }
    
    public void clear() {
        tokenCache.clear();
        lastUpdate.clear();
    }
}
