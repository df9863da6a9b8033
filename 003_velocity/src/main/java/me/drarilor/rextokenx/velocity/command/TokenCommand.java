/*
 * Handles every use of the plugin's proxy command and its shop aliases, for players only. execute
 * logs the full command line and sends configured aliases straight to the shop. Otherwise it
 * routes on the first argument to balance, shop, admin give/take/set, reload, version or help
 * handlers. Admin handlers check permission, argument count and amount, find the target among
 * connected players, then call the token manager asynchronously and reply when the future
 * completes. Failed futures share one helper that logs and tells the sender, and tab completion is
 * built synchronously and wrapped in a completed future.
 */
package me.drarilor.rextokenx.velocity.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.drarilor.rextokenx.velocity.RexTokenX;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Unified command handler for all RexTokenX commands.
 * Configured shop aliases open the shop directly.
 */
public class TokenCommand implements SimpleCommand {
    
    /**
     * Source of every collaborator used here: config messages, token manager, message handler,
     * shop data manager, server and logger.
     */
    private final RexTokenX plugin;
    /**
     * One MiniMessage instance shared by all replies; every message string, configured or literal,
     * is parsed as MiniMessage markup before it is sent.
     */
    private final MiniMessage miniMessage;
    /**
     * Alias names that open the shop directly, taken from the config when this object is built and
     * matched against the lowercased alias in execute.
     */
    private final List<String> shopAliases;
    
    /**
     * The config manager must already be usable here, since the alias list is read during
     * construction.
     */
    public TokenCommand(RexTokenX plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.shopAliases = plugin.getConfigManager().getCommandAliases();
    }
    
