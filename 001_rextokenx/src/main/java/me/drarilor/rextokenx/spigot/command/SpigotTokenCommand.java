/*
 * Runs the rtx command and its tab completion for players. onCommand first checks that the sender
 * is a player and sends configured alias labels straight to the shop. Otherwise it dispatches on
 * the first argument to balance, shop, admin give/take/set, reload, version or help. The admin
 * handlers check permission, argument count, amount and an online target, then call the standalone
 * token manager, whose futures may complete off the server thread. Each callback returns to the
 * server thread through the Bukkit scheduler before messaging players, and failures go through one
 * shared helper that logs and replies.
 */
package me.drarilor.rextokenx.spigot.command;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.drarilor.rextokenx.spigot.RexTokenXSpigot;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command executor and tab completer for token commands on Spigot servers.
 * Handles /rtx and all its sub-commands including balance, shop, give, take, set, etc.
 */
public class SpigotTokenCommand implements CommandExecutor, TabCompleter {

    /**
     * Used to reach the config, shop and standalone token managers. RexTokenXSpigot registers this
     * executor only in its standalone setup, after the token manager has been built.
     */
    private final RexTokenXSpigot plugin;
    /**
     * One MiniMessage instance parses every reply. The prefix is joined to the message before
     * parsing, so its tags and the message text are read as one string.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Constructor for the Spigot token command.
     *
     * @param plugin the parent plugin instance
     */
    public SpigotTokenCommand(RexTokenXSpigot plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away, so even the admin subcommands can only be
        // run by an in-game player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        // Check if this is an alias command (direct shop access)
        String commandUsed = label.toLowerCase();
        // The label is lowercased before the lookup, so a configured alias opens the shop whatever
        // case was typed and whatever arguments follow. The alias list is asked for on every call.
        if (plugin.getSpigotConfigManager().getCommandAliases().contains(commandUsed)) {
            openShop(player);
            return true;
        }

        // If no arguments, show balance (default action)
        if (args.length == 0) {
            // A bare /rtx behaves like /rtx balance.
            showBalance(player);
            return true;
        }

        // Subcommand matching ignores case, so /rtx GIVE and /rtx give reach the same handler.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "balance", "bal" -> showBalance(player);
            case "shop" -> openShop(player);
            case "give" -> giveTokens(player, args);
            case "take", "remove" -> takeTokens(player, args);
            case "set" -> setTokens(player, args);
            case "reload" -> reloadPlugin(player);
            case "version", "about" -> showVersion(player);
            case "help" -> showHelp(player);
            default -> showHelp(player);
        }

