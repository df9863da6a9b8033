package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Stand-in: a chest inventory of a fixed size with a title.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        // Keeps the passed stack itself; Paper stores a copy of it.
        items[slot] = item;
    }
}
