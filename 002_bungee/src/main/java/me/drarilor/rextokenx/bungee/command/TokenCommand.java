/*
 * Handles the rtx command and each configured shop alias for players on the proxy. execute logs
 * the call and sends alias commands straight to the shop; otherwise it dispatches on the first
 * argument to balance, shop, give, take, set, reload, version or help. Balance lookups and the
 * admin give, take and set actions go through the plugin's TokenManager, and the replies are sent
 * from the callbacks on the futures it returns, with failed() as the shared error reply. Each
 * admin action checks in this order: its own permission node, the argument count, a positive or
 * non-negative long amount, and that the target is online on this proxy. Chat text comes from
 * configured MiniMessage strings, usually behind the configured prefix, and is sent through the
 * plugin's Adventure audiences.
 */
package me.drarilor.rextokenx.bungee.command;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.drarilor.rextokenx.bungee.RexTokenXBungee;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * Token command executor for BungeeCord
 */
public class TokenCommand extends Command implements TabExecutor {

    private final RexTokenXBungee plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Read from the config once, in the constructor. execute compares the lowercased command name
     * against this list.
     */
    private final List<String> shopAliases;

    /**
     * RexTokenXBungee passes null as the permission, so BungeeCord does not gate the command
     * itself and each admin subcommand checks its own node.
     */
    public TokenCommand(RexTokenXBungee plugin, String name, String permission, String... aliases) {
        super(name, permission, aliases);
        this.plugin = plugin;
        this.shopAliases = plugin.getConfigManager().getCommandAliases();
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Non-player senders get a plain reply, because every branch needs the player's UUID and
        // an Adventure player audience.
        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(new TextComponent("This command can only be used by players!"));
            return;
        }

        // getName is the registered command name, not the alias that was typed. So /tokens bal is
        // handled and logged as rtx with args {"bal"}.
        String commandUsed = getName().toLowerCase();
        // Rebuilds the command line for the log only. For example, args {"give", "x", "5"} gives
        // "/rtx give x 5", and no args gives "/rtx".
        String fullCommand = "/" + commandUsed + (args.length > 0 ? " " + String.join(" ", args) : "");

        // Logged before any permission check, so denied attempts also appear in the console.
        plugin.getLogger().info("[RexTokenX] Player " + player.getName() + " (" + player.getUniqueId()
                + ") executed: " + fullCommand);

        // Check if this is a shop alias command
        if (shopAliases.contains(commandUsed)) {
            plugin.getLogger().info("[RexTokenX] Opening shop for " + player.getName() + " via alias: " + commandUsed);
            openShop(player);
            return;
        }

        if (args.length == 0) {
            showBalance(player);
            return;
        }

