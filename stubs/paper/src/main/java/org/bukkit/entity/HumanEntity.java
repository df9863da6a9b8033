package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in: a human in the world, the one who clicks in an inventory.
 */
public interface HumanEntity extends CommandSender {
}
