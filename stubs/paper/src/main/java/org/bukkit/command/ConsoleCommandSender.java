/*
 * A class that prints to standard output, where Bukkit's ConsoleCommandSender is an interface.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in: the server console. It holds every permission and prints what it is told.
 */
public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        System.out.println("[CONSOLE] " + message);
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
