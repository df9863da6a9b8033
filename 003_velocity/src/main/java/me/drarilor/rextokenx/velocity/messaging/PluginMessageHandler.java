/*
 * Bridges the proxy and its backend servers over one plugin message channel named by
 * Constants.CHANNEL. Each incoming message starts with an action string and is dispatched to a
 * handler: balance queries, balance syncs, shop data requests or purchases. Replies go back over
 * the same ServerConnection that sent the request. Outgoing messages use the same layout: a UTF
 * action, usually a player UUID string, then fields specific to that action. The shop tree is sent
 * as a length-prefixed Java serialization of ShopData. Database work runs through TokenManager
 * futures, so replies are sent from their completion callbacks rather than inline.
 */
package me.drarilor.rextokenx.velocity.messaging;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

import me.drarilor.rextokenx.common.Constants;
import me.drarilor.rextokenx.velocity.RexTokenX;

import net.kyori.adventure.text.minimessage.MiniMessage;

public class PluginMessageHandler {
    private final RexTokenX plugin;
    private final MinecraftChannelIdentifier identifier;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public PluginMessageHandler(RexTokenX plugin) {
        this.plugin = plugin;
        // Constructing the handler does all the wiring: it registers the channel with the proxy
        // and subscribes this object to events, so onPluginMessage receives every
        // PluginMessageEvent.
        this.identifier = MinecraftChannelIdentifier.from(Constants.CHANNEL);
        
        // Register the channel
        plugin.getServer().getChannelRegistrar().register(identifier);
        plugin.getServer().getEventManager().register(plugin, this);
    }
    
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(identifier)) {
            return;
        }
        
        // The channel is internal: its messages are not passed on to the other side
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        
        // Only messages from a backend server connection are processed; one arriving on this
        // channel from a player's client is marked handled above and then dropped here.
        if (!(event.getSource() instanceof ServerConnection connection)) {
            return;
        }
        
        ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
        // An action that matches no case falls through the switch and is ignored without a reply.
        String action = in.readUTF();
        
        switch (action) {
            case Constants.ACTION_GET_TOKENS -> handleGetTokens(in, connection);
            case Constants.ACTION_SYNC -> handleSync(in);
            case "RequestShopData" -> handleShopDataRequest(connection);
            case "PurchaseItem" -> handlePurchaseItem(in, connection);
        }
    }
    
    private void handleGetTokens(ByteArrayDataInput in, ServerConnection connection) {
        // Expects the UUID in string form; a malformed one makes UUID.fromString throw
        // IllegalArgumentException out of the event handler.
        UUID playerId = UUID.fromString(in.readUTF());
        
        // The reply echoes the action and UUID before the balance, so the receiver can tell which
        // player it belongs to; a balance of 250 goes out as an 8-byte long after the two strings.
        plugin.getTokenManager().getTokens(playerId).thenAccept(tokens -> {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF(Constants.ACTION_GET_TOKENS);
            out.writeUTF(playerId.toString());
            out.writeLong(tokens);
            
            connection.sendPluginMessage(identifier, out.toByteArray());
        });
    }
    
    private void handleSync(ByteArrayDataInput in) {
        UUID playerId = UUID.fromString(in.readUTF());
        // Field order must match the sender: UUID string first, then an 8-byte long.
        long tokens = in.readLong();
        
        // Store the reported balance for the online player
        plugin.getServer().getPlayer(playerId).ifPresent(player -> {
            plugin.getTokenManager().setTokens(playerId, player.getUsername(), tokens);
        });
    }
    
    private void handleShopDataRequest(ServerConnection connection) {
        // Send shop configuration to requesting backend server
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Java serialization requires ShopData and every nested page, item and navigation
            // object to be Serializable; otherwise writeObject throws NotSerializableException, an
            // IOException caught below.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(plugin.getShopDataManager().getShopData());
            oos.flush();
            
            byte[] data = baos.toByteArray();
            
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("ShopData");
            // The byte length comes before the blob, so the receiver knows how many bytes to read
            // before deserializing.
            out.writeInt(data.length);
            out.write(data);
            
            connection.sendPluginMessage(identifier, out.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().error("Failed to send shop data", e);
        }
    }
    
    private void handlePurchaseItem(ByteArrayDataInput in, ServerConnection connection) {
        // Fields must arrive in the order UUID string, item id, then an 8-byte cost.
        UUID playerId = UUID.fromString(in.readUTF());
        String itemId = in.readUTF();
        long cost = in.readLong();
        
        plugin.getLogger().info("[RexTokenX] Processing purchase request - Player: {}, Item: {}, Cost: {}", 
            playerId, itemId, cost);
        
        // Deduct the cost; fails if the player does not have enough tokens
        plugin.getServer().getPlayer(playerId).ifPresent(player -> {
            // If the player is not online on the proxy, the request is dropped and no reply is
            // sent.
            plugin.getTokenManager().removeTokens(playerId, player.getUsername(), cost).thenAccept(success -> {
                if (success) {
                    plugin.getLogger().info("[RexTokenX] Purchase approved for {} - Item: {}, Cost: {}", 
                        player.getUsername(), itemId, cost);
                    
                    // Purchase successful, send execute command
                    ByteArrayDataOutput out = ByteStreams.newDataOutput();
                    // ExecutePurchase carries only the UUID and item id; it is sent before the new
                    // balance, which needs a second database read.
                    out.writeUTF("ExecutePurchase");
                    out.writeUTF(playerId.toString());
                    out.writeUTF(itemId);
                    
                    connection.sendPluginMessage(identifier, out.toByteArray());
                    
                    // Get updated token balance
                    plugin.getTokenManager().getTokens(playerId).thenAccept(newBalance -> {
                        plugin.getLogger().info("[RexTokenX] Updated {}'s balance to {} after purchase", 
                            player.getUsername(), newBalance);
                        
                        ByteArrayDataOutput tokenUpdate = ByteStreams.newDataOutput();
                        tokenUpdate.writeUTF(Constants.ACTION_SET_TOKENS);
                        tokenUpdate.writeUTF(playerId.toString());
                        tokenUpdate.writeLong(newBalance);
                        
                        connection.sendPluginMessage(identifier, tokenUpdate.toByteArray());
                    });
                } else {
                    plugin.getLogger().warn("[RexTokenX] Purchase denied for {} - Item: {} - Insufficient tokens", 
                        player.getUsername(), itemId);
                    
                    // Send insufficient tokens message
                    player.sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("insufficient-tokens")));
                }
            }).exceptionally(e -> {
                // Reached when the removeTokens future fails or the thenAccept callback throws;
                // either way the player gets a fixed red message.
                plugin.getLogger().error("[RexTokenX] Purchase failed for {} - Item: {}", player.getUsername(), itemId, e);
                player.sendMessage(miniMessage.deserialize("<red>Purchase failed!"));
                return null;
            });
        });
    }
    
    public void sendShopOpen(Player player) {
        // Nothing is sent while the player is not connected to any backend server.
        player.getCurrentServer().ifPresent(server -> {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("OpenShop");
            out.writeUTF(player.getUniqueId().toString());
            
            server.sendPluginMessage(identifier, out.toByteArray());
        });
    }
    
    /**
     * Same layout as the update sent after a purchase: the SET_TOKENS action, the UUID string,
     * then the balance as an 8-byte long.
     */
    public void sendTokenUpdate(Player player, long tokens) {
        player.getCurrentServer().ifPresent(server -> {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF(Constants.ACTION_SET_TOKENS);
            out.writeUTF(player.getUniqueId().toString());
            out.writeLong(tokens);
            
            server.sendPluginMessage(identifier, out.toByteArray());
        });
    }
    
    /**
     * The shop tree is serialized once, and the same bytes are pushed through the current server
     * of each online player, so a server with no players receives nothing.
     */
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
            
            // Send to all backend servers via any connected player
            int serverCount = 0;
            for (Player player : plugin.getServer().getAllPlayers()) {
                player.getCurrentServer().ifPresent(server -> {
                    server.sendPluginMessage(identifier, message);
                });
                // The counter rises for every online player, including one with no current server,
                // so the logged figure is a count of players.
                serverCount++;
            }
            
            plugin.getLogger().info("[RexTokenX] Shop data update sent to {} connected players", serverCount);
        } catch (IOException e) {
            plugin.getLogger().error("[RexTokenX] Failed to broadcast shop data update", e);
        }
    }
}
