/*
 * Receives plugin messages from the proxy and dispatches them by the leading UTF action string;
 * unknown actions are ignored. Token replies and set commands both write a UUID and a count into
 * the token cache. Shop data arrives as length-prefixed serialized ShopData and is handed to the
 * shop manager. Open-shop and purchase messages act on the online player named by UUID in the
 * payload.
 */
package me.drarilor.rextokenx.spigot.listener;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.UUID;

import me.drarilor.rextokenx.common.Constants;
import me.drarilor.rextokenx.common.ShopData;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class RexPluginMessageListener implements PluginMessageListener {
    
    /**
     * Accepts classes under me.drarilor.rextokenx and its subpackages, classes directly in
     * java.lang, and java.util with its subpackages; the final !* rejects every other class during
     * deserialization.
     */
    private static final ObjectInputFilter SHOP_DATA_FILTER = ObjectInputFilter.Config.createFilter(
            "me.drarilor.rextokenx.**;java.lang.*;java.util.**;!*");
    
    private final RexTokenXSpigot plugin;
    
    public RexPluginMessageListener(RexTokenXSpigot plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        // Every message starts with the action, and the remaining fields are read in the order
        // that action's handler expects, so the sender must write them in that same order.
        String action = in.readUTF();
        
        switch (action) {
            case "OpenShop":
                handleOpenShop(in);
                break;
                
            case "ShopData":
                handleShopData(in);
                break;
                
            case Constants.ACTION_GET_TOKENS:
                // Response for player data request
                handleTokenUpdate(in);
                break;
                
            case Constants.ACTION_SET_TOKENS:
                // Command to set tokens from proxy
                handleTokenUpdate(in);
                break;
                
            case "ExecutePurchase":
                handleExecutePurchase(in);
                break;
        }
    }
    
    private void handleOpenShop(ByteArrayDataInput in) {
        // The target comes from the payload, not from the player whose connection carried the
        // message.
        UUID playerId = UUID.fromString(in.readUTF());
        Player target = plugin.getServer().getPlayer(playerId);
        
        if (target != null && target.isOnline()) {
            plugin.getShopManager().requestShopData(target);
        }
    }
    
    private void handleShopData(ByteArrayDataInput in) {
        try {
            // Read serialized shop data
            int length = in.readInt();
            byte[] data = new byte[length];
            in.readFully(data);
            
            // Deserialize
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The filter is set before readObject so it applies to every class read; the cast
            // throws if the object is not a ShopData.
            ois.setObjectInputFilter(SHOP_DATA_FILTER);
            ShopData shopData = (ShopData) ois.readObject();
            
            // Update shop manager
            plugin.getShopManager().setShopData(shopData);
            
        } catch (Exception e) {
            // Any read, filter or cast failure is logged, and the shop manager keeps its previous
            // data.
            plugin.getLogger().severe("Failed to receive shop data: " + e.getMessage());
        }
    }
    
    private void handleTokenUpdate(ByteArrayDataInput in) {
        UUID playerId = UUID.fromString(in.readUTF());
        // The count is an 8-byte big-endian long read right after the UUID string.
        long tokens = in.readLong();
        
        plugin.getTokenCacheManager().updateTokens(playerId, tokens);
    }
    
    private void handleExecutePurchase(ByteArrayDataInput in) {
        UUID playerId = UUID.fromString(in.readUTF());
        String itemId = in.readUTF();
        
        Player player = plugin.getServer().getPlayer(playerId);
        // Purchases for players who are no longer online are dropped without notice.
        if (player != null && player.isOnline()) {
            plugin.getShopManager().executePurchaseCommands(player, itemId);
        }
    }
}
