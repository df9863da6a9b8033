package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in: passes events to the {@link Subscribe} methods of registered listeners.
 */
public interface EventManager {

    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
