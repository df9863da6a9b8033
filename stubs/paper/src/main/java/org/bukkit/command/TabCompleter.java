package org.bukkit.command;

import java.util.List;

/**
 * Stand-in: suggests the words of a command being typed.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