        // Lowercased so that BAL and bal match the same case. Any word not listed, including help,
        // falls through to showHelp.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "shop":
                openShop(player);
                break;
            case "balance":
            case "bal":
                showBalance(player);
                break;
            case "give":
                giveTokens(player, args);
                break;
            case "take":
            case "remove":
                takeTokens(player, args);
                break;
            case "set":
                setTokens(player, args);
                break;
            case "reload":
                reloadPlugin(player);
                break;
            case "version":
            case "about":
                showVersion(player);
                break;
            case "help":
            default:
                showHelp(player);
                break;
        }
    }

    /**
     * The reply is sent from the future's callback. If the lookup completes exceptionally, the
     * failure is logged and the player is told.
     */
    private void showBalance(ProxiedPlayer player) {
        // {tokens} is filled with String.valueOf of the looked-up value, e.g. 250 becomes "250".
        // The prefix and message are joined into one MiniMessage string and parsed together.
        plugin.getTokenManager().getTokens(player.getUniqueId()).thenAccept(tokens -> {
            String message = plugin.getConfigManager().getMessage("tokens-balance")
                    .replace("{tokens}", String.valueOf(tokens));
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + message));
        }).exceptionally(e -> failed(player, "Failed to load " + player.getName() + "'s tokens",
                "Failed to load your tokens!", e));
    }

    /**
     * Logs a token operation whose database future failed and tells the player.
     */
    private Void failed(ProxiedPlayer player, String what, String reply, Throwable e) {
        plugin.getLogger().severe("[RexTokenX] " + what + ": " + e.getMessage());
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize(
                plugin.getConfigManager().getMessage("prefix") + "<red>" + reply));
        // Returns null so the method can be passed directly as the Void-typed handler of
        // exceptionally.
        return null;
    }

    /**
     * The proxy only confirms in chat and hands the request to sendShopOpen on the
     * PluginMessageHandler.
     */
    private void openShop(ProxiedPlayer player) {
        String message = plugin.getConfigManager().getMessage("prefix") + "<green>Opening shop...";
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize(message));
        plugin.getMessageHandler().sendShopOpen(player);
    }

    private void giveTokens(ProxiedPlayer player, String[] args) {
        if (!player.hasPermission("rextokenx.admin.give")) {
            plugin.getLogger().warning("[RexTokenX] Player " + player.getName()
                    + " tried to use /rtx give without permission");
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("no-permission")));
            return;
        }

        // args[0] is the subcommand itself, so a complete call needs three elements: give, the
        // player name and the amount.
        if (args.length < 3) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Usage: /rtx give <player> <amount>"));
            return;
        }

        String targetName = args[1];
        // amount is assigned once in the try block and every catch path returns, so it stays
        // effectively final and the callback lambdas below can capture it.
        long amount;

        try {
            // Both text that is not a number and values outside the long range throw
            // NumberFormatException and get the invalid-amount message. Zero and negatives such as
            // "0" or "-5" are refused as well.
            amount = Long.parseLong(args[2]);
            if (amount <= 0) {
                plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("invalid-amount")));
            return;
        }

        // Find target player (can be on any server in proxy network)
        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(targetName);

        // The name is looked up only among players connected to this proxy, so offline players get
        // player-not-found and no database call is made.
        if (target != null) {
            plugin.getLogger().info(
                    "[RexTokenX] Admin " + player.getName() + " is giving " + amount + " tokens to " + target.getName());
            // Both players are messaged only after the future completes. A false result or an
            // exceptional completion gets a generic failure message.
            plugin.getTokenManager().addTokens(target.getUniqueId(), target.getName(), amount).thenAccept(success -> {
                if (success) {
                    plugin.getLogger().info("[RexTokenX] Successfully gave " + amount + " tokens to " + target.getName()
                            + " (by " + player.getName() + ")");
                    String adminMsg = plugin.getConfigManager().getMessage("admin-give")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{player}", target.getName());
                    plugin.adventure().player(player).sendMessage(
                            miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + adminMsg));

                    String targetMsg = plugin.getConfigManager().getMessage("tokens-added")
                            .replace("{amount}", String.valueOf(amount));
                    // The target is messaged through its own audience, so the notice reaches that
                    // player wherever on the network they are connected.
                    plugin.adventure().player(target).sendMessage(
                            miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + targetMsg));
                } else {
                    plugin.getLogger().severe(
                            "[RexTokenX] Failed to give " + amount + " tokens to " + target.getName() + " (by "
                                    + player.getName() + ")");
                    plugin.adventure().player(player).sendMessage(miniMessage.deserialize(
                            plugin.getConfigManager().getMessage("prefix") + "<red>Failed to give tokens!"));
                }
            }).exceptionally(e -> failed(player, "Failed to give " + amount + " tokens to " + target.getName()
                    + " (by " + player.getName() + ")", "Failed to give tokens!", e));
        } else {
            plugin.getLogger().warning("[RexTokenX] Admin " + player.getName()
                    + " tried to give tokens to non-existent player: " + targetName);
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("player-not-found")));
        }
    }

    /**
     * Follows the same checks and reply pattern as giveTokens, but under the rextokenx.admin.take
     * node. Both the take and remove subcommands arrive here.
     */
    private void takeTokens(ProxiedPlayer player, String[] args) {
        if (!player.hasPermission("rextokenx.admin.take")) {
            plugin.getLogger().warning("[RexTokenX] Player " + player.getName()
                    + " tried to use /rtx take without permission");
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("no-permission")));
            return;
        }

        if (args.length < 3) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Usage: /rtx take <player> <amount>"));
            return;
        }

        String targetName = args[1];
        long amount;

        try {
            amount = Long.parseLong(args[2]);
            // As with give, zero and negative amounts are refused, so a removal always lowers the
            // balance by at least one.
            if (amount <= 0) {
                plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("invalid-amount")));
            return;
        }

        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(targetName);

        if (target != null) {
            plugin.getLogger().info(
                    "[RexTokenX] Admin " + player.getName() + " is taking " + amount + " tokens from " + target.getName());
            // A false result is always reported to the admin as insufficient tokens, whatever the
            // cause. An exceptional completion gets a generic failure message.
            plugin.getTokenManager().removeTokens(target.getUniqueId(), target.getName(), amount).thenAccept(success -> {
                // Both the admin and the target are told only after removeTokens reports true.
                if (success) {
                    plugin.getLogger().info("[RexTokenX] Successfully took " + amount + " tokens from " + target.getName()
                            + " (by " + player.getName() + ")");
                    String adminMsg = plugin.getConfigManager().getMessage("admin-take")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{player}", target.getName());
                    plugin.adventure().player(player).sendMessage(
                            miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + adminMsg));

                    String targetMsg = plugin.getConfigManager().getMessage("tokens-removed")
                            .replace("{amount}", String.valueOf(amount));
                    plugin.adventure().player(target).sendMessage(
                            miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + targetMsg));
                } else {
                    plugin.getLogger().warning(
                            "[RexTokenX] Failed to take " + amount + " tokens from " + target.getName()
                                    + " - insufficient balance (by " + player.getName() + ")");
                    plugin.adventure().player(player).sendMessage(
                            miniMessage.deserialize(plugin.getConfigManager().getMessage("insufficient-tokens")));
                }
            }).exceptionally(e -> failed(player, "Failed to take " + amount + " tokens from " + target.getName()
                    + " (by " + player.getName() + ")", "Failed to take tokens!", e));
        } else {
            plugin.getLogger().warning("[RexTokenX] Admin " + player.getName()
                    + " tried to take tokens from non-existent player: " + targetName);
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("player-not-found")));
        }
    }

    /**
     * Follows the same checks as give and take, with one difference: zero is accepted, so /rtx set
     * name 0 clears a balance, and only negative amounts are refused.
     */
    private void setTokens(ProxiedPlayer player, String[] args) {
        if (!player.hasPermission("rextokenx.admin.set")) {
            plugin.getLogger().warning("[RexTokenX] Player " + player.getName()
                    + " tried to use /rtx set without permission");
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("no-permission")));
            return;
        }

        if (args.length < 3) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Usage: /rtx set <player> <amount>"));
            return;
        }

        String targetName = args[1];
        long amount;

        try {
            amount = Long.parseLong(args[2]);
            if (amount < 0) {
                plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("invalid-amount")));
            return;
        }

        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(targetName);

        // The log line is written before the write happens. The success line is written later
        // inside the callback.
        if (target != null) {
            plugin.getLogger().info(
                    "[RexTokenX] Admin " + player.getName() + " is setting " + target.getName() + "'s tokens to " + amount);
            // Setting returns no success flag, so both success messages are sent whenever the
            // future completes normally. On exceptional completion only the admin is told.
            plugin.getTokenManager().setTokens(target.getUniqueId(), target.getName(), amount).thenAccept(v -> {
                plugin.getLogger().info("[RexTokenX] Successfully set " + target.getName() + "'s tokens to " + amount
                        + " (by " + player.getName() + ")");
                String adminMsg = plugin.getConfigManager().getMessage("admin-set")
                        .replace("{amount}", String.valueOf(amount))
                        .replace("{player}", target.getName());
                plugin.adventure().player(player).sendMessage(
                        miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + adminMsg));

                String targetMsg = plugin.getConfigManager().getMessage("tokens-set")
                        .replace("{amount}", String.valueOf(amount));
                plugin.adventure().player(target).sendMessage(
                        miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix") + targetMsg));
                // The target's server caches the balance for its shop and placeholders
                plugin.getMessageHandler().sendTokenUpdate(target, amount);
            }).exceptionally(e -> failed(player, "Failed to set " + target.getName() + "'s tokens to " + amount
                    + " (by " + player.getName() + ")", "Failed to set tokens!", e));
        } else {
            plugin.getLogger().warning("[RexTokenX] Admin " + player.getName()
                    + " tried to set tokens for non-existent player: " + targetName);
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("player-not-found")));
        }
    }

    /**
     * The admin lines appear for holders of rextokenx.admin. That node differs from the per-action
     * nodes that give, take, set and reload actually check.
     */
    private void showHelp(ProxiedPlayer player) {
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray><st>                    </st> <gold><bold>RexTokenX</bold></gold> <gray><st>                    </st>"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx balance</yellow> <gray>- Check your token balance"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx shop</yellow> <gray>- Open the token shop"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx version</yellow> <gray>- Plugin information"));

        if (player.hasPermission("rextokenx.admin")) {
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<red><bold>Admin Commands:"));
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx give <player> <amount></yellow> <gray>- Give tokens"));
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx take <player> <amount></yellow> <gray>- Take tokens"));
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx set <player> <amount></yellow> <gray>- Set tokens"));
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<yellow>/rtx reload</yellow> <gray>- Reload configuration"));
        }

        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray><st>                                                      </st>"));
    }

    /**
     * Every line here is fixed text and nothing is read at runtime.
     */
    private void showVersion(ProxiedPlayer player) {
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray><st>                    </st> <gold><bold>RexTokenX</bold></gold> <gray><st>                    </st>"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray>Version: <white>1.0.0"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray>Author: <white>Northwind Studio"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray>Website: <aqua>https://northwind-studio.example"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray>Platform: <white>BungeeCord"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray>License: <white>AGPL-3.0"));
        plugin.adventure().player(player).sendMessage(miniMessage.deserialize("<gray><st>                                                      </st>"));
    }

    private void reloadPlugin(ProxiedPlayer player) {
        if (!player.hasPermission("rextokenx.admin.reload")) {
            plugin.getLogger().warning("[RexTokenX] Player " + player.getName()
                    + " tried to use /rtx reload without permission");
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("no-permission")));
            return;
        }

        plugin.getLogger()
                .info("[RexTokenX] Admin " + player.getName() + " is reloading the plugin configuration");

        // The steps run in order: config, then shop data, then the broadcast, so backend servers
        // receive the freshly loaded shop data. An exception in any step skips the later steps and
        // the success message.
        try {
            // Reload config
            plugin.getConfigManager().loadConfig();

            // Reload shop data
            plugin.getShopDataManager().loadShopData();

            // Broadcast update to all servers
            plugin.getMessageHandler().broadcastShopDataUpdate();

            plugin.getLogger().info("[RexTokenX] Configuration reloaded successfully by " + player.getName());
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix")
                    + "<green>Configuration reloaded successfully!"));
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            plugin.getLogger().severe("[RexTokenX] Failed to reload configuration: " + e.getMessage());
            plugin.adventure().player(player).sendMessage(miniMessage.deserialize(plugin.getConfigManager().getMessage("prefix")
                    + "<red>Failed to reload configuration! Check console for errors."));
        }
    }

    /**
     * args holds the words after the command name, and the last element is the word being typed.
     */
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> suggestions = new ArrayList<>();

        // With zero or one argument, subcommands are offered, and the admin subcommands only to
        // holders of rextokenx.admin. For a second argument after give, take or set, the names of
        // all players on the proxy are offered.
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
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("give") ||
                args[0].equalsIgnoreCase("take") ||
                args[0].equalsIgnoreCase("set"))) {
            // Suggest online players
            suggestions.addAll(ProxyServer.getInstance().getPlayers().stream()
                    .map(CommandSender::getName)
                    .collect(Collectors.toList()));
        }

        // Keeps the suggestions that start with the last word, ignoring case. For example, "ba"
        // leaves only balance. From the third argument on, or after other subcommands, the list is
        // empty.
        if (args.length > 0) {
            String lastArg = args[args.length - 1].toLowerCase();
            return suggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(lastArg))
                    .collect(Collectors.toList());
        }

        // Reached only when args is empty, and then the full list is returned unfiltered.
        return suggestions;
    }
}
