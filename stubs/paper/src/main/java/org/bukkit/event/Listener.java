package org.bukkit.event;

/**
 * Stand-in: a class whose {@link EventHandler} methods receive events.
 */
public interface Listener {
}
