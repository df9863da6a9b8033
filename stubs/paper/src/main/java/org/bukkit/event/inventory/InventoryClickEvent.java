package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in: a player clicked a slot of the inventory they have open.
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final Inventory clicked;
    private final int slot;
    private boolean cancelled;

    /**
     * The raw slot counts through the open inventory, then on through the player's own inventory
     * below it.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        int topSize = view.getTopInventory().getSize();
        this.clicked = rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        this.slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return clicked.getItem(slot);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
