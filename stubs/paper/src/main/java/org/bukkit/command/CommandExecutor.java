package org.bukkit.command;

/**
 * Stand-in: runs a command.
 */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
