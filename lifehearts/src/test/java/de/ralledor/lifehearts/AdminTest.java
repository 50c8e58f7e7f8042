/*
 * Tests the admin commands end to end on a started server. They check the message text, the stored
 * lives, team placeholders, the respawn location and the locale switch. start can take a YAML
 * string that is used as config.yml.
 */
package de.ralledor.lifehearts;

import static org.junit.jupiter.api.Assertions.*;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.junit.jupiter.api.Test;

/** The admin command /lifeheartspro and /revive. */
class AdminTest extends ServerTest {

    @Test
    void reloadClampsOnlineLivesToNewMaximum() throws Exception {
        // A maximum of 5 lets the following set to 5 succeed.
        start("lives:\n  max: 5\n");
        Player alice = op("Alice");
        run(alice, "lifeheartspro lives set Alice 5");
        // The config is rewritten before the reload, so the reload picks up a maximum of 2.
        write("config.yml", "lives:\n  max: 2\n");
        assertEquals("[LifeHearts] LifeHeartsPro has been reloaded.", run(alice, "lifeheartspro reload"));
        // The reload clamps the online player's 5 lives down to the new maximum of 2.
        assertEquals(2, lives(alice));
        server.stop();
        // Stopping the server writes data.yml, so the clamped value is on disk.
        assertEquals(2, yaml("data.yml").getInt("players." + alice.getUniqueId() + ".lives"));
    }

    @Test
    void livesSetAddRemove() throws Exception {
        start();
        Player bob = join("Bob");
        // The console sender is used here, so no op player is needed.
        assertEquals("[LifeHearts] Bob now has 1 lives.", run(console(), "lifeheartspro lives set Bob 1"));
        assertEquals("[LifeHearts] Bob now has 2 lives.", run(console(), "lifeheartspro lives add Bob 1"));
        // 2 minus 2 leaves 0.
        assertEquals("[LifeHearts] Bob now has 0 lives.", run(console(), "lifeheartspro lives remove Bob 2"));
        server.quit(bob);
        // Bob is offline now; set still works, whereas add or remove would report
        // player-not-found.
        assertEquals("[LifeHearts] Bob now has 2 lives.", run(console(), "lifeheartspro lives set Bob 2"));
        assertEquals(2, lives(join("Bob")));
    }

    @Test
    void livesAreClampedAtMinimumAndMaximum() throws Exception {
        start();
        join("Bob");
        // 99 is clamped to the default maximum of 3.
        assertEquals("[LifeHearts] Bob now has 3 lives.", run(console(), "lifeheartspro lives set Bob 99"));
        // 3 minus 10 is clamped to 0.
        assertEquals("[LifeHearts] Bob now has 0 lives.", run(console(), "lifeheartspro lives remove Bob 10"));
    }

    @Test
    void reviveLetsEliminatedPlayerJoinAgain() throws Exception {
        start();
        Player alice = op("Alice"), bob = join("Bob");
        run(alice, "lifeheartspro lives set Bob 1");
        // Losing the last life eliminates Bob, so the next join is refused and join returns null.
        kill(bob, alice);
        assertNull(join("Bob"));
        assertEquals("[LifeHearts] Bob has been revived.", run(alice, "revive Bob"));
        assertNotNull(join("Bob"));
        // The revived player starts again with the default of 3 lives.
        assertEquals(3, lives(bob));
    }

    @Test
    void reviveOfLivingPlayerIsRefused() throws Exception {
        start();
        Player alice = op("Alice");
        // join runs inside the argument, so Bob has joined before the command and is known but
        // alive.
        assertEquals("[LifeHearts] Bob is not eliminated.", run(alice, "lifeheartspro revive " + join("Bob").getName()));
        // Carol has no admin permission, so /revive is refused before Bob is looked up.
        assertTrue(run(join("Carol"), "revive Bob").contains("You do not have permission"));
    }

    @Test
    void teamAddKickDisband() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob");
        team(alice, "Red");
        assertEquals("[LifeHearts] Bob was added to Red.", run(console(), "lifeheartspro team add Bob Red"));
        assertEquals("Red", PlaceholderAPI.setPlaceholders(bob, "%lifehearts_team%"));
        // Adding Alice, who is already in Red, leaves Bob's team unchanged.
        run(console(), "lifeheartspro team add Alice Red");
        assertEquals("Red", PlaceholderAPI.setPlaceholders(bob, "%lifehearts_team%"));
        assertEquals("[LifeHearts] Bob was removed from Red.", run(console(), "lifeheartspro team kick Bob Red"));
        // A player without a team shows "None" in the team placeholder.
        assertEquals("None", PlaceholderAPI.setPlaceholders(bob, "%lifehearts_team%"));
        assertEquals("[LifeHearts] Team Red was disbanded.", run(console(), "lifeheartspro team disband Red"));
        assertEquals("None", PlaceholderAPI.setPlaceholders(alice, "%lifehearts_team%"));
        // A second disband of a team that no longer exists reports failure.
        assertTrue(run(console(), "lifeheartspro team disband Red").contains("That did not work."));
    }

    @Test
    void teamSpawnIsUsedOnRespawn() throws Exception {
        start();
        Player alice = op("Alice"), bob = join("Bob"), carol = join("Carol");
        team(alice, "Red", bob);
        // A yaw of 90 makes the check below prove that the facing direction is stored too.
        alice.teleport(new Location(server.getWorld("world"), 10, 70, -5, 90, 0));
        assertEquals("[LifeHearts] The spawn of Red has been set.", run(alice, "lifeheartspro team setspawn Red"));
        Location worldSpawn = new Location(server.getWorld("world"), 0, 64, 0, 0, 0);
        PlayerRespawnEvent event = new PlayerRespawnEvent(bob, worldSpawn);
        server.getPluginManager().callEvent(event);
        Location at = event.getRespawnLocation();
        assertEquals("world 10.0 70.0 -5.0 90.0", at + " " + at.getYaw());
        event = new PlayerRespawnEvent(carol, worldSpawn);
        server.getPluginManager().callEvent(event);
        // Carol has no team, so the event keeps the exact Location object it was created with.
        assertSame(worldSpawn, event.getRespawnLocation());
    }

    @Test
    void localeSwitchesLanguage() throws Exception {
        start();
        Player alice = op("Alice");
        // There is no lang/xx_xx.yml file, so the switch is refused.
        assertEquals("[LifeHearts] There is no language file lang/xx_xx.yml.", run(alice, "lifeheartspro locale xx_xx"));
        assertEquals("[LifeHearts] Die Sprache ist jetzt de_eu.", run(alice, "lifeheartspro locale de_eu"));
        Player bob = join("Bob");
        assertEquals("[LifeHearts] Du hast noch 3 Leben.", run(bob, "lives"));
        // Waiting 20 ticks lets the restarted action bar send text in the new language.
        server.tick(20);
        assertTrue(bob.getActionBars().get(0).contains("Leben: "));
        // config.yml is saved asynchronously, so the test waits for the new locale to appear in
        // it.
        await(() -> "de_eu".equals(yaml("config.yml").getString("locale")));
    }
}
