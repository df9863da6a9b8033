package org.bukkit.event;

/**
 * Stand-in: something that happened on the server, passed to listeners.
 */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
