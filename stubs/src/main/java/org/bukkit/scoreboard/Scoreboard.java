// Stand-in for the Paper server API, written for this project: Scoreboard.
package org.bukkit.scoreboard;

import java.util.*;

public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        // A null name is accepted here, while Bukkit rejects it.
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }
}
