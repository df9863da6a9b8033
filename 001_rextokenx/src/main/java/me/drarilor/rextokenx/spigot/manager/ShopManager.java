/*
 * Runs a paged chest-inventory token shop whose data source is chosen by setStandaloneMode: local
 * database calls in standalone mode, plugin messages on Constants.CHANNEL to the proxy otherwise.
 * requestShopData refreshes the player's balance and schedules openShop. openShop draws one page
 * and records it in currentPage. onInventoryClick uses that record and the view title to recognise
 * the shop, then routes clicks to page navigation or to handlePurchase. In standalone mode a
 * purchase is debited locally and then executePurchaseCommands runs; in proxy mode a PurchaseItem
 * message is sent instead. Page order everywhere is the iteration order of the pages map.
 */
package me.drarilor.rextokenx.spigot.manager;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.drarilor.rextokenx.common.Constants;
import me.drarilor.rextokenx.common.ShopData;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopManager implements Listener {

    private final RexTokenXSpigot plugin;
    private final MiniMessage miniMessage;
    /**
     * Replaced as a whole by setShopData. While it is null, openShop tells the player the shop is
     * unavailable and onInventoryClick ignores every click.
     */
    private ShopData shopData;
    /**
     * Page id last opened per player. It is removed only on quit, not when the inventory closes,
     * which is why onInventoryClick also compares the view title before cancelling anything.
     */
    private final Map<UUID, String> currentPage;
    /**
     * Holds proxy-mode shop requests that are still waiting. Only the presence of a key is
     * checked, by the 10-tick fallback task.
     */
    private final Map<UUID, Long> pendingShopOpen;
    /**
     * Starts false (proxy mode). It selects the branch taken in requestShopData, handlePurchase
     * and requestTokens.
     */
    private boolean standaloneMode;

    public ShopManager(RexTokenXSpigot plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.currentPage = new HashMap<>();
        this.pendingShopOpen = new HashMap<>();
        this.standaloneMode = false;
        // Registering here makes onInventoryClick and onPlayerQuit active as soon as the manager
        // is constructed.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void setStandaloneMode(boolean standalone) {
        this.standaloneMode = standalone;
    }

    /**
     * Both branches open the shop from a scheduled task rather than right away, so the balance
     * request sent by requestTokens has a few ticks to fill the cache before the info button reads
     * it.
     */
    public void requestShopData(Player player) {
        if (standaloneMode) {
            // In standalone mode, request tokens directly and open shop
            requestTokens(player);
            // Open shop after a short delay to allow token cache to update
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                openShop(player);
            }, 2L); // Wait 2 ticks (100ms) for cache to update
            return;
        }

        // Proxy mode - request from proxy
        // Mark that we're waiting for shop data
        requestTokens(player); // Also request token balance
        // onPlayerQuit removes this entry, so no shop is opened for a player who leaves during the
        // 10-tick wait.
        pendingShopOpen.put(player.getUniqueId(), System.currentTimeMillis());

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // Only the action name is written. The message carries no player id and travels over this
        // player's connection.
        out.writeUTF("RequestShopData");

        player.sendPluginMessage(plugin, Constants.CHANNEL, out.toByteArray());

        // Set a timeout to open shop anyway after 500ms if no response
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pendingShopOpen.containsKey(player.getUniqueId())) {
                openShop(player);
                pendingShopOpen.remove(player.getUniqueId());
            }
        }, 10L); // 10 ticks = 500ms
    }

    public void openShop(Player player) {
        // If there is no shop data, getFirstPageId returns "ranks", but openShop then stops at the
        // null check and shows the unavailable message.
        openShop(player, getFirstPageId());
    }

    public void openShop(Player player, String pageId) {
        if (shopData == null) {
            player.sendMessage(miniMessage.deserialize("<red>Shop is not available right now. Please try again."));
            return;
        }

        ShopData.PageData page = shopData.getPages().get(pageId);
        if (page == null) {
            player.sendMessage(miniMessage.deserialize("<red>Invalid shop page!"));
            return;
        }

        // Stored before the inventory opens so that the first click in the new view already
        // resolves to this page.
        currentPage.put(player.getUniqueId(), pageId);

        // This title fallback is repeated in onInventoryClick. Both must produce the same string,
        // or clicks in the shop are not recognised and not cancelled.
        String title = page.getTitle() != null ? page.getTitle() : shopData.getTitle();
        // The inventory has no holder, so its title is the only thing that identifies it as the
        // shop. The size must be one Bukkit accepts for a chest inventory.
        Inventory inv = Bukkit.createInventory(null, shopData.getSize(),
                miniMessage.deserialize(title));

        // Compared with each item's allowed-servers list. Items that fail the check leave their
        // slot empty.
        String serverName = plugin.getServer().getName();

        // Add items for current page
        for (Map.Entry<String, ShopData.ItemData> entry : page.getItems().entrySet()) {
            ShopData.ItemData item = entry.getValue();

            // Check if item is allowed on this server
            if (!isItemAllowedOnServer(item, serverName)) {
                continue;
            }

            ItemStack itemStack = createShopItem(item, player);
            // When two items share a slot, the later one in map order overwrites the earlier one.
            // Navigation is drawn afterwards, so a button covers any item on its slot.
            inv.setItem(item.getSlot(), itemStack);
        }

        // Add navigation items
        addNavigationItems(inv, player, pageId);

        player.openInventory(inv);
    }

    private boolean isItemAllowedOnServer(ShopData.ItemData item, String serverName) {
        // A null or empty list puts no restriction on the item.
        if (item.getAllowedServers() == null || item.getAllowedServers().isEmpty()) {
            return true; // Allowed on all servers
        }
        return item.getAllowedServers().contains(serverName);
    }

    private ItemStack createShopItem(ShopData.ItemData item, Player player) {
        Material material;
        try {
            // The material string must match an enum constant name exactly. Unknown names show as
            // STONE instead of breaking the whole page.
            material = Material.valueOf(item.getMaterial());
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }

        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();

        if (meta != null) {
            // Process name
            String name = item.getName();
            // Example: the name "VIP {cost}" becomes "VIP 500" for cost 500. For cost 0 it becomes
            // "VIP " with the placeholder removed.
            if (item.getCost() > 0) {
                name = name.replace("{cost}", String.valueOf(item.getCost()));
            } else {
                // Free/decorative item - remove {cost} placeholder
                name = name.replace("{cost}", "");
            }
            // Prepend <!italic> to prevent italics
            if (!name.contains("<!italic>")) {
                // The client shows custom item names and lore in italics by default. The
                // MiniMessage tag <!italic> turns that off unless the text already sets it.
                name = "<!italic>" + name;
            }
            meta.displayName(miniMessage.deserialize(name));

            // Process lore
            List<Component> lore = new ArrayList<>();
            if (item.getLore() != null) {
                for (String loreLine : item.getLore()) {
                    String processed = loreLine;
                    if (item.getCost() > 0) {
                        processed = processed.replace("{cost}", String.valueOf(item.getCost()));
                    } else {
                        // Free/decorative item - skip lines with {cost} placeholder that would result in
                        // empty text
                        if (loreLine.contains("{cost}")) {
                            // For free items, a lore line containing {cost} is dropped entirely,
                            // whereas the name only loses the placeholder.
                            continue;
                        }
                    }
                    // Prepend <!italic> to prevent italics
                    if (!processed.contains("<!italic>")) {
                        processed = "<!italic>" + processed;
                    }
                    lore.add(miniMessage.deserialize(processed));
                }
            }
            // Set even when the list is empty, which gives the item no lore.
            meta.lore(lore);

            itemStack.setItemMeta(meta);
        }

        return itemStack;
    }

    private void addNavigationItems(Inventory inv, Player player, String currentPageId) {
        ShopData.NavigationData nav = shopData.getNavigation();
        if (nav == null)
            return;

        // Read from the cache, so a player with no cached entry sees 0 in any {balance} lore.
        long balance = plugin.getTokenCacheManager().getTokens(player.getUniqueId());

        // Info item
        if (nav.getInfo() != null && nav.getInfo().isEnabled()) {
            ItemStack infoItem = createNavItem(nav.getInfo(), balance);
            inv.setItem(nav.getInfo().getSlot(), infoItem);
        }

        // Close button
        if (nav.getClose() != null && nav.getClose().isEnabled()) {
            ItemStack closeItem = createNavItem(nav.getClose(), balance);
            inv.setItem(nav.getClose().getSlot(), closeItem);
        }

        // Get page order
        List<String> pageIds = new ArrayList<>(shopData.getPages().keySet());
        // openShop has already found currentPageId in this same map, so the index is at least 0.
        // Example: with pages [ranks, kits, perks], on kits (index 1) both buttons are drawn; on
        // perks (index 2) only the previous button is.
        int currentIndex = pageIds.indexOf(currentPageId);

        // Previous page button
        if (currentIndex > 0 && nav.getPreviousPage() != null && nav.getPreviousPage().isEnabled()) {
            ItemStack prevItem = createNavItem(nav.getPreviousPage(), balance);
            inv.setItem(nav.getPreviousPage().getSlot(), prevItem);
        }

        // Next page button
        if (currentIndex < pageIds.size() - 1 && nav.getNextPage() != null && nav.getNextPage().isEnabled()) {
            ItemStack nextItem = createNavItem(nav.getNextPage(), balance);
            inv.setItem(nav.getNextPage().getSlot(), nextItem);
        }
    }

    private ItemStack createNavItem(ShopData.NavigationData.NavItem navItem, long balance) {
        Material material;
        try {
            material = Material.valueOf(navItem.getMaterial());
        } catch (IllegalArgumentException e) {
            // Unknown material names fall back to BARRIER, not the STONE used for shop items.
            material = Material.BARRIER;
        }

        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();

        if (meta != null) {
            // Prepend <!italic> to prevent italics
            String name = navItem.getName();
            if (!name.contains("<!italic>")) {
                name = "<!italic>" + name;
            }
            meta.displayName(miniMessage.deserialize(name));

            // Lore is set only when configured, and {balance} is the only placeholder replaced
            // here.
            if (navItem.getLore() != null) {
                List<Component> lore = new ArrayList<>();
                for (String loreLine : navItem.getLore()) {
                    String processed = loreLine.replace("{balance}", String.valueOf(balance));
                    // Prepend <!italic> to prevent italics
                    if (!processed.contains("<!italic>")) {
                        processed = "<!italic>" + processed;
                    }
                    lore.add(miniMessage.deserialize(processed));
                }
                meta.lore(lore);
            }

            itemStack.setItemMeta(meta);
        }

        return itemStack;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player))
            return;

        if (shopData == null)
            return;

        String pageId = currentPage.get(player.getUniqueId());
        if (pageId == null)
            return;

        ShopData.PageData page = shopData.getPages().get(pageId);
        if (page == null)
            return;

        String title = page.getTitle() != null ? page.getTitle() : shopData.getTitle();
        // Needed because currentPage survives after the shop closes. Without this check, clicks in
        // any later inventory would be cancelled. Any view whose title component equals the shop
        // title is treated as the shop.
        if (!event.getView().title().equals(miniMessage.deserialize(title)))
            return;

        // Cancelled before the empty-slot and bottom-inventory checks, so the player can move no
        // items at all while the shop view is open, including shift-clicks from their own
        // inventory.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR)
            return;

        // Slots of the player's own inventory below share their numbers with shop slots
        if (event.getClickedInventory() != event.getView().getTopInventory())
            return;

        // Because the top inventory was checked above, this index is a shop slot.
        int slot = event.getSlot();

        // Check navigation items
        if (handleNavigationClick(player, slot, pageId)) {
            return;
        }

        // Check shop items in current page
        for (Map.Entry<String, ShopData.ItemData> entry : page.getItems().entrySet()) {
            ShopData.ItemData item = entry.getValue();
            // The first item in map order with this slot is bought.
            if (item.getSlot() == slot) {
                handlePurchase(player, entry.getKey(), item);
                return;
            }
        }
    }

    /**
     * Returns true only for a button that is drawn, so a shop item on the slot of a hidden button
     * can still be bought.
     */
    private boolean handleNavigationClick(Player player, int slot, String currentPageId) {
        ShopData.NavigationData nav = shopData.getNavigation();
        if (nav == null)
            return false;

        // Close button
        if (nav.getClose() != null && nav.getClose().isEnabled() && nav.getClose().getSlot() == slot) {
            // Closing does not clear currentPage.
            player.closeInventory();
            return true;
        }

        // Previous page
        if (nav.getPreviousPage() != null && nav.getPreviousPage().isEnabled()
                && nav.getPreviousPage().getSlot() == slot) {
            List<String> pageIds = new ArrayList<>(shopData.getPages().keySet());
            int currentIndex = pageIds.indexOf(currentPageId);
            // On the first page this button was not drawn. The click then falls through to the
            // remaining checks and may buy an item on that slot.
            if (currentIndex > 0) {
                openShop(player, pageIds.get(currentIndex - 1));
                return true;
            }
        }

        // Next page
        if (nav.getNextPage() != null && nav.getNextPage().isEnabled()
                && nav.getNextPage().getSlot() == slot) {
            List<String> pageIds = new ArrayList<>(shopData.getPages().keySet());
            int currentIndex = pageIds.indexOf(currentPageId);
            if (currentIndex < pageIds.size() - 1) {
                openShop(player, pageIds.get(currentIndex + 1));
                return true;
            }
        }

        return false;
    }

    /**
     * Filters out decorative items, screens the player against the cached balance, closes the
     * shop, and then debits either locally or through the proxy.
     */
    private void handlePurchase(Player player, String itemId, ShopData.ItemData item) {
        // Check if this is a decorative/non-purchasable item
        if (item.getCost() <= 0 || item.getCommands() == null || item.getCommands().isEmpty()) {
            // Decorative or non-purchasable item - just log the click
            plugin.getLogger().info("[RexTokenX] Player " + player.getName()
                    + " clicked decorative item '" + itemId + "'");
            return;
        }

        // The cache may be stale, or 0 when nothing is cached. In standalone mode the final answer
        // comes from the result of removeTokens.
        long balance = plugin.getTokenCacheManager().getTokens(player.getUniqueId());

        if (balance < item.getCost()) {
            player.sendMessage(miniMessage.deserialize("<red>You need <yellow>" + item.getCost() +
                    "</yellow> tokens! You have <yellow>" + balance + "</yellow>."));
            player.closeInventory();
            return;
        }

        // The shop is closed before the debit completes, so the player cannot click again while it
        // is in progress.
        player.closeInventory();

        // In standalone mode, process purchase locally
        if (standaloneMode) {
            plugin.getStandaloneTokenManager().removeTokens(player.getUniqueId(), player.getName(), item.getCost())
                    .thenAccept(success -> {
                        // The future may complete on another thread, and Bukkit requires command
                        // dispatch and player messaging on the main thread, so the work is
                        // rescheduled there.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (success) {
                                executePurchaseCommands(player, itemId);
                            } else {
                                player.sendMessage(miniMessage.deserialize("<red>Purchase failed! Insufficient tokens."));
                            }
                        });
                    }).exceptionally(e -> {
                        // Logs the failure and tells the player on the main thread. Returning null
                        // completes the chain normally.
                        plugin.getLogger().severe("[RexTokenX] Purchase failed for " + player.getName() + " - Item: "
                                + itemId + ": " + e.getMessage());
                        Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
                                miniMessage.deserialize("<red>Purchase failed!")));
                        return null;
                    });
        } else {
            // Proxy mode - send purchase request to proxy
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            // Fields are written in this order: action, player UUID string, item id, cost as a
            // long. The receiver must read them in the same order.
            out.writeUTF("PurchaseItem");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(itemId);
            out.writeLong(item.getCost());

            player.sendPluginMessage(plugin, Constants.CHANNEL, out.toByteArray());
        }
    }

    /**
     * Looks the item up by id across pages in map order, and the first match wins. Each command
     * runs as the console with {player} replaced by the player's name. The cache is then
     * invalidated and the balance requested again. If no page holds the id, nothing happens and
     * the player gets no message.
     */
    public void executePurchaseCommands(Player player, String itemId) {
        if (shopData == null)
            return;

        // Find the item in the current shop pages
        for (ShopData.PageData page : shopData.getPages().values()) {
            ShopData.ItemData item = page.getItems().get(itemId);
            if (item != null) {
                // Execute commands
                plugin.getLogger().info("[RexTokenX] Executing purchase commands for " + player.getName() +
                        " - Item: " + itemId);
                for (String command : item.getCommands()) {
                    String processedCommand = command.replace("{player}", player.getName());
                    plugin.getLogger().info("[RexTokenX] Executing command: " + processedCommand);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                }
                plugin.getLogger().info("[RexTokenX] Successfully completed purchase for " + player.getName() +
                        " - Item: " + itemId + " Cost: " + item.getCost());

                // Send success message
                player.sendMessage(miniMessage.deserialize("<green>Successfully purchased <yellow>" +
                        item.getName().replace("{cost}", String.valueOf(item.getCost())) + "</yellow> for <yellow>" +
                        item.getCost() + "</yellow> tokens!"));

                // Invalidate cache and refresh tokens after successful purchase
                plugin.getTokenCacheManager().invalidate(player.getUniqueId());
                // Because the entry was just invalidated, getTokens returns 0 until this request
                // refills the cache.
                requestTokens(player);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removes every per-player entry this class and the cache keep, so nothing grows with
        // players who have left.
        currentPage.remove(event.getPlayer().getUniqueId());
        pendingShopOpen.remove(event.getPlayer().getUniqueId());
        plugin.getTokenCacheManager().invalidate(event.getPlayer().getUniqueId());
    }

    /**
     * In standalone mode the cache is written when the database future completes, later and
     * possibly off the main thread. In proxy mode this only sends the request; this branch never
     * writes the cache.
     */
    private void requestTokens(Player player) {
        if (standaloneMode) {
            // Get tokens directly from database
            plugin.getStandaloneTokenManager().getTokens(player.getUniqueId())
                    .thenAccept(tokens -> {
                        plugin.getTokenCacheManager().updateTokens(player.getUniqueId(), tokens);
                    });
        } else {
            // Proxy mode - request from proxy
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF(Constants.ACTION_GET_TOKENS);
            out.writeUTF(player.getUniqueId().toString());
            player.sendPluginMessage(plugin, Constants.CHANNEL, out.toByteArray());
        }
    }

    private String getFirstPageId() {
        if (shopData == null || shopData.getPages().isEmpty()) {
            // With no pages loaded, "ranks" is returned. openShop then rejects it as an invalid
            // page or an unavailable shop.
            return "ranks";
        }
        // The first key in the map's iteration order is the first page shown.
        return shopData.getPages().keySet().iterator().next();
    }

    /**
     * Open shop inventories are not redrawn and currentPage is kept. A page id that no longer
     * exists makes onInventoryClick ignore that player's clicks.
     */
    public void setShopData(ShopData shopData) {
        this.shopData = shopData;
        plugin.getLogger().info("[RexTokenX] Shop data updated" + (standaloneMode ? " (standalone)" : " from proxy"));
    }
}
