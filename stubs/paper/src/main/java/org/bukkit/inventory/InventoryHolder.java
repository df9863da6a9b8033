package org.bukkit.inventory;

/**
 * Stand-in: what owns an inventory (null for a plugin's own chest view).
 */
public interface InventoryHolder {

    Inventory getInventory();
}
