package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in: a {@code namespace:name} channel.
 */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        // Needs only a colon after the first character; Velocity also validates both parts.
        if (identifier.indexOf(':') < 1) {
            throw new IllegalArgumentException("Identifier " + identifier + " is not namespace:name");
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier that && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
