// Stand-in for the Paper server API, written for this project: ConfigurationSection.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    /**
     * The deep flag is ignored and defaults are never listed; Bukkit lists nested paths when deep
     * is true.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    private Object raw(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.raw(path.substring(dot + 1)) : null;
    }

    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        Object value = raw(path);
        // Defaults are consulted even when def is passed; Bukkit returns def in that case, so
        // getInt(path, 5) can differ.
        if (value == null && defaults != null) value = defaults.raw(path);
        return value == null ? def : value;
    }

    public boolean contains(String path) { return get(path) != null; }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, wrap(value));
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new ConfigurationSection();
            map.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    /**
     * Map values become sections; Bukkit's set stores a map as given, so getConfigurationSection
     * would return null for it.
     */
    private static Object wrap(Object value) {
        if (value instanceof ConfigurationSection s) value = s.toMap();
        if (!(value instanceof Map<?, ?> m)) return value;
        ConfigurationSection section = new ConfigurationSection();
        m.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    /** Stand-in: the values as nested maps, for saving. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return raw(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) { return getString(path, null); }
    public int getInt(String path) { return getInt(path, 0); }
    public double getDouble(String path) { return getDouble(path, 0.0); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) out.add(o.toString());
            }
        }
        return out;
    }
}
