package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftScheduler;
import org.bukkit.craftbukkit.ProxyConnection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

/**
 * Stand-in for a Paper server on a run folder: it loads the jars of FOLDER/plugins, runs their
 * tasks on its server thread, and takes console lines (see {@link #handleLine}). It has no world
 * and no network; players are made by the console.
 */
public class Server {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Messenger messenger = new Messenger();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private ProxyConnection proxy;

    public Server(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
    }

    /**
     * Prints every log record to standard output as {@code [LEVEL] message}.
     */
    public static void setUpConsoleLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + record.getLevel() + "] " + record.getMessage();
                if (record.getParameters() != null) {
                    text = java.text.MessageFormat.format(text, record.getParameters());
                }
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace;
                }
                System.out.println(text);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public void start() {
        Bukkit.setServer(this);
        pluginsFolder.mkdirs();
        pluginManager.addPlugin(new PlaceholderAPIPlugin(), new PluginDescriptionFile(
                Map.of("name", "PlaceholderAPI", "main", PlaceholderAPIPlugin.class.getName(), "version", "stand-in")));
        pluginManager.loadPlugins(pluginsFolder);
        pluginManager.enablePlugins();
        scheduler.start();
        LOGGER.info("Done: the server is running");
    }

    /**
     * Disables the plugins on the server thread, then stops it.
     */
    public void stop() throws InterruptedException {
        CountDownLatch disabled = new CountDownLatch(1);
        scheduler.runTask(null, () -> {
            pluginManager.disablePlugins();
            disabled.countDown();
        });
        disabled.await();
        scheduler.stop();
        LOGGER.info("Server stopped");
    }

    public String getName() {
        return "Paper";
    }

    public String getVersion() {
        return "stand-in";
    }

    public boolean getOnlineMode() {
        return false;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CraftScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * The player of that name, or else the one whose name starts with it.
     */
    public Player getPlayer(String name) {
        // When several names start with the given text, this keeps the last one met in the map's
        // order, while Bukkit picks the one whose name is closest in length to the text.
        Player found = null;
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                found = player;
            }
        }
        return found;
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size has to be a multiple of 9 from 9 to 54 (given "
                    + size + ")");
        }
        return new Inventory(owner, size, title);
    }

    public void registerCommand(org.bukkit.plugin.java.JavaPlugin plugin, String name, List<String> aliases,
            String usage) {
        PluginCommand command = new PluginCommand(name, aliases, usage, plugin);
        // Only the bare name and its aliases are registered, and the first plugin to claim a label
        // keeps it; Bukkit also registers a plugin-prefixed label such as plugin:name, which finds
        // no command here.
        commands.putIfAbsent(name.toLowerCase(), command);
        for (String alias : aliases) {
            commands.putIfAbsent(alias.toLowerCase(), command);
        }
    }

    public PluginCommand getPluginCommand(String label) {
        return commands.get(label.toLowerCase());
    }

    /**
     * Runs a command line. What the console runs is printed, whether a plugin owns it or not.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (sender instanceof ConsoleCommandSender) {
            System.out.println("[CONSOLE] /" + line);
        }
        String[] parts = line.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void setProxy(ProxyConnection proxy) {
        this.proxy = proxy;
    }

    /**
     * A plugin message from the player's connection; without a proxy nobody reads it.
     */
    public void sendToProxy(Player player, String channel, byte[] message) {
        if (proxy != null) {
            proxy.send(player, channel, message);
        }
    }

    /**
     * A plugin message that the proxy sent over the player's connection, handled on the server
     * thread.
     */
    public void receiveFromProxy(UUID playerId, String channel, byte[] message) {
        scheduler.runTask(null, () -> {
            Player player = players.get(playerId);
            if (player != null) {
                messenger.dispatchIncomingMessage(player, channel, message);
            }
        });
    }

    /**
     * Queues a console line for the server thread.
     */
    public void submitLine(String line) {
        scheduler.runTask(null, () -> handleLine(line));
    }

    /**
     * One console line: {@code join NAME [op]}, {@code quit NAME}, {@code console /command},
     * {@code NAME /command}, {@code NAME click SLOT}, {@code NAME put SLOT MATERIAL},
     * {@code NAME papi TEXT} or {@code NAME tab /command words}.
     */
    public void handleLine(String line) {
        // A trailing space stays: it starts a new word for tab completion
        String[] parts = line.stripLeading().split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("console")) {
            dispatchCommand(console, rest.trim());
            return;
        }
        if (parts[0].equals("join")) {
            String[] words = rest.trim().split(" ");
            Player player = new Player(this, words[0], words.length > 1 && words[1].equals("op"));
            players.put(player.getUniqueId(), player);
            LOGGER.info(player.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return;
        }
        String name = parts[0].equals("quit") ? rest.trim() : parts[0];
        Player player = getPlayer(name);
        if (player == null) {
            LOGGER.warning("No player named " + name + " is online");
            return;
        }
        if (parts[0].equals("quit")) {
            players.remove(player.getUniqueId());
            player.setOnline(false);
            pluginManager.callEvent(new PlayerQuitEvent(player));
            LOGGER.info(player.getName() + " left the game");
        } else if (rest.startsWith("/")) {
            player.performCommand(rest);
        } else if (rest.startsWith("click ")) {
            if (player.getOpenInventory() == null) {
                player.sendMessage("has no inventory open");
            } else {
                pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(),
                        Integer.parseInt(rest.substring(6).trim())));
            }
        } else if (rest.startsWith("put ")) {
            String[] words = rest.substring(4).trim().split(" ");
            player.getInventory().setItem(Integer.parseInt(words[0]), new ItemStack(Material.valueOf(words[1])));
        } else if (rest.startsWith("papi ")) {
            player.sendMessage("papi: " + PlaceholderAPI.setPlaceholders(player, rest.substring(5)));
        } else if (rest.startsWith("tab /")) {
            String[] words = rest.substring(5).split(" ", -1);
            PluginCommand command = getPluginCommand(words[0]);
            List<String> suggestions = command == null ? List.of()
                    : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            player.sendMessage("tab: " + String.join(", ", suggestions));
        } else {
            LOGGER.warning("Unknown console line: " + line);
        }
    }
}
