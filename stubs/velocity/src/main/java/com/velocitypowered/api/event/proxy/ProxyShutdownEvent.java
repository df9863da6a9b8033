package com.velocitypowered.api.event.proxy;

/**
 * Stand-in: the proxy is stopping.
 */
public final class ProxyShutdownEvent {
}
