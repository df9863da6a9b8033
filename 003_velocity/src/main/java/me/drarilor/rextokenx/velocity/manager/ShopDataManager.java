/*
 * Converts the shop maps exposed by ConfigManager into a ShopData object. That object holds the
 * title and size, four optional navigation buttons, and pages of items keyed by their YAML ids.
 * The conversion runs in the constructor and again whenever loadShopData is called. Each run
 * builds a fresh ShopData and swaps it in, so getShopData returns the tree built last. The config
 * manager must already have loaded shop.yml; otherwise its getters return defaults and empty maps,
 * giving a shop with no pages and no navigation buttons.
 */
package me.drarilor.rextokenx.velocity.manager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.drarilor.rextokenx.common.ShopData;
import me.drarilor.rextokenx.velocity.RexTokenX;

public class ShopDataManager {
    private final RexTokenX plugin;
    private ShopData shopData;
    
    public ShopDataManager(RexTokenX plugin) {
        this.plugin = plugin;
        loadShopData();
    }
    
    @SuppressWarnings("unchecked")
    public void loadShopData() {
        shopData = new ShopData();
        
        // Load basic shop configuration
        shopData.setTitle(plugin.getConfigManager().getShopTitle());
        shopData.setSize(plugin.getConfigManager().getShopSize());
        
        // Load navigation data
        ShopData.NavigationData nav = new ShopData.NavigationData();
        Map<String, Object> navConfig = plugin.getConfigManager().getNavigationConfig();
        
        // A button absent from the navigation section gives a null NavItem rather than an error,
        // since loadNavItem returns null for a missing map.
        nav.setPreviousPage(loadNavItem((Map<String, Object>) navConfig.get("previous-page")));
        nav.setNextPage(loadNavItem((Map<String, Object>) navConfig.get("next-page")));
        nav.setClose(loadNavItem((Map<String, Object>) navConfig.get("close")));
        nav.setInfo(loadNavItem((Map<String, Object>) navConfig.get("info")));
        
        shopData.setNavigation(nav);
        
        // Load pages
        Map<String, ShopData.PageData> pages = new LinkedHashMap<>();
        Map<String, Object> pagesConfig = plugin.getConfigManager().getShopPages();
        
        for (Map.Entry<String, Object> entry : pagesConfig.entrySet()) {
            String pageId = entry.getKey();
            // Each page value must itself be a map; a scalar here throws ClassCastException and
            // aborts the whole load.
            Map<String, Object> pageConfig = (Map<String, Object>) entry.getValue();
            
            ShopData.PageData page = new ShopData.PageData();
            page.setTitle((String) pageConfig.get("title"));
            
            // Load items
            Map<String, ShopData.ItemData> items = new LinkedHashMap<>();
            Map<String, Object> itemsConfig = (Map<String, Object>) pageConfig.get("items");
            // A page without an items key still gets an empty item map rather than null.
            if (itemsConfig != null) {
                for (Map.Entry<String, Object> itemEntry : itemsConfig.entrySet()) {
                    String itemId = itemEntry.getKey();
                    Map<String, Object> itemConfig = (Map<String, Object>) itemEntry.getValue();
                    
                    ShopData.ItemData item = new ShopData.ItemData();
                    // slot is mandatory: a missing value unboxes null and throws
                    // NullPointerException, and a non-number throws ClassCastException.
                    item.setSlot(((Number) itemConfig.get("slot")).intValue());
                    item.setMaterial((String) itemConfig.get("material"));
                    item.setName((String) itemConfig.get("name"));
                    item.setLore((List<String>) itemConfig.get("lore"));
                    // An item without a cost entry gets cost 0; any numeric YAML value is read
                    // through longValue.
                    item.setCost(itemConfig.get("cost") != null ? ((Number) itemConfig.get("cost")).longValue() : 0);
                    item.setCommands((List<String>) itemConfig.get("commands"));
                    item.setAllowedServers((List<String>) itemConfig.get("allowed-servers"));
                    
                    items.put(itemId, item);
                }
            }
            page.setItems(items);
            
            pages.put(pageId, page);
        }
        
        shopData.setPages(pages);
    }
    
    @SuppressWarnings("unchecked")
    private ShopData.NavigationData.NavItem loadNavItem(Map<String, Object> config) {
        if (config == null) return null;
        
        ShopData.NavigationData.NavItem item = new ShopData.NavigationData.NavItem();
        // enabled defaults to true, so a button that gives only slot, material and name counts as
        // enabled; a quoted string such as "yes" throws ClassCastException.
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
