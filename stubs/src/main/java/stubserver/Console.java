// Stand-in for the Paper server API, written for this project: Console.
package stubserver;

import java.io.*;
import java.net.*;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scoreboard.Team;

public final class Console {
    private static final String HELP = "commands: join|quit|op|respawn|glow NAME, tp NAME X Y Z, [NAME] /cmd args,"
            + " tab NAME|console /cmd args, hit ATTACKER VICTIM [arrow|cloud], kill VICTIM [ATTACKER [arrow|cloud]],"
            + " tick N, papi NAME TEXT, stop";
    private final Server server;

    private Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -jar paper-stand-in.jar <plugin.jar> [working-folder]");
            System.exit(2);
        }
        File root = new File(args.length > 1 ? args[1] : "server");
        root.mkdirs();
        Server server = new Server(root, true);
        server.setOutput(System.out::println);
        server.loadPlugin(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) console.handle(line.stripLeading());
            } catch (RuntimeException e) {
                server.print("error: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) server.print(name + " is not online");
        return p;
    }

    /** The line after its first {@code words} words, trailing spaces kept. */
    private static String rest(String line, int words) {
        for (int i = 0; i < words; i++) line = line.stripLeading().replaceFirst("^\\S+", "");
        return line.stripLeading();
    }

    private void handle(String line) {
        String[] t = line.strip().split("\\s+");
        Player p;
        if (t[0].startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.strip().substring(1));
            return;
        }
        switch (t.length > 1 ? t[0] : "") {
            case "join" -> {
                if ((p = server.join(t[1])) != null) server.print(p.getName() + " joined");
            }
            case "quit" -> {
                if ((p = online(t[1])) == null) break;
                server.quit(p);
                server.print(p.getName() + " left");
            }
            case "op" -> {
                OfflinePlayer o = server.getOfflinePlayer(t[1]);
                if (!o.isOnline() && !o.hasPlayedBefore()) {
                    server.print(t[1] + " is not online");
                    break;
                }
                o.setOp(true);
                server.print(o.getName() + " is now op");
            }
            case "tp" -> {
                if (t.length < 5 || (p = online(t[1])) == null) break;
                p.teleport(new Location(server.getWorld("world"), Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]), 0, 0));
                server.print(p.getName() + " teleported to " + p.getLocation());
            }
            case "tab" -> {
                CommandSender sender = t[1].equalsIgnoreCase("console") ? server.getConsoleSender() : online(t[1]);
                String command = rest(line, 2);
                if (sender != null && command.startsWith("/")) server.print(server.tabComplete(sender, command.substring(1)).toString());
            }
            case "hit" -> {
                Player attacker = online(t[1]);
                Player victim = t.length > 2 ? online(t[2]) : null;
                if (attacker != null && victim != null) server.print(damage(attacker, victim, t) ? "hit landed" : "hit cancelled");
            }
            case "kill" -> {
                Player victim = online(t[1]);
                if (victim == null) break;
                if (t.length == 2) {
                    victim.setLastDamageCause(new EntityDamageEvent(victim));
                } else if ((p = online(t[2])) == null) {
                    break;
                } else if (!damage(p, victim, t)) {
                    server.print("hit cancelled");
                    break;
                }
                server.getPluginManager().callEvent(new PlayerDeathEvent(victim));
                server.print(victim.getName() + " died");
            }
            case "respawn" -> {
                if ((p = online(t[1])) == null) break;
                PlayerRespawnEvent event = new PlayerRespawnEvent(p, new Location(server.getWorld("world"), 0, 64, 0, 0, 0));
                server.getPluginManager().callEvent(event);
                p.teleport(event.getRespawnLocation());
                server.print(p.getName() + " respawned at " + p.getLocation());
            }
            case "tick" -> server.tick(Integer.parseInt(t[1]));
            case "papi" -> server.print(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(t[1]), rest(line, 2)));
            case "glow" -> {
                if ((p = online(t[1])) == null) break;
                server.print(p.getName() + " glowing: " + p.isGlowing());
                for (Player viewer : server.getOnlinePlayers()) {
                    String colour = "none";
                    for (Team team : viewer.getScoreboard().getTeams()) {
                        if (team.hasEntry(p.getName())) colour = team.getColor().name();
                    }
                    server.print("  seen by " + viewer.getName() + ": " + colour);
                }
            }
            default -> {
                if (t.length < 2 || !t[1].startsWith("/")) server.print(HELP);
                else if ((p = online(t[0])) != null) server.dispatchCommand(p, rest(line, 1).strip().substring(1));
            }
        }
    }

    /** The damager is the attacker, or an arrow (t[3] = arrow) or cloud (t[3] = cloud) from the attacker. */
    private boolean damage(Player attacker, Player victim, String[] t) {
        String kind = t.length > 3 ? t[3] : "";
        Entity damager = kind.equals("arrow") ? (Projectile) () -> attacker : kind.equals("cloud") ? (AreaEffectCloud) () -> attacker : attacker;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) victim.setLastDamageCause(event);
        return !event.isCancelled();
    }
}
