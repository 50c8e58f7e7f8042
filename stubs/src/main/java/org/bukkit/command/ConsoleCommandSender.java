// Stand-in for the Paper server API, written for this project: ConsoleCommandSender.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) { this.server = server; }

    public void sendMessage(String message) {
        messages.add(message);
        server.print("[CONSOLE] " + message.replaceAll("§.", ""));
    }

    /**
     * Always true here; in Bukkit the console is op, so it still lacks nodes that default to
     * false.
     */
    public boolean hasPermission(String node) { return true; }
    public List<String> getMessages() { return messages; }
}
