/*
 * Models the token shop as a tree of mutable beans: one ShopData holds the shop title and size, a
 * single NavigationData with up to four buttons, and a map of PageData, each of which maps item
 * ids to ItemData. Nothing is validated, defaulted or copied. Every setter stores the reference it
 * gets and every getter hands back that same object, so changing a returned list or map changes
 * the shop itself.
 */
package me.drarilor.rextokenx.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The token shop as loaded from shop.yml: title, size, navigation buttons and pages of items.
 * The proxy sends it to Spigot through an ObjectOutputStream, so it and all its parts are
 * Serializable.
 */
public class ShopData implements Serializable {

    /**
     * Fixed at 1L, so a copy of this class with different fields still passes the UID check on
     * deserialization; sender and receiver need matching fields.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * Stored as given with no range check; 0 until set.
     */
    private int size;
    private NavigationData navigation;
    /** Pages by id, in shop.yml order. */
    private Map<String, PageData> pages;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public NavigationData getNavigation() {
        return navigation;
    }

    public void setNavigation(NavigationData navigation) {
        this.navigation = navigation;
    }

    /**
     * Returns the stored map itself, which is null until setPages is called.
     */
    public Map<String, PageData> getPages() {
        return pages;
    }

    public void setPages(Map<String, PageData> pages) {
        this.pages = pages;
    }

    /**
     * The previous-page, next-page, close and info buttons. A missing button is null.
     */
    public static class NavigationData implements Serializable {

        private static final long serialVersionUID = 1L;

        private NavItem previousPage;
        private NavItem nextPage;
        private NavItem close;
        private NavItem info;

        public NavItem getPreviousPage() {
            return previousPage;
        }

        public void setPreviousPage(NavItem previousPage) {
            this.previousPage = previousPage;
        }

        public NavItem getNextPage() {
            return nextPage;
        }

        public void setNextPage(NavItem nextPage) {
            this.nextPage = nextPage;
        }

        public NavItem getClose() {
            return close;
        }

        public void setClose(NavItem close) {
            this.close = close;
        }

        public NavItem getInfo() {
            return info;
        }

        public void setInfo(NavItem info) {
            this.info = info;
        }

        /**
         * One navigation button.
         */
        public static class NavItem implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Defaults to false, so a NavItem whose enabled flag is never set counts as switched
             * off.
             */
            private boolean enabled;
            /**
             * 0 until set, the same as a button placed in the first slot.
             */
            private int slot;
            private String material;
            private String name;
            /**
             * Null until set; nothing here supplies an empty list.
             */
            private List<String> lore;

            public boolean isEnabled() {
                return enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public int getSlot() {
                return slot;
            }

            public void setSlot(int slot) {
                this.slot = slot;
            }

            public String getMaterial() {
                return material;
            }

            public void setMaterial(String material) {
                this.material = material;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public List<String> getLore() {
                return lore;
            }

            public void setLore(List<String> lore) {
                this.lore = lore;
            }
        }
    }

    /**
     * One page: its own title (null means the shop title) and its items by id.
     */
    public static class PageData implements Serializable {

        private static final long serialVersionUID = 1L;

        private String title;
        /**
         * Keys are item ids; the slot each item occupies is in ItemData.slot, not in this key.
         */
        private Map<String, ItemData> items;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Map<String, ItemData> getItems() {
            return items;
        }

        public void setItems(Map<String, ItemData> items) {
            this.items = items;
        }
    }

    /**
     * One shop item. A cost of 0 or no commands makes it decorative; an empty or null
     * allowedServers list shows it on every server.
     */
    public static class ItemData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 0 until set; nothing here stops two items on one page from carrying the same slot.
         */
        private int slot;
        private String material;
        private String name;
        private List<String> lore;
        /**
         * A long, like the BIGINT balances in TokenDatabase, so a cost can be compared with a
         * balance without narrowing.
         */
        private long cost;
        private List<String> commands;
        /**
         * Stored as given; null and an empty list are kept apart here even though both mean every
         * server.
         */
        private List<String> allowedServers;

        public int getSlot() {
            return slot;
        }

        public void setSlot(int slot) {
            this.slot = slot;
        }

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getLore() {
            return lore;
        }

        public void setLore(List<String> lore) {
            this.lore = lore;
        }

        public long getCost() {
            return cost;
        }

        public void setCost(long cost) {
            this.cost = cost;
        }

        public List<String> getCommands() {
            return commands;
        }

        public void setCommands(List<String> commands) {
            this.commands = commands;
        }

        public List<String> getAllowedServers() {
            return allowedServers;
        }

        public void setAllowedServers(List<String> allowedServers) {
            this.allowedServers = allowedServers;
        }
    }
}
