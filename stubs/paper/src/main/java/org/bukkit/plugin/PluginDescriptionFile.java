package org.bukkit.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: a plugin's plugin.yml.
 */
public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        // A missing key yields the text "null" here; Bukkit refuses a plugin.yml that lacks name,
        // main or version.
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    public Map<String, Map<String, Object>> getCommands() {
        return map("commands");
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return map("permissions");
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object value = yaml.get(key);
        return value instanceof List ? (List<String>) value : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> map(String key) {
        Object value = yaml.get(key);
        return value instanceof Map ? (Map<String, Map<String, Object>>) value : Collections.emptyMap();
    }
}
