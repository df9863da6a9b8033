package com.velocitypowered.proxy;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Velocity proxy: it builds each plugin of FOLDER/plugins with Guice from its
 * velocity-plugin.json, fires events to {@link Subscribe} methods, keeps commands by their
 * aliases, and runs one Paper stand-in backend ("lobby", on FOLDER/backend) in the same process,
 * with plugin messages crossing between them as on a real network.
 */
public class StandInProxy implements ProxyServer, EventManager, CommandManager, ChannelRegistrar {

    private static final Logger LOGGER = LoggerFactory.getLogger("Velocity");

    private final File pluginsFolder;
    private final org.bukkit.Server backend;
    private final List<Object> plugins = new ArrayList<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final CommandSource console = new Source("CONSOLE");

    public StandInProxy(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        this.backend = new org.bukkit.Server(new File(folder, "backend"));
    }

    public void start() throws Exception {
        backend.setProxy((player, channel, message) -> {
            Player proxied = players.get(player.getUniqueId());
            // A channel not in namespace:name form, such as BungeeCord, throws here; Velocity
            // handles those names with LegacyChannelIdentifier.
            MinecraftChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
            // Messages on channels that no plugin registered are dropped here; Velocity passes
            // them on to the client without firing an event.
            if (proxied != null && channels.contains(identifier)) {
                PluginMessageEvent event = fire(new PluginMessageEvent(proxied.getCurrentServer().orElseThrow(),
                        proxied, identifier, message)).join();
                if (event.getResult().isAllowed()) {
                    // what the server sent passes on to the player's client
                    System.out.println("[" + proxied.getUsername() + "] plugin message on " + channel);
                }
            }
        });
        backend.start();
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in whatever order the file system lists them, with no sorting by dependencies
        // as Velocity does.
        for (File jar : jars == null ? new File[0] : jars) {
            loadPlugin(jar);
        }
        fire(new ProxyInitializeEvent());
        LOGGER.info("Done: the proxy is running");
    }

    private void loadPlugin(File jar) throws Exception {
        JsonObject description;
        try (JarFile file = new JarFile(jar);
             Reader reader = new InputStreamReader(file.getInputStream(file.getEntry("velocity-plugin.json")))) {
            description = new Gson().fromJson(reader, JsonObject.class);
        }
        String id = description.get("id").getAsString();
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Class<?> main = loader.loadClass(description.get("main").getAsString());
        // Only ProxyServer, the Logger and the DataDirectory Path are bound; Velocity also injects
        // its managers and the PluginContainer, so a plugin asking for those fails to build here.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Key.get(Path.class, DataDirectory.class)).toInstance(new File(pluginsFolder, id).toPath());
        }).getInstance(main);
        LOGGER.info("Loaded plugin " + id + " " + description.get("version").getAsString());
        plugins.add(plugin);
        register(plugin, plugin);
    }

    public void stop() throws InterruptedException {
        fire(new ProxyShutdownEvent());
        backend.stop();
    }

    /**
     * One console line, as the Paper stand-in takes them. Commands go to the proxy's commands
     * first and to the backend otherwise; clicks and placeholders go to the backend.
     */
    public void handleLine(String line) {
        String[] parts = line.stripLeading().split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("join")) {
            String[] words = rest.trim().split(" ");
            StandInPlayer player = new StandInPlayer(words[0], words.length > 1 && words[1].equals("op"));
            players.put(player.getUniqueId(), player);
            LOGGER.info(player.getUsername() + " connected to the proxy");
            backend.submitLine(line);
            return;
        }
        if (parts[0].equals("quit")) {
            getPlayer(rest.trim()).ifPresent(player -> players.remove(player.getUniqueId()));
            backend.submitLine(line);
            return;
        }
        CommandSource source = parts[0].equals("console") ? console : getPlayer(parts[0]).orElse(null);
        boolean tab = rest.startsWith("tab /");
        if (source == null || !(rest.startsWith("/") || tab)) {
            backend.submitLine(line);
            return;
        }
        String[] words = (tab ? rest.substring(5) : rest.trim().substring(1)).split(" ", tab ? -1 : 0);
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            backend.submitLine(line);
            return;
        }
        SimpleCommand.Invocation invocation = new Invocation(source, words[0].toLowerCase(),
                Arrays.copyOfRange(words, 1, words.length));
        if (tab) {
            source.sendMessage(Component.text("tab: " + String.join(", ", command.suggestAsync(invocation).join())));
        } else {
            command.execute(invocation);
        }
    }

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is ignored; Velocity rejects an object that is not a loaded plugin.
        listeners.add(listener);
    }

    /**
     * Calls every {@link Subscribe} method that takes this event, on the calling thread.
     */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Velocity runs subscribers on its own threads and completes the future later, while here
        // it is already complete on return.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        LOGGER.error("Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(event);
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias.toLowerCase()));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                Arrays.stream(more).map(String::toLowerCase).forEach(aliases::add);
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            // A command that is not a SimpleCommand fails with ClassCastException; Velocity also
            // accepts raw and Brigadier commands.
            commands.put(alias, (SimpleCommand) command);
        }
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(List.of(identifiers));
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    private record Invocation(CommandSource source, String alias, String[] arguments)
            implements SimpleCommand.Invocation {
    }

    /**
     * A command source that prints what it is sent, behind its name.
     */
    private static class Source implements CommandSource {

        final String name;
        final boolean op;

        Source(String name) {
            this(name, true);
        }

        Source(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission follows the op flag; a Velocity player with no permission plugin is
            // denied them all.
            return op;
        }

        @Override
        public void sendMessage(@NotNull Component message) {
            System.out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    /**
     * A player, connected to the backend from the moment they join.
     */
    private final class StandInPlayer extends Source implements Player {

        private final UUID uuid;
        private final ServerConnection connection;

        StandInPlayer(String name, boolean op) {
            super(name, op);
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
            this.connection = new StandInConnection(this);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.of(connection);
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // Sends nothing and reports false; Velocity passes the message to the player's client.
            return false;
        }
    }

    /**
     * A player's connection to the backend: what is sent on it reaches the backend's messenger.
     */
    private final class StandInConnection implements ServerConnection {

        private final Player player;

        StandInConnection(Player player) {
            this.player = player;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            backend.receiveFromProxy(player.getUniqueId(), identifier.getId(), data);
            return true;
        }
    }
}
