// Stand-in for the Paper server API, written for this project: Plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
