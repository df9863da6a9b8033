/*
 * Unlike Bukkit's PluginCommand, execute checks no permission, returns false instead of throwing
 * when the plugin is disabled, and logs a failing executor instead of throwing CommandException.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in: a command declared in a plugin.yml. Without an executor the plugin itself runs it,
 * and a false answer shows the usage.
 */
public class PluginCommand extends Command {

    private final JavaPlugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, JavaPlugin owner) {
        super(name, aliases);
        this.usage = usage;
        this.owner = owner;
    }

    public JavaPlugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            return false;
        }
        try {
            boolean handled = (executor != null ? executor : owner).onCommand(sender, this, label, args);
            if (!handled && usage != null) {
                sender.sendMessage(usage.replace("<command>", label));
            }
            return handled;
        } catch (RuntimeException e) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            return false;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        TabCompleter tab = completer != null ? completer
                : executor instanceof TabCompleter ? (TabCompleter) executor : owner;
        List<String> result = tab.onTabComplete(sender, this, label, args);
        if (result == null) {
            // Bukkit's default: the names of the online players that start with the last word
            result = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            for (var player : owner.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }
}