        // Returning true on every path stops Bukkit from printing the command's usage text, even
        // for unknown subcommands that fell through to help.
        return true;
    }

    /**
     * Shows the player's current token balance.
     *
     * @param player the player
     */
    private void showBalance(Player player) {
        // The balance lookup is asynchronous, and the reply is scheduled back onto the server
        // thread before the player is messaged. A failed lookup goes to failed instead.
        plugin.getStandaloneTokenManager().getTokens(player.getUniqueId())
                .thenAccept(tokens -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The {tokens} placeholder is filled before the prefix is prepended, so
                        // only the message body is searched for it.
                        String message = plugin.getSpigotConfigManager().getMessage("tokens-balance")
                                .replace("{tokens}", String.valueOf(tokens));
                        player.sendMessage(miniMessage.deserialize(
                                plugin.getSpigotConfigManager().getMessage("prefix") + message));
                    });
                }).exceptionally(e -> failed(player, "Failed to load " + player.getName() + "'s tokens",
                        "Failed to load your tokens!", e));
    }

    /**
     * Opens the shop inventory for the player.
     *
     * @param player the player
     */
    private void openShop(Player player) {
        player.sendMessage(miniMessage.deserialize(
                plugin.getSpigotConfigManager().getMessage("prefix") + "<green>Opening shop..."));

        // The opening notice is sent first. ShopManager decides what the player then sees.
        plugin.getShopManager().openShop(player);
    }

    /**
     * Gives tokens to a player (admin command).
     *
     * @param player the admin
     * @param args   command arguments
     */
    private void giveTokens(Player player, String[] args) {
        // Access is granted by either the specific node or the umbrella rextokenx.admin node.
        // Give, take, set and reload all follow this pattern.
        if (!player.hasPermission("rextokenx.admin.give") && !player.hasPermission("rextokenx.admin")) {
            player.sendMessage(miniMessage.deserialize(plugin.getSpigotConfigManager().getMessage("no-permission")));
            return;
        }

        // args[0] is the subcommand, so three entries are needed. For /rtx give Steve 50,
        // targetName is Steve and the amount text is 50; any extra arguments are ignored.
        if (args.length < 3) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("prefix") + "<red>Usage: /rtx give <player> <amount>"));
            return;
        }

        String targetName = args[1];
        long amount;
        try {
            // Text that is not a number, decimals such as 1.5 and values beyond Long.MAX_VALUE
            // throw NumberFormatException. They get the same invalid-amount reply as zero or a
            // negative number.
            amount = Long.parseLong(args[2]);
            if (amount <= 0) {
                player.sendMessage(miniMessage.deserialize(
                        plugin.getSpigotConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("invalid-amount")));
            return;
        }

        // Only online players can be targeted, so this command never changes an offline player's
        // balance.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("player-not-found")));
            return;
        }

        // target.getName() is passed on and used in replies instead of the typed targetName, so
        // messages show the player's actual name. When the result is false, only the admin is told
        // and the target hears nothing.
        plugin.getStandaloneTokenManager().addTokens(target.getUniqueId(), target.getName(), amount)
                .thenAccept(success -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (success) {
                            String adminMsg = plugin.getSpigotConfigManager().getMessage("admin-give")
                                    .replace("{amount}", String.valueOf(amount))
                                    .replace("{player}", target.getName());
                            player.sendMessage(miniMessage.deserialize(
                                    plugin.getSpigotConfigManager().getMessage("prefix") + adminMsg));

                            String targetMsg = plugin.getSpigotConfigManager().getMessage("tokens-added")
                                    .replace("{amount}", String.valueOf(amount));
                            target.sendMessage(miniMessage.deserialize(
                                    plugin.getSpigotConfigManager().getMessage("prefix") + targetMsg));
                        } else {
                            player.sendMessage(miniMessage.deserialize(
                                    plugin.getSpigotConfigManager().getMessage("prefix") + "<red>Failed to give tokens!"));
                        }
                    });
                }).exceptionally(e -> failed(player, "Failed to give " + amount + " tokens to " + target.getName(),
                        "Failed to give tokens!", e));
    }

    /**
     * Takes tokens from a player (admin command).
     *
     * @param player the admin
     * @param args   command arguments
     */
    private void takeTokens(Player player, String[] args) {
        if (!player.hasPermission("rextokenx.admin.take") && !player.hasPermission("rextokenx.admin")) {
            player.sendMessage(miniMessage.deserialize(plugin.getSpigotConfigManager().getMessage("no-permission")));
            return;
        }

        if (args.length < 3) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("prefix") + "<red>Usage: /rtx take <player> <amount>"));
            return;
        }

        String targetName = args[1];
        long amount;
        try {
            amount = Long.parseLong(args[2]);
            // Take, like give, rejects zero; only set accepts it.
            if (amount <= 0) {
                player.sendMessage(miniMessage.deserialize(
                        plugin.getSpigotConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("invalid-amount")));
            return;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("player-not-found")));
            return;
        }

        // A false result from removeTokens is reported to the admin with the insufficient-tokens
        // message, and the target is not messaged.
        plugin.getStandaloneTokenManager().removeTokens(target.getUniqueId(), target.getName(), amount)
                .thenAccept(success -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (success) {
                            String adminMsg = plugin.getSpigotConfigManager().getMessage("admin-take")
                                    .replace("{amount}", String.valueOf(amount))
                                    .replace("{player}", target.getName());
                            player.sendMessage(miniMessage.deserialize(
                                    plugin.getSpigotConfigManager().getMessage("prefix") + adminMsg));

                            String targetMsg = plugin.getSpigotConfigManager().getMessage("tokens-removed")
                                    .replace("{amount}", String.valueOf(amount));
                            target.sendMessage(miniMessage.deserialize(
                                    plugin.getSpigotConfigManager().getMessage("prefix") + targetMsg));
                        } else {
                            player.sendMessage(miniMessage.deserialize(
                                    plugin.getSpigotConfigManager().getMessage("insufficient-tokens")));
                        }
                    });
                }).exceptionally(e -> failed(player, "Failed to take " + amount + " tokens from " + target.getName(),
                        "Failed to take tokens!", e));
    }

    /**
     * Sets a player's token balance (admin command).
     *
     * @param player the admin
     * @param args   command arguments
     */
    private void setTokens(Player player, String[] args) {
        if (!player.hasPermission("rextokenx.admin.set") && !player.hasPermission("rextokenx.admin")) {
            player.sendMessage(miniMessage.deserialize(plugin.getSpigotConfigManager().getMessage("no-permission")));
            return;
        }

        if (args.length < 3) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("prefix") + "<red>Usage: /rtx set <player> <amount>"));
            return;
        }

        String targetName = args[1];
        long amount;
        try {
            amount = Long.parseLong(args[2]);
            // Zero is allowed here so an admin can clear a balance: /rtx set Steve 0 passes, while
            // -5 is rejected.
            if (amount < 0) {
                player.sendMessage(miniMessage.deserialize(
                        plugin.getSpigotConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("invalid-amount")));
            return;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("player-not-found")));
            return;
        }

        // The future's value is ignored, so admin and target are both told the new amount whenever
        // the future completes normally. Only an exceptional completion reaches failed.
        plugin.getStandaloneTokenManager().setTokens(target.getUniqueId(), target.getName(), amount)
                .thenAccept(v -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        String adminMsg = plugin.getSpigotConfigManager().getMessage("admin-set")
                                .replace("{amount}", String.valueOf(amount))
                                .replace("{player}", target.getName());
                        player.sendMessage(miniMessage.deserialize(
                                plugin.getSpigotConfigManager().getMessage("prefix") + adminMsg));

                        String targetMsg = plugin.getSpigotConfigManager().getMessage("tokens-set")
                                .replace("{amount}", String.valueOf(amount));
                        target.sendMessage(miniMessage.deserialize(
                                plugin.getSpigotConfigManager().getMessage("prefix") + targetMsg));
                    });
                }).exceptionally(e -> failed(player, "Failed to set " + target.getName() + "'s tokens to " + amount,
                        "Failed to set tokens!", e));
    }

    /**
     * Logs a token operation whose database future failed and tells the player on the server
     * thread.
     */
    private Void failed(Player player, String what, String reply, Throwable e) {
        // Returns null as Void so it can be the body of exceptionally. It may run off the server
        // thread, so it logs directly and schedules the player reply onto the server thread.
        plugin.getLogger().severe("[RexTokenX] " + what + ": " + e.getMessage());
        Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(miniMessage.deserialize(
                plugin.getSpigotConfigManager().getMessage("prefix") + "<red>" + reply)));
        return null;
    }

    /**
     * Shows version information.
     *
     * @param player the player
     */
    private void showVersion(Player player) {
        // The mode is read from the current config at call time. After a reload that changes it,
        // this line can differ from the mode chosen when the plugin started.
        String mode = plugin.getSpigotConfigManager().isStandalone() ? "Standalone" : "Proxy";
        player.sendMessage(miniMessage.deserialize("<gray><st>                    </st> <gold><bold>RexTokenX</bold></gold> <gray><st>                    </st>"));
        player.sendMessage(miniMessage.deserialize("<gray>Version: <white>" + plugin.getDescription().getVersion()));
        player.sendMessage(miniMessage.deserialize("<gray>Author: <white>ExampleDev"));
        player.sendMessage(miniMessage.deserialize("<gray>Website: <aqua>https://plugin-author.example"));
        player.sendMessage(miniMessage.deserialize("<gray>Platform: <white>Spigot <dark_gray>(<yellow>" + mode + "<dark_gray>)"));
        player.sendMessage(miniMessage.deserialize("<gray>License: <white>AGPL-3.0"));
        player.sendMessage(miniMessage.deserialize("<gray><st>                                                      </st>"));
    }

    /**
     * Shows the help message with available commands.
     *
     * @param player the player
     */
    private void showHelp(Player player) {
        player.sendMessage(miniMessage.deserialize("<gray><st>                    </st> <gold><bold>RexTokenX</bold></gold> <gray><st>                    </st>"));
        player.sendMessage(miniMessage.deserialize("<yellow>/rtx balance</yellow> <gray>- Check your token balance"));
        player.sendMessage(miniMessage.deserialize("<yellow>/rtx shop</yellow> <gray>- Open the token shop"));
        player.sendMessage(miniMessage.deserialize("<yellow>/rtx version</yellow> <gray>- Plugin information"));

        // The admin section is shown only to holders of the umbrella node. A player with just
        // rextokenx.admin.give can run give without seeing it listed here.
        if (player.hasPermission("rextokenx.admin")) {
            player.sendMessage(miniMessage.deserialize("<red><bold>Admin Commands:"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx give <player> <amount></yellow> <gray>- Give tokens"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx take <player> <amount></yellow> <gray>- Take tokens"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx set <player> <amount></yellow> <gray>- Set tokens"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx reload</yellow> <gray>- Reload configuration"));
        }
        player.sendMessage(miniMessage.deserialize("<gray><st>                                                      </st>"));
    }

    /**
     * Reloads the plugin configuration (admin command).
     *
     * @param player the admin
     */
    private void reloadPlugin(Player player) {
        if (!player.hasPermission("rextokenx.admin.reload") && !player.hasPermission("rextokenx.admin")) {
            player.sendMessage(miniMessage.deserialize(plugin.getSpigotConfigManager().getMessage("no-permission")));
            return;
        }

        try {
            // The config is reloaded first in both modes. Shop data is reloaded only when a
            // standalone shop data manager exists, and it is fetched after loadShopData so
            // ShopManager receives the new data rather than the previous set.
            plugin.getSpigotConfigManager().loadConfig();
            if (plugin.getStandaloneShopDataManager() != null) {
                plugin.getStandaloneShopDataManager().loadShopData();
                plugin.getShopManager().setShopData(plugin.getStandaloneShopDataManager().getShopData());
            }
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("prefix") + "<green>Configuration reloaded successfully!"));
        } catch (Exception e) {
            // An exception from any reload step lands here. Only its message is logged, with no
            // stack trace, and the player is told to check the console.
            plugin.getLogger().severe("[RexTokenX] Failed to reload configuration: " + e.getMessage());
            player.sendMessage(miniMessage.deserialize(
                    plugin.getSpigotConfigManager().getMessage("prefix") + "<red>Failed to reload configuration! Check console."));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> suggestions = new ArrayList<>();

        // Zero or one argument means the subcommand is still being typed. Only the primary names
        // are offered: bal, remove and about work in onCommand but are never suggested, and the
        // admin names need the umbrella node.
        if (args.length <= 1) {
            suggestions.add("balance");
            suggestions.add("shop");
            suggestions.add("help");
            suggestions.add("version");

            if (sender.hasPermission("rextokenx.admin")) {
                suggestions.add("give");
                suggestions.add("take");
                suggestions.add("set");
                suggestions.add("reload");
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("take") || args[0].equalsIgnoreCase("set"))) {
            // Player names are suggested only for the second argument of give, take or set, the
            // slot those handlers read as the target from args[1].
            Bukkit.getOnlinePlayers().forEach(p -> suggestions.add(p.getName()));
        }

        // Suggestions are filtered by a case-insensitive prefix match on the last argument. With
        // args ["give", "St"], only online names starting with st remain; with [""], every
        // candidate passes.
        if (args.length > 0) {
            String lastArg = args[args.length - 1].toLowerCase();
            return suggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(lastArg))
                    .collect(Collectors.toList());
        }
        // Reached only when args is empty, and the list is then returned unfiltered.
        return suggestions;
    }
}
