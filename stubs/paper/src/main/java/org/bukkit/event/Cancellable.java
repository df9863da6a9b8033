package org.bukkit.event;

/**
 * Stand-in: an event whose default outcome a listener can stop.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
