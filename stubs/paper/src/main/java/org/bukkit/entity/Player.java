/*
 * Bukkit's Player is an interface, but this is a class; messages and opened inventories go to
 * standard output instead of to a client.
 */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in: a connected player. What the player is sent and shown is printed, each line behind
 * the player's name.
 */
public class Player implements HumanEntity, OfflinePlayer {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Inventory inventory;
    private boolean online = true;
    private InventoryView openView;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        // The UUID an offline-mode server gives this name, the same on every server of a network
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        // Only 36 slots, with no armor or off-hand slots, where Paper's player inventory has 41.
        this.inventory = new Inventory(null, 36, Component.text(name));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    /**
     * An operator holds every permission; anyone else only those that a plugin.yml gives by
     * default.
     */
    @Override
    public boolean hasPermission(String permission) {
        // An operator passes every check here, even for a permission whose default is false, which
        // Bukkit does not grant to operators.
        return op || server.getPluginManager().isGrantedByDefault(permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        sendMessage(PLAIN.serialize(message));
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName()
                    + " tried to send on unregistered channel " + channel);
        }
        server.sendToProxy(this, channel, message);
    }

    /**
     * The player's own 36 slots.
     */
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Shows the inventory: its title, then one line a filled slot.
     */
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(this, inventory);
        sendMessage("opened \"" + PLAIN.serialize(inventory.getTitle()) + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.displayName() != null) {
                line.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
            }
            if (meta != null && meta.lore() != null && !meta.lore().isEmpty()) {
                line.append(" lore:");
                for (Component lore : meta.lore()) {
                    line.append(" | ").append(PLAIN.serialize(lore));
                }
            }
            sendMessage(line.toString());
        }
        return openView;
    }

    public void closeInventory() {
        // No InventoryCloseEvent is called, unlike Bukkit's closeInventory.
        if (openView != null) {
            openView = null;
            sendMessage("closed the inventory");
        }
    }
}
