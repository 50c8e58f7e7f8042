// Stand-in for the Paper server API, written for this project: PluginDescriptionFile.
package org.bukkit.plugin;

import java.util.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, String> commands = new LinkedHashMap<>();
    private final Map<String, String> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String yaml) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        // Missing keys become the text null; Bukkit rejects a plugin.yml that lacks name, version
        // or main.
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                // Only usage is read; command aliases and permissions are dropped.
                Object usage = e.getValue() instanceof Map<?, ?> c ? c.get("usage") : null;
                commands.put(String.valueOf(e.getKey()), usage == null ? "/<command>" : usage.toString());
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> p ? p.get("default") : null;
                permissions.put(String.valueOf(e.getKey()), def == null ? "op" : def.toString().toLowerCase(Locale.ROOT));
            }
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, String> getCommands() { return commands; }
    public Map<String, String> getPermissionDefaults() { return permissions; }
}
