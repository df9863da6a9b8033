/*
 * Unlike BungeeCord, which accepts client connections and reaches backend servers over the
 * network, this stub reads player actions as console lines, runs its only backend, lobby, in the
 * same process, and answers calls on players, connections and the console through reflection
 * proxies that print messages and throw UnsupportedOperationException for anything else.
 */
package net.md_5.bungee.standin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy around its real API: the API's own plugin manager loads the
 * jars of FOLDER/plugins, and one Paper stand-in backend ("lobby", on FOLDER/backend) runs in the
 * same process. Players, their connections and the console are plain objects that print what
 * they are sent; plugin messages cross between proxy and backend as on a real network.
 */
public class StandInProxy extends ProxyServer {

    private static final Logger LOGGER = Logger.getLogger("BungeeCord");

    private final File pluginsFolder;
    private final org.bukkit.Server backend;
    private final PluginManager pluginManager;
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final ServerInfo lobby = connection(ServerInfo.class, "lobby", (method, args) ->
            method.getName().equals("getName") ? "lobby" : unsupported(method));
    private final CommandSender console = connection(CommandSender.class, "CONSOLE", (method, args) ->
            switch (method.getName()) {
                case "getName" -> "CONSOLE";
                case "hasPermission" -> true;
                case "sendMessage" -> print("CONSOLE", args[0]);
                default -> unsupported(method);
            });

    public StandInProxy(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        this.backend = new org.bukkit.Server(new File(folder, "backend"));
        setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    public void start() {
        backend.setProxy((player, channel, message) -> {
            ProxiedPlayer proxied = players.get(player.getUniqueId());
            if (proxied != null && channels.contains(channel)) {
                if (!pluginManager.callEvent(new PluginMessageEvent(proxied.getServer(), proxied, channel, message))
                        .isCancelled()) {
                    // what the server sent passes on to the player's client
                    System.out.println("[" + proxied.getName() + "] plugin message on " + channel);
                }
            }
        });
        backend.start();
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        LOGGER.info("Done: the proxy is running");
    }

    @Override
    public void stop() {
        // Only onDisable is called for each plugin; unlike BungeeCord, no listener, command or
        // task is removed afterwards.
        for (Plugin plugin : pluginManager.getPlugins()) {
            LOGGER.info("Disabling plugin " + plugin.getDescription().getName());
            plugin.onDisable();
        }
        try {
            backend.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One console line, as the Paper stand-in takes them. Commands go to the proxy's commands
     * first and to the backend otherwise; clicks and placeholders go to the backend.
     */
    public void handleLine(String line) {
        String[] parts = line.stripLeading().split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "join" -> join(rest.trim().split(" ")[0], rest.trim().endsWith(" op"), line);
            case "quit" -> {
                ProxiedPlayer player = getPlayer(rest.trim());
                if (player != null) {
                    pluginManager.callEvent(new PlayerDisconnectEvent(player));
                    players.remove(player.getUniqueId());
                }
                backend.submitLine(line);
            }
            case "console" -> {
                if (!pluginManager.dispatchCommand(console, rest.trim().substring(1))) {
                    backend.submitLine(line);
                }
            }
            default -> {
                ProxiedPlayer player = getPlayer(parts[0]);
                if (player != null && rest.startsWith("/")) {
                    if (!pluginManager.dispatchCommand(player, rest.trim().substring(1))) {
                        backend.submitLine(line);
                    }
                } else if (player != null && rest.startsWith("tab /")) {
                    List<String> suggestions = new ArrayList<>();
                    if (pluginManager.dispatchCommand(player, rest.substring(5), suggestions)) {
                        print(player.getName(), "tab: " + String.join(", ", suggestions));
                    } else {
                        backend.submitLine(line);
                    }
                } else {
                    backend.submitLine(line);
                }
            }
        }
    }

    /**
     * Logs the player in, fires the events BungeeCord fires, then connects them to the backend.
     */
    private void join(String name, boolean op, String line) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        PendingConnection pending = connection(PendingConnection.class, name, (method, args) ->
                switch (method.getName()) {
                    case "getName" -> name;
                    case "getUniqueId" -> uuid;
                    case "getVersion" -> 767;
                    default -> unsupported(method);
                });
        Server server = connection(Server.class, "lobby", (method, args) ->
                switch (method.getName()) {
                    case "getInfo" -> lobby;
                    case "isConnected" -> true;
                    case "sendData" -> {
                        backend.receiveFromProxy(uuid, (String) args[0], (byte[]) args[1]);
                        yield null;
                    }
                    default -> unsupported(method);
                });
        ProxiedPlayer player = connection(ProxiedPlayer.class, name, (method, args) ->
                switch (method.getName()) {
                    case "getName", "getDisplayName" -> name;
                    case "getUniqueId" -> uuid;
                    case "getPendingConnection" -> pending;
                    case "getServer" -> server;
                    case "isConnected" -> players.containsKey(uuid);
                    case "getLocale" -> Locale.US;
                    // Permissions come only from the op flag of the join line, granting all or
                    // none, where BungeeCord uses its configured groups.
                    case "hasPermission" -> op;
                    case "sendMessage" -> print(name, args[args.length - 1]);
                    default -> unsupported(method);
                });
        players.put(uuid, player);
        LOGGER.info(name + " connected to the proxy");
        // The callback is empty and the player reaches lobby whatever target listeners set, where
        // BungeeCord connects the player to the event's target.
        pluginManager.callEvent(new PostLoginEvent(player, lobby, (result, error) -> { }));
        backend.submitLine(line);
        pluginManager.callEvent(new ServerConnectedEvent(player, server));
    }

    private static Object print(String name, Object message) {
        String text = message instanceof BaseComponent[] components ? BaseComponent.toPlainText(components)
                : message instanceof BaseComponent component ? component.toPlainText() : String.valueOf(message);
        System.out.println("[" + name + "] " + text);
        return null;
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.getName() + " is not in the BungeeCord stand-in");
    }

    /**
     * A plain object of an API interface whose calls the handler answers.
     */
    @SuppressWarnings("unchecked")
    private static <T> T connection(Class<T> type, String name, Handler handler) {
        InvocationHandler invocation = (proxy, method, args) -> switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> type.getSimpleName() + "(" + name + ")";
            default -> handler.answer(method, args == null ? new Object[0] : args);
        };
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, invocation);
    }

    private interface Handler {
        Object answer(Method method, Object[] args);
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has text here; any other key comes back as itself with its arguments
        // ignored, where BungeeCord formats it from its message bundle.
        return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        // Only the in-process lobby exists here, whatever servers a BungeeCord config would list.
        return Map.of("lobby", lobby);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return getServers().get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return channels;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        // Answers just three getters, offline mode among them; any other config call throws,
        // unlike BungeeCord's full configuration.
        return connection(ProxyConfig.class, "config", (method, args) -> switch (method.getName()) {
            case "getDisabledCommands" -> List.of();
            case "isOnlineMode", "isLogCommands" -> false;
            default -> unsupported(method);
        });
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return players.values().stream()
                .filter(p -> p.getName().toLowerCase().startsWith(partialName.toLowerCase())).toList();
    }

    // What no part of the plugins calls

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        // The reason is dropped, so no player is disconnected with it as BungeeCord does.
        stop();
    }

    /**
     * Fixed values here, whatever version the connecting client uses.
     */
    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        // Unlike BungeeCord there is no proxy scheduler, so a plugin that schedules proxy tasks
        // fails here.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        // Broadcasting throws here instead of sending the message to every player.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
