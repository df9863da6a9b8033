package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in: loads each jar of the plugins folder by its plugin.yml, enables the plugins after
 * those they depend on, and passes events to their listeners.
 */
public class PluginManager {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /**
     * Adds a plugin that the server itself provides.
     */
    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), null);
        plugins.put(description.getName(), plugin);
    }

    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (File jar : jars) {
            try {
                loaded.add(loadPlugin(jar));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load '" + jar.getPath() + "'", e);
            }
        }
        // Each pass takes those whose (soft) dependencies are already in; the rest wait
        while (!loaded.isEmpty()) {
            // When no waiting plugin is free, as in a dependency loop, the first one goes in
            // anyway. A missing hard dependency only shows up at enabling. Bukkit drops such
            // plugins while loading.
            JavaPlugin next = loaded.stream().filter(p -> waitsFor(p, loaded).isEmpty()).findFirst()
                    .orElse(loaded.get(0));
            loaded.remove(next);
            plugins.put(next.getName(), next);
        }
    }

    private List<String> waitsFor(JavaPlugin plugin, List<JavaPlugin> pending) {
        List<String> wanted = new ArrayList<>(plugin.getDescription().getDepend());
        wanted.addAll(plugin.getDescription().getSoftDepend());
        wanted.removeIf(name -> pending.stream().noneMatch(p -> p.getName().equals(name)));
        return wanted;
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin loadPlugin(File jar) throws Exception {
        Map<String, Object> yaml;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), jar);
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            Map<String, Object> values = command.getValue() != null ? command.getValue() : Map.of();
            Object aliases = values.get("aliases");
            server.registerCommand(plugin, command.getKey(),
                    aliases instanceof List ? (List<String>) aliases
                            : aliases != null ? List.of(aliases.toString()) : List.of(),
                    (String) values.get("usage"));
        }
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : getPlugins()) {
            List<String> missing = new ArrayList<>(plugin.getDescription().getDepend());
            missing.removeIf(plugins::containsKey);
            if (!missing.isEmpty()) {
                LOGGER.severe("Could not load " + plugin.getName() + ": missing dependencies " + missing);
                continue;
            }
            LOGGER.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v"
                    + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugins() {
        List<JavaPlugin> all = getPlugins();
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    private void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        LOGGER.info("[" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        // Drops the plugin's listeners and channels but cancels none of its scheduled tasks, which
        // Bukkit also does on disabling.
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /**
     * A permission that some plugin.yml gives everyone ({@code default: true}).
     */
    public boolean isGrantedByDefault(String permission) {
        for (JavaPlugin plugin : plugins.values()) {
            Map<String, Object> values = plugin.getDescription().getPermissions().get(permission);
            if (values != null && "true".equals(String.valueOf(values.get("default")))) {
                return true;
            }
        }
        return false;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only the listener class's own declared methods are scanned; Bukkit also finds public
        // handlers that the class inherits.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation, plugin));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // The handler's ignoreCancelled setting is never consulted, so cancelled events still
            // reach such handlers; Bukkit skips them.
            if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Handler(Listener listener, Method method, EventHandler annotation, Plugin plugin) {
    }
}
