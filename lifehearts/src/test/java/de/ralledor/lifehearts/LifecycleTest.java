/*
 * Covers the plug-in's lifecycle: the files and commands it sets up at start, the saving and
 * cleanup at stop, how config and language files are merged and corrected, the update check
 * against a local HTTP server, and data kept across a stop and a start. Restarts reuse the same
 * temporary folder, so a second start() reads what the first server wrote. Results are read back
 * from the YAML files, from log lines and from player messages.
 */
package de.ralledor.lifehearts;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Start, stop, the files written, the update check and restarts over the same folder. */
class LifecycleTest extends ServerTest {

    @Test
    void startCreatesFilesAndRegistersCommandsAndExpansion() throws Exception {
        start();
        // The four language files are created next to config.yml and sounds.yml.
        for (String f : List.of("config.yml", "sounds.yml", "lang/en_us.yml", "lang/de_eu.yml", "lang/es_es.yml", "lang/fr_fr.yml")) {
            assertTrue(file(f).isFile(), f);
        }
        Player alice = join("Alice");
        for (String command : List.of("team", "heart", "lives", "lifeheartspro", "revive")) {
            // Each command, even without arguments, answers with the prefix.
            assertTrue(run(alice, command).startsWith("[LifeHearts] "), command);
        }
        assertEquals("3", PlaceholderAPI.setPlaceholders(alice, "%lifehearts_lives%"));
    }

    @Test
    void stopWritesPendingDataAndClearsGlowing() throws Exception {
        start();
        Player alice = op("Alice");
        team(alice, "Red");
        run(alice, "lifeheartspro team glow Red gold");
        assertTrue(alice.isGlowing());
        // data.yml does not exist until the server stops.
        assertFalse(file("data.yml").exists());
        server.stop();
        // The team is stored under the lower-cased key red but keeps its displayed name; the glow
        // colour is stored as the enum name.
        assertEquals("Red", yaml("data.yml").getString("teams.red.name"));
        assertEquals("GOLD", yaml("data.yml").getString("teams.red.glowing"));
        assertFalse(alice.isGlowing());
        // Stopping also removes every team from the main scoreboard.
        assertTrue(Bukkit.getScoreboardManager().getMainScoreboard().getTeams().isEmpty());
    }

    @Test
    void missingKeysAreAddedAndEditedValuesKept() throws Exception {
        // The language file exists before start with just two keys; start must add the missing
        // ones, such as join-status, and keep the edited text.
        write("lang/en_us.yml", "prefix: '[X] '\nteam-created: 'Made %team%'\n");
        start("lives:\n  max: 7\n");
        assertEquals(7, yaml("config.yml").getInt("lives.max"));
        // Keys not in the override, such as teams.max-members, are filled with their default of 5.
        assertEquals(5, yaml("config.yml").getInt("teams.max-members"));
        assertEquals("Made %team%", yaml("lang/en_us.yml").getString("team-created"));
        assertNotNull(yaml("lang/en_us.yml").getString("join-status"));
        assertEquals("[X] Made Red", run(join("Alice"), "team create Red"));
    }

    @Test
    void outOfRangeValuesAreCorrectedInMemoryAndOnDisk() throws Exception {
        // With min 5 above max 2, max is raised to 5, default is raised to 5, and max-members 0
        // becomes 1.
        start("lives:\n  min: 5\n  max: 2\nteams:\n  max-members: 0\n");
        assertTrue(logged("Corrected lives.max from 2 to 5"));
        // The file is polled rather than read once, giving the corrected values up to 5 s (100
        // tries of 50 ms) to reach disk.
        await(() -> yaml("config.yml").getInt("lives.max") == 5 && yaml("config.yml").getInt("lives.default") == 5
                && yaml("config.yml").getInt("teams.max-members") == 1);
        Player alice = join("Alice");
        assertTrue(last(alice).contains("Lives: 5"));
        run(alice, "team create Red");
        // With max-members 1 the owner alone fills the team, so any invite fails.
        assertTrue(run(alice, "team invite " + join("Bob").getName()).contains("could not be sent"));
    }

    private void checkUpdate(String served, String expected) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" answers every path, including /version, with the same body.
        http.createContext("/", exchange -> {
            byte[] body = served.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The HTTP server must be running before the plug-in starts and checks.
        http.start();
        try {
            start("update-checker:\n  enabled: true\n  url: http://127.0.0.1:" + http.getAddress().getPort() + "/version\n");
            await(() -> logged(expected));
        } finally {
            // Stopped in finally, so the port is released even when await fails.
            http.stop(0);
        }
    }

    @Test
    void updateCheckReportsNewerVersion() throws Exception {
        // The running version is 1.0.0, and 1.0.10 is reported as newer.
        checkUpdate("1.0.10\n", "A newer version is available: 1.0.10 (running 1.0.0)");
    }

    @Test
    void updateCheckReportsRunningVersionAsNewest() throws Exception {
        // A served 0.9.12 is older than 1.0.0, so the running version counts as newest.
        checkUpdate("0.9.12\n", "You are running the newest version (1.0.0)");
    }

    @Test
    void livesAndTeamsSurviveRestart() throws Exception {
        start();
        Player alice = join("Alice");
        team(alice, "Red", join("Bob"));
        run(console(), "lifeheartspro lives set Alice 1");
        // After a stop and a new start over the same folder, lives and team membership are read
        // back from disk.
        server.stop();
        start();
        assertTrue(last(join("Alice")).contains("Lives: 1 | Team: Red"));
        assertTrue(last(join("Bob")).contains("Lives: 3 | Team: Red"));
        // Alice is still Red's owner after the restart, because only the owner may disband.
        assertTrue(run(server.getPlayerExact("Alice"), "team disband").contains("has been disbanded"));
    }
}