    @Override
    public void execute(Invocation invocation) {
        // Console and other non-player sources get a plain-text refusal; everything below needs a
        // Player for UUID, username and permission checks.
        if (!(invocation.source() instanceof Player player)) {
            invocation.source().sendMessage(Component.text("This command can only be used by players!"));
            return;
        }
        
        String[] args = invocation.arguments();
        // Lowercased so the check against shopAliases does not depend on how the player
        // capitalized the command.
        String commandUsed = invocation.alias().toLowerCase();
        
        // Rebuilds the command line for the audit log; alias "rtx" with args
        // ["give","PlayerOne","50"] gives "/rtx give PlayerOne 50", and with no args just "/rtx".
        String fullCommand = "/" + commandUsed + (args.length > 0 ? " " + String.join(" ", args) : "");
        plugin.getLogger().info("[RexTokenX] Player " + player.getUsername() + " (" + player.getUniqueId() + ") executed: " + fullCommand);
        
        // Check if this is a shop command (alias)
        if (shopAliases.contains(commandUsed)) {
            // An alias match wins before any argument parsing, so arguments typed after a shop
            // alias are ignored and the shop opens anyway.
            plugin.getLogger().info("[RexTokenX] Opening shop for " + player.getUsername() + " via alias: " + commandUsed);
            openShop(player);
            return;
        }
        
        // Handle subcommands for main tokens command
        if (args.length == 0) {
            // A bare command with no arguments is a balance query, not help.
            showBalance(player);
            return;
        }
        
        // Lowercased so "GIVE" and "give" take the same branch.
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
            // Unknown subcommands show help rather than an error, the same as "help".
            default -> showHelp(player);
        }
    }
    
    /**
     * Show player's token balance
     */
    private void showBalance(Player player) {
        // A lookup that completes exceptionally is logged and answered with a failure message.
        plugin.getTokenManager().getTokens(player.getUniqueId()).thenAccept(tokens -> {
            // Runs when the balance future completes, possibly on another thread; {tokens} in the
            // configured template is replaced with the number.
            String message = plugin.getConfigManager().getMessage("tokens-balance")
                    .replace("{tokens}", String.valueOf(tokens));
            // The configured prefix is joined to the message before parsing, so both are read as
            // one MiniMessage string.
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + message));
        }).exceptionally(e -> failed(player, "Failed to load " + player.getUsername() + "'s tokens",
                "Failed to load your tokens!", e));
    }
    
    /**
     * Logs a token operation whose database future failed and tells the player.
     */
    private Void failed(Player player, String what, String reply, Throwable e) {
        // Logs the cause with its stack trace; the player sees only the short reply, after the
        // prefix and in red. Since exceptionally is chained after thenAccept, this runs both when
        // the token call fails and when the success callback throws.
        plugin.getLogger().error("[RexTokenX] " + what, e);
        player.sendMessage(miniMessage.deserialize(
                plugin.getConfigManager().getMessage("prefix") + "<red>" + reply));
        // exceptionally must return a value of the future's type, and thenAccept yields
        // CompletableFuture<Void>, so null completes the chain normally once the error is handled.
        return null;
    }
    
    /**
     * Open token shop
     */
    private void openShop(Player player) {
        String message = plugin.getConfigManager().getMessage("prefix") + "<green>Opening shop...";
        player.sendMessage(miniMessage.deserialize(message));
        // Opening is left to the message handler; nothing here waits for or checks its outcome.
        plugin.getMessageHandler().sendShopOpen(player);
    }
    
    /**
     * Give tokens to a player (Admin only)
     */
    private void giveTokens(Player player, String[] args) {
        // Permission is checked before argument checks, so a player without the node never sees
        // the usage line.
        if (!player.hasPermission("rextokenx.admin.give")) {
            plugin.getLogger().warn("[RexTokenX] Player " + player.getUsername() + " tried to use /rtx give without permission");
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("no-permission")));
            return;
        }
        
        // Needs subcommand, target and amount, as in ["give","PlayerOne","50"]; arguments past the
        // third are ignored.
        if (args.length < 3) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Usage: /rtx give <player> <amount>"));
            return;
        }
        
        String targetName = args[1];
        long amount;
        
        try {
            // Non-numeric text and values outside the long range, such as "1e3" or
            // "9223372036854775808", throw NumberFormatException and get the same invalid-amount
            // reply as zero or negatives.
            amount = Long.parseLong(args[2]);
            // Zero and negatives are refused for give, so "0" is invalid here though set accepts
            // it.
            if (amount <= 0) {
                player.sendMessage(miniMessage.deserialize(
                        plugin.getConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("invalid-amount")));
            return;
        }
        
        // Find target player
        plugin.getServer().getPlayer(targetName).ifPresentOrElse(target -> {
            // Reached only when the name matches a player connected to the proxy, so give, take
            // and set never act on offline accounts from this command.
            plugin.getLogger().info("[RexTokenX] Admin " + player.getUsername() + " is giving " + amount + " tokens to " + target.getUsername());
            // Both UUID and username are passed; a false result means the update was refused,
            // while an exception goes to failed instead.
            plugin.getTokenManager().addTokens(target.getUniqueId(), target.getUsername(), amount)
                .thenAccept(success -> {
                    // The admin and the target each get their own configured message; {player} is
                    // filled only in the admin template.
                    if (success) {
                        plugin.getLogger().info("[RexTokenX] Successfully gave " + amount + " tokens to " + target.getUsername() + " (by " + player.getUsername() + ")");
                        String adminMsg = plugin.getConfigManager().getMessage("admin-give")
                                .replace("{amount}", String.valueOf(amount))
                                .replace("{player}", target.getUsername());
                        player.sendMessage(miniMessage.deserialize(
                                plugin.getConfigManager().getMessage("prefix") + adminMsg));
                        
                        String targetMsg = plugin.getConfigManager().getMessage("tokens-added")
                                .replace("{amount}", String.valueOf(amount));
                        target.sendMessage(miniMessage.deserialize(
                                plugin.getConfigManager().getMessage("prefix") + targetMsg));
                    } else {
                        plugin.getLogger().error("[RexTokenX] Failed to give " + amount + " tokens to " + target.getUsername() + " (by " + player.getUsername() + ")");
                        player.sendMessage(miniMessage.deserialize(
                                plugin.getConfigManager().getMessage("prefix") + "<red>Failed to give tokens!"));
                    }
                }).exceptionally(e -> failed(player, "Failed to give " + amount + " tokens to " + target.getUsername() + " (by " + player.getUsername() + ")",
                        "Failed to give tokens!", e));
        }, () -> {
            // No token call was made, so nothing changed and the only reply is the not-found
            // message.
            plugin.getLogger().warn("[RexTokenX] Admin " + player.getUsername() + " tried to give tokens to non-existent player: " + targetName);
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("player-not-found")));
        });
    }
    
    /**
     * Take tokens from a player (Admin only)
     */
    private void takeTokens(Player player, String[] args) {
        // Same gate as give, with its own permission node.
        if (!player.hasPermission("rextokenx.admin.take")) {
            plugin.getLogger().warn("[RexTokenX] Player " + player.getUsername() + " tried to use /rtx take without permission");
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("no-permission")));
            return;
        }
        
        if (args.length < 3) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Usage: /rtx take <player> <amount>"));
            return;
        }
        
        String targetName = args[1];
        long amount;
        
        try {
            amount = Long.parseLong(args[2]);
            // Same positive-only rule as give; taking zero is refused before the token manager is
            // called.
            if (amount <= 0) {
                player.sendMessage(miniMessage.deserialize(
                        plugin.getConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("invalid-amount")));
            return;
        }
        
        // Find target player
        plugin.getServer().getPlayer(targetName).ifPresentOrElse(target -> {
            plugin.getLogger().info("[RexTokenX] Admin " + player.getUsername() + " is taking " + amount + " tokens from " + target.getUsername());
            plugin.getTokenManager().removeTokens(target.getUniqueId(), target.getUsername(), amount)
                .thenAccept(success -> {
                    // Same flow as give, but using the admin-take and tokens-removed templates.
                    if (success) {
                        plugin.getLogger().info("[RexTokenX] Successfully took " + amount + " tokens from " + target.getUsername() + " (by " + player.getUsername() + ")");
                        String adminMsg = plugin.getConfigManager().getMessage("admin-take")
                                .replace("{amount}", String.valueOf(amount))
                                .replace("{player}", target.getUsername());
                        player.sendMessage(miniMessage.deserialize(
                                plugin.getConfigManager().getMessage("prefix") + adminMsg));
                        
                        String targetMsg = plugin.getConfigManager().getMessage("tokens-removed")
                                .replace("{amount}", String.valueOf(amount));
                        target.sendMessage(miniMessage.deserialize(
                                plugin.getConfigManager().getMessage("prefix") + targetMsg));
                    } else {
                        // A false result is reported to the admin as insufficient tokens and
                        // logged as a warning, not an error; the target gets no message.
                        plugin.getLogger().warn("[RexTokenX] Failed to take " + amount + " tokens from " + target.getUsername() + " - insufficient balance (by " + player.getUsername() + ")");
                        player.sendMessage(miniMessage.deserialize(
                                plugin.getConfigManager().getMessage("insufficient-tokens")));
                    }
                }).exceptionally(e -> failed(player, "Failed to take " + amount + " tokens from " + target.getUsername() + " (by " + player.getUsername() + ")",
                        "Failed to take tokens!", e));
        }, () -> {
            plugin.getLogger().warn("[RexTokenX] Admin " + player.getUsername() + " tried to take tokens from non-existent player: " + targetName);
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("player-not-found")));
        });
    }
    
    /**
     * Set tokens for a player (Admin only)
     */
    private void setTokens(Player player, String[] args) {
        // Set has its own permission node, separate from those for give and take.
        if (!player.hasPermission("rextokenx.admin.set")) {
            plugin.getLogger().warn("[RexTokenX] Player " + player.getUsername() + " tried to use /rtx set without permission");
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("no-permission")));
            return;
        }
        
        if (args.length < 3) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Usage: /rtx set <player> <amount>"));
            return;
        }
        
        String targetName = args[1];
        long amount;
        
        try {
            amount = Long.parseLong(args[2]);
            // Unlike give and take, zero is allowed, so "/rtx set PlayerOne 0" clears a balance;
            // only negatives are refused.
            if (amount < 0) {
                player.sendMessage(miniMessage.deserialize(
                        plugin.getConfigManager().getMessage("invalid-amount")));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("invalid-amount")));
            return;
        }
        
        // Find target player
        plugin.getServer().getPlayer(targetName).ifPresentOrElse(target -> {
            plugin.getLogger().info("[RexTokenX] Admin " + player.getUsername() + " is setting " + target.getUsername() + "'s tokens to " + amount);
            // setTokens returns no success flag, so every normal completion counts as success and
            // only an exceptional one reaches failed.
            plugin.getTokenManager().setTokens(target.getUniqueId(), target.getUsername(), amount)
                .thenAccept(v -> {
                    // Both players are messaged before the balance update is sent; of the three
                    // admin actions here, only set calls sendTokenUpdate.
                    plugin.getLogger().info("[RexTokenX] Successfully set " + target.getUsername() + "'s tokens to " + amount + " (by " + player.getUsername() + ")");
                    String adminMsg = plugin.getConfigManager().getMessage("admin-set")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{player}", target.getUsername());
                    player.sendMessage(miniMessage.deserialize(
                            plugin.getConfigManager().getMessage("prefix") + adminMsg));
                    
                    String targetMsg = plugin.getConfigManager().getMessage("tokens-set")
                            .replace("{amount}", String.valueOf(amount));
                    target.sendMessage(miniMessage.deserialize(
                            plugin.getConfigManager().getMessage("prefix") + targetMsg));
                    // The target's server caches the balance for its shop and placeholders
                    plugin.getMessageHandler().sendTokenUpdate(target, amount);
                }).exceptionally(e -> failed(player, "Failed to set " + target.getUsername() + "'s tokens to " + amount + " (by " + player.getUsername() + ")",
                        "Failed to set tokens!", e));
        }, () -> {
            plugin.getLogger().warn("[RexTokenX] Admin " + player.getUsername() + " tried to set tokens for non-existent player: " + targetName);
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("player-not-found")));
        });
    }
    
    /**
     * Show help message
     */
    private void showHelp(Player player) {
        // The struck-through runs of spaces draw a rule on either side of the title.
        player.sendMessage(miniMessage.deserialize("<gray><st>                    </st> <gold><bold>RexTokenX</bold></gold> <gray><st>                    </st>"));
        player.sendMessage(miniMessage.deserialize("<yellow>/rtx balance</yellow> <gray>- Check your token balance"));
        player.sendMessage(miniMessage.deserialize("<yellow>/rtx shop</yellow> <gray>- Open the token shop"));
        player.sendMessage(miniMessage.deserialize("<yellow>/rtx version</yellow> <gray>- Plugin information"));
        
        // The admin section shows for the broad admin node, while each admin action checks its own
        // narrower node, so a listed command may still be refused.
        if (player.hasPermission("rextokenx.admin")) {
            player.sendMessage(miniMessage.deserialize("<red><bold>Admin Commands:"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx give <player> <amount></yellow> <gray>- Give tokens"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx take <player> <amount></yellow> <gray>- Take tokens"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx set <player> <amount></yellow> <gray>- Set tokens"));
            player.sendMessage(miniMessage.deserialize("<yellow>/rtx reload</yellow> <gray>- Reload configuration"));
        }
        
        // Closing rule, made of struck-through spaces like the header.
        player.sendMessage(miniMessage.deserialize("<gray><st>                                                      </st>"));
    }
    
    /**
     * Show version information
     */
    private void showVersion(Player player) {
        // Fixed text only; nothing here reads the plugin's runtime metadata.
        player.sendMessage(miniMessage.deserialize("<gray><st>                    </st> <gold><bold>RexTokenX</bold></gold> <gray><st>                    </st>"));
        player.sendMessage(miniMessage.deserialize("<gray>Version: <white>1.0.0"));
        player.sendMessage(miniMessage.deserialize("<gray>Author: <white>ExampleDev"));
        player.sendMessage(miniMessage.deserialize("<gray>Website: <aqua>https://plugins.example"));
        player.sendMessage(miniMessage.deserialize("<gray>Platform: <white>Velocity"));
        player.sendMessage(miniMessage.deserialize("<gray>License: <white>AGPL-3.0"));
        player.sendMessage(miniMessage.deserialize("<gray><st>                                                      </st>"));
    }
    
    /**
     * Reload plugin configuration
     */
    private void reloadPlugin(Player player) {
        // Reload has its own node and, unlike give, take and set, does all its work synchronously
        // inside this call.
        if (!player.hasPermission("rextokenx.admin.reload")) {
            plugin.getLogger().warn("[RexTokenX] Player " + player.getUsername() + " tried to use /rtx reload without permission");
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("no-permission")));
            return;
        }
        
        plugin.getLogger().info("[RexTokenX] Admin " + player.getUsername() + " is reloading the plugin configuration");
        
        try {
            // Config is reloaded first so the success reply below already uses the fresh prefix;
            // shop data is reloaded and broadcast after it.
            plugin.getConfigManager().loadConfig();
            plugin.getShopDataManager().loadShopData();
            
            // Broadcast updated shop data
            plugin.getMessageHandler().broadcastShopDataUpdate();
            
            plugin.getLogger().info("[RexTokenX] Configuration reloaded successfully by " + player.getUsername());
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<green>Configuration reloaded successfully!"));
        } catch (Exception e) {
            // An exception in any step skips the steps after it, so the config can end up reloaded
            // while the shop data or its broadcast was not.
            plugin.getLogger().error("[RexTokenX] Failed to reload configuration", e);
            player.sendMessage(miniMessage.deserialize(
                    plugin.getConfigManager().getMessage("prefix") + "<red>Failed to reload configuration! Check console for errors."));
        }
    }
    
    @Override
    public List<String> suggest(Invocation invocation) {
        // The arguments typed so far; a length of 0 or 1 means the player is still choosing the
        // subcommand.
        String[] args = invocation.arguments();
        List<String> suggestions = new ArrayList<>();
        
        // The whole subcommand list is returned, without filtering by the partial word already
        // typed.
        if (args.length == 0 || args.length == 1) {
            suggestions.add("balance");
            suggestions.add("shop");
            suggestions.add("help");
            suggestions.add("version");
            
            // Admin subcommands are suggested only to sources holding the broad admin node.
            if (invocation.source().hasPermission("rextokenx.admin")) {
                suggestions.add("give");
                suggestions.add("take");
                suggestions.add("set");
                suggestions.add("reload");
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("give") || 
                                        args[0].equalsIgnoreCase("take") || 
                                        args[0].equalsIgnoreCase("set"))) {
            // Suggest player names for admin commands
            plugin.getServer().getAllPlayers().forEach(p -> suggestions.add(p.getUsername()));
        }
        
        // Any other position, such as the amount or arguments after a non-admin subcommand, gets
        // an empty list.
        return suggestions;
    }
    
    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        // Nothing is deferred: suggestions are built on the calling thread and the returned future
        // is already complete.
        return CompletableFuture.completedFuture(suggest(invocation));
    }
}
