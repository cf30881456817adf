// Stand-in for the Bukkit API: a section of a YAML configuration; keys missing here are read from
// the defaults. Only top-level keys of a section are addressed, as the plug-ins use them.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = map.get(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) list.add(String.valueOf(value));
        }
        return list;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        ConfigurationSection fallback = defaults == null ? null : defaults.getConfigurationSection(path);
        Object value = map.get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value, fallback) : fallback;
    }

    /**
     * The deep argument is ignored and only this section's own keys come back, never nested ones
     * as Bukkit gives for true.
     */
    public Set<String> getKeys(boolean deep) {
        return map.keySet();
    }
}
