/*
 * Exchanges messages with backend servers over a single plugin channel: it answers balance
 * queries, syncs balances, ships the shop data and settles purchases. Every message starts with a
 * UTF action string followed by fields in a fixed order, and each handler reads or writes them in
 * exactly that order. The constructor registers the channel and the listener, so creating the
 * object is enough to start handling. Replies go back through the Server connection the request
 * arrived on, while outbound pushes use a player's current server connection and are skipped when
 * there is none.
 */
package me.drarilor.rextokenx.bungee.messaging;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

import me.drarilor.rextokenx.bungee.RexTokenXBungee;
import me.drarilor.rextokenx.common.Constants;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PluginMessageHandler implements Listener {
    
    private final RexTokenXBungee plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public PluginMessageHandler(RexTokenXBungee plugin) {
        this.plugin = plugin;
        
        ProxyServer.getInstance().registerChannel(Constants.CHANNEL);
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
    }
    
    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getTag().equals(Constants.CHANNEL)) {
            return;
        }
        
        // The channel is internal: its messages are not passed on to the other side
        event.setCancelled(true);
        
        // Only messages from a backend server are read. Data a player client sends on this channel
        // is dropped after being cancelled above.
        if (!(event.getSender() instanceof Server server)) {
            return;
        }
        
        ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
        String action = in.readUTF();
        
        // Unknown actions fall through to the default case and are ignored.
        switch (action) {
            case Constants.ACTION_GET_TOKENS:
                handleGetTokens(in, server);
                break;
            case Constants.ACTION_SYNC:
                handleSync(in);
                break;
            case "RequestShopData":
                handleShopDataRequest(server);
                break;
            case "PurchaseItem":
                handlePurchaseItem(in, server);
                break;
            default:
                break;
        }
    }
    
    /**
     * The reply reuses the request's action name and echoes the UUID so the backend can match the
     * balance to the player. It is sent when the database future completes, not inside this event.
     */
    private void handleGetTokens(ByteArrayDataInput in, Server server) {
        UUID playerId = UUID.fromString(in.readUTF());
        
        plugin.getTokenManager().getTokens(playerId).thenAccept(tokens -> {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF(Constants.ACTION_GET_TOKENS);
            out.writeUTF(playerId.toString());
            out.writeLong(tokens);
            
            server.sendData(Constants.CHANNEL, out.toByteArray());
        });
    }
    
    /**
     * Overwrites the stored balance with the backend's value. This happens only for a player
     * online on the proxy, since the username comes from the live player, and the write's future
     * is not awaited.
     */
    private void handleSync(ByteArrayDataInput in) {
        UUID playerId = UUID.fromString(in.readUTF());
        long tokens = in.readLong();
        
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(playerId);
        if (player != null) {
            plugin.getTokenManager().setTokens(playerId, player.getName(), tokens);
        }
    }
    
    /**
     * Java-serializes the current ShopData and frames it as "ShopData", then the byte length, then
     * the bytes, so the receiver can read exactly that many bytes before deserializing. A
     * serialization error is logged and no reply is sent.
     */
    private void handleShopDataRequest(Server server) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            
            oos.writeObject(plugin.getShopDataManager().getShopData());
            oos.flush();
            
            byte[] data = baos.toByteArray();
            
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("ShopData");
            out.writeInt(data.length);
            out.write(data);
            
            server.sendData(Constants.CHANNEL, out.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to send shop data: " + e.getMessage());
        }
    }
    
    private void handlePurchaseItem(ByteArrayDataInput in, Server server) {
        UUID playerId = UUID.fromString(in.readUTF());
        String itemId = in.readUTF();
        // The cost comes from the backend's message, not from the shop data. A zero or negative
        // cost makes removeTokens complete with false, which the player is told is insufficient
        // tokens.
        long cost = in.readLong();
        
        plugin.getLogger().info("[RexTokenX] Processing purchase request - Player: " + playerId + ", Item: " + itemId + ", Cost: " + cost);
        
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(playerId);
        if (player != null) {
            // Tokens are deducted before the backend is told to run the purchase, so
            // ExecutePurchase goes out only after the deduction has succeeded.
            plugin.getTokenManager().removeTokens(playerId, player.getName(), cost).thenAccept(success -> {
                if (success) {
                    plugin.getLogger().info("[RexTokenX] Purchase approved for " + player.getName() + " - Item: " + itemId + ", Cost: " + cost);
                    
                    // Send purchase execution confirmation
                    ByteArrayDataOutput out = ByteStreams.newDataOutput();
                    out.writeUTF("ExecutePurchase");
                    out.writeUTF(playerId.toString());
                    out.writeUTF(itemId);
                    
                    server.sendData(Constants.CHANNEL, out.toByteArray());
                    
                    // Send updated tokens
                    plugin.getTokenManager().getTokens(playerId).thenAccept(newBalance -> {
                        plugin.getLogger().info("[RexTokenX] Updated " + player.getName() + "'s balance to " + newBalance + " after purchase");
                        
                        ByteArrayDataOutput tokenUpdate = ByteStreams.newDataOutput();
                        tokenUpdate.writeUTF(Constants.ACTION_SET_TOKENS);
                        tokenUpdate.writeUTF(playerId.toString());
                        tokenUpdate.writeLong(newBalance);
                        
                        server.sendData(Constants.CHANNEL, tokenUpdate.toByteArray());
                    });
                } else {
                    plugin.getLogger().warning("[RexTokenX] Purchase denied for " + player.getName() + " - Item: " + itemId + " - Insufficient tokens");
                    plugin.adventure().player(player)
                        .sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("insufficient-tokens")));
                }
            }).exceptionally(e -> {
                plugin.getLogger().severe("[RexTokenX] Purchase failed for " + player.getName() + " - Item: " + itemId + ": " + e.getMessage());
                plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<red>Purchase failed!"));
                return null;
            });
        }
    }
    
    /**
     * Nothing is sent while the player has no backend connection, because plugin messages travel
     * over that connection.
     */
    public void sendShopOpen(ProxiedPlayer player) {
        if (player.getServer() != null) {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("OpenShop");
            out.writeUTF(player.getUniqueId().toString());
            
            player.getServer().sendData(Constants.CHANNEL, out.toByteArray());
        }
    }
    
    public void sendTokenUpdate(ProxiedPlayer player, long tokens) {
        if (player.getServer() != null) {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF(Constants.ACTION_SET_TOKENS);
            out.writeUTF(player.getUniqueId().toString());
            out.writeLong(tokens);
            
            player.getServer().sendData(Constants.CHANNEL, out.toByteArray());
        }
    }
    
    public void broadcastShopDataUpdate() {
        plugin.getLogger().info("[RexTokenX] Broadcasting shop data update to all connected servers...");
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            
            oos.writeObject(plugin.getShopDataManager().getShopData());
            oos.flush();
            
            byte[] data = baos.toByteArray();
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("ShopData");
            out.writeInt(data.length);
            out.write(data);
            
            byte[] message = out.toByteArray();
            int serverCount = 0;
            
            // Send through each connected player's current server connection
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                if (player.getServer() != null) {
                    player.getServer().sendData(Constants.CHANNEL, message);
                }
                serverCount++;
            }
            
            plugin.getLogger().info("[RexTokenX] Shop data update sent to " + serverCount + " connected players");
        } catch (IOException e) {
            plugin.getLogger().severe("[RexTokenX] Failed to broadcast shop data update: " + e.getMessage());
        }
    }
}
