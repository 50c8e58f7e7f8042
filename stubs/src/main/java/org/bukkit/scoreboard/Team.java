// Stand-in for the Paper server API, written for this project: Team.
package org.bukkit.scoreboard;

import java.util.*;
import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color = ChatColor.RESET;
    private String prefix = "";
    private boolean registered = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    private Team check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        return this;
    }

    /**
     * There is no registration check here, while Bukkit's getName throws IllegalStateException on
     * an unregistered team.
     */
    public String getName() { return name; }
    public ChatColor getColor() { return check().color; }
    public void setColor(ChatColor color) { check().color = color; }
    public void setPrefix(String prefix) { check().prefix = prefix; }
    public boolean removeEntry(String entry) { return check().entries.remove(entry); }
    public boolean hasEntry(String entry) { return check().entries.contains(entry); }
    public Set<String> getEntries() { return new LinkedHashSet<>(check().entries); }

    public void addEntry(String entry) {
        check();
        for (Team other : board.teams.values()) other.entries.remove(entry);
        entries.add(entry);
    }

    public void unregister() {
        check();
        board.teams.remove(name);
        registered = false;
    }
}
