package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in: the plugin channels that each plugin sends and listens on.
 */
public class Messenger {

    private final Map<Plugin, List<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, List.of()).contains(channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin == plugin);
    }

    /**
     * Hands a message that came in over the player's connection to the channel's listeners.
     */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (Registration registration : incoming) {
            if (registration.channel.equals(channel)) {
                // An exception from a listener stops this loop and reaches the caller; Bukkit logs
                // it and goes on to the next listener.
                registration.listener.onPluginMessageReceived(channel, player, message);
            }
        }
    }

    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {
    }
}
