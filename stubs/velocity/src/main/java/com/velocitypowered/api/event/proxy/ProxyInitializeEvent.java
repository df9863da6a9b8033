package com.velocitypowered.api.event.proxy;

/**
 * Stand-in: the proxy has started and its plugins are loaded.
 */
public final class ProxyInitializeEvent {
}
