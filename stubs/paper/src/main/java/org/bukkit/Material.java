package org.bukkit;

/**
 * Stand-in: the item types that the shipped shop.yml and the plugins name.
 */
public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BOOK,
    CHEST,
    DIAMOND,
    EMERALD,
    EXPERIENCE_BOTTLE,
    GOLD_INGOT,
    GRAY_STAINED_GLASS_PANE,
    IRON_INGOT,
    IRON_SWORD,
    NETHER_STAR,
    PAPER,
    STONE
}
