package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in: what a plugin message can come from.
 */
public interface ChannelMessageSource {
}
