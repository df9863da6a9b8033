/*
 * Only a name and aliases; Bukkit's Command also keeps permission and usage.
 */
package org.bukkit.command;

import java.util.List;

/**
 * Stand-in: a command with its name and aliases.
 */
public abstract class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String label, String[] args);
}
