/*
 * Builds a ShopData for standalone mode from the Spigot config: title, size, the four navigation
 * buttons, and pages with their items. loadShopData runs once in the constructor and can be called
 * again to reload; getShopData returns the most recent result. Pages and items go into
 * LinkedHashMaps, so config order becomes the page order that ShopManager uses for navigation and
 * for the first page.
 */
package me.drarilor.rextokenx.spigot.manager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.drarilor.rextokenx.common.ShopData;
import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

public class StandaloneShopDataManager {
    
    private final RexTokenXSpigot plugin;
    private ShopData shopData;
    
    public StandaloneShopDataManager(RexTokenXSpigot plugin) {
        this.plugin = plugin;
        loadShopData();
    }
    
    public void loadShopData() {
        // Parse shop data from the Spigot config
        shopData = new ShopData();
        shopData.setTitle(plugin.getSpigotConfigManager().getShopTitle());
        shopData.setSize(plugin.getSpigotConfigManager().getShopSize());
        
        // Load navigation
        ShopData.NavigationData nav = new ShopData.NavigationData();
        Map<String, Object> navConfig = plugin.getSpigotConfigManager().getNavigationConfig();
        // With no navigation section, an empty NavigationData with all buttons null is still set.
        // ShopManager then draws no buttons.
        if (navConfig != null && !navConfig.isEmpty()) {
            // These casts are unchecked. A section that is present but not a map throws here and
            // aborts the whole load.
            nav.setPreviousPage(loadNavItem((Map<String, Object>) navConfig.get("previous-page")));
            nav.setNextPage(loadNavItem((Map<String, Object>) navConfig.get("next-page")));
            nav.setClose(loadNavItem((Map<String, Object>) navConfig.get("close")));
            nav.setInfo(loadNavItem((Map<String, Object>) navConfig.get("info")));
        }
        shopData.setNavigation(nav);
        
        // Load pages
        Map<String, ShopData.PageData> pages = new LinkedHashMap<>();
        Map<String, Object> pagesConfig = plugin.getSpigotConfigManager().getShopPages();
        
        if (pagesConfig != null) {
            for (Map.Entry<String, Object> entry : pagesConfig.entrySet()) {
                String pageId = entry.getKey();
                Map<String, Object> pageConfig = (Map<String, Object>) entry.getValue();
                
                ShopData.PageData page = new ShopData.PageData();
                page.setTitle((String) pageConfig.get("title"));
                
                Map<String, ShopData.ItemData> items = new LinkedHashMap<>();
                Map<String, Object> itemsConfig = (Map<String, Object>) pageConfig.get("items");
                
                if (itemsConfig != null) {
                    for (Map.Entry<String, Object> itemEntry : itemsConfig.entrySet()) {
                        String itemId = itemEntry.getKey();
                        Map<String, Object> itemConfig = (Map<String, Object>) itemEntry.getValue();
                        
                        ShopData.ItemData item = new ShopData.ItemData();
                        // Slot is required. A missing value throws while unboxing, and a
                        // non-numeric value fails the cast, either of which aborts loading.
                        item.setSlot(((Number) itemConfig.get("slot")).intValue());
                        item.setMaterial((String) itemConfig.get("material"));
                        item.setName((String) itemConfig.get("name"));
                        item.setLore((List<String>) itemConfig.get("lore"));
                        
                        Object costObj = itemConfig.get("cost");
                        // A missing cost becomes 0, which ShopManager treats as a decorative,
                        // non-purchasable item.
                        item.setCost(costObj != null ? ((Number) costObj).longValue() : 0);

                        item.setCommands((List<String>) itemConfig.get("commands"));
                        item.setAllowedServers((List<String>) itemConfig.get("allowed-servers"));
                        
                        items.put(itemId, item);
                    }
                }
                
                page.setItems(items);
                pages.put(pageId, page);
            }
        }
        
        shopData.setPages(pages);
        
        plugin.getLogger().info("[RexTokenX] Shop data loaded locally (standalone mode)");
    }
    
    private ShopData.NavigationData.NavItem loadNavItem(Map<String, Object> config) {
        if (config == null) return null;
        
        ShopData.NavigationData.NavItem item = new ShopData.NavigationData.NavItem();
        // Buttons are enabled unless "enabled" is set explicitly.
        item.setEnabled((Boolean) config.getOrDefault("enabled", true));
        item.setSlot(((Number) config.get("slot")).intValue());
        item.setMaterial((String) config.get("material"));
        item.setName((String) config.get("name"));
        item.setLore((List<String>) config.get("lore"));
        
        return item;
    }
    
    public ShopData getShopData() {
        return shopData;
    }
}
