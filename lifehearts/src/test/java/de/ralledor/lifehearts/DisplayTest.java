/*
 * Exercises what players see from the plug-in: the action bar text and its timing, the heart mode
 * of that bar, team glowing shown through scoreboard team colours, enemy glowing, the colour
 * arguments the glow command accepts, and the lifehearts placeholders. Each test starts a fresh
 * server through ServerTest.start, with an optional config.yml override. It then drives the
 * plug-in with joins, commands and server ticks, and reads back action bars, glowing flags and
 * each viewer's scoreboard.
 */
package de.ralledor.lifehearts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Action bar, glowing and placeholders. */
class DisplayTest extends ServerTest {

    @Test
    void actionBarShowsLivesAndTeam() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob");
        team(alice, "Red");
        // Nothing has been sent after 19 ticks, and exactly one bar appears on the 20th tick.
        server.tick(19);
        assertTrue(alice.getActionBars().isEmpty());
        server.tick(1);
        // Replacing "§." removes each colour code, which is the section sign plus one character,
        // so only the text is compared; List.of also asserts that exactly one bar was sent.
        assertEquals(List.of("❤ Lives: 3 ❤ | Team: Red"), alice.getActionBars().stream().map(b -> b.replaceAll("§.", "")).toList());
        // A player without a team is shown as None.
        assertEquals("❤ Lives: 3 ❤ | Team: None", bob.getActionBars().get(0).replaceAll("§.", ""));
    }

    @Test
    void heartModeShowsRedAndGrayHearts() throws Exception {
        start("actionbar:\n  mode: heart\n");
        Player alice = join("Alice");
        team(alice, "Red");
        // Lives go from 3 to 2, so the bar below shows two hearts in §c and one in §7, three in
        // all.
        run(console(), "lifeheartspro lives remove Alice 1");
        server.tick(20);
        // The bar is not stripped here, so the exact colour codes are asserted.
        assertEquals(List.of("§c❤❤§7❤ §8| §bTeam: §fRed"), alice.getActionBars());
    }

    @Test
    void glowColoursTeamMembers() throws Exception {
        start();
        Player alice = op("Alice"), bob = join("Bob"), carol = join("Carol");
        team(alice, "Red", bob);
        assertEquals("[LifeHearts] Team Red now glows gold.", run(alice, "lifeheartspro team glow Red gold"));
        assertTrue(bob.isGlowing());
        assertFalse(carol.isGlowing());
        // From Carol's scoreboard, where she is not in the team, Bob sits in a scoreboard team
        // coloured gold.
        assertEquals(ChatColor.GOLD, colour(carol, bob));
        // Kicking Bob must take away both his glowing and his scoreboard entry.
        run(alice, "team kick Bob");
        assertFalse(bob.isGlowing());
        assertNull(colour(carol, bob));
    }

    @Test
    void enemyGlowingShowsOtherTeamsInEnemyColour() throws Exception {
        start("teams:\n  enemy-glowing:\n    enabled: true\n    color: dark_purple\n");
        Player alice = op("Alice"), bob = join("Bob"), carol = join("Carol");
        team(alice, "Red", carol);
        team(bob, "Blue");
        run(alice, "lifeheartspro team glow Red gold");
        server.tick(40);
        // Enemies are dark purple in each direction, while Alice still sees her teammate Carol in
        // Red's colour, gold.
        assertEquals(ChatColor.DARK_PURPLE, colour(alice, bob));
        assertEquals(ChatColor.DARK_PURPLE, colour(bob, alice));
        assertEquals(ChatColor.GOLD, colour(alice, carol));
        // Blue has no glow colour, so Bob finds himself in no coloured team, yet he still glows
        // because enemy glowing is on.
        assertNull(colour(bob, bob));
        assertTrue(bob.isGlowing());
    }

    @Test
    void glowColourInputs() throws Exception {
        start();
        Player alice = op("Alice"), bob = join("Bob");
        team(alice, "Red", bob);
        for (String input : new String[] {"&c", "§c", "c"}) {
            // The colour is reset to gold first, so each input must visibly change it to red.
            run(alice, "lifeheartspro team glow Red gold");
            assertEquals("[LifeHearts] Team Red now glows red.", run(alice, "lifeheartspro team glow Red " + input), input);
            assertEquals(ChatColor.RED, colour(bob, bob), input);
        }
        // Case and the hyphen are normalised: Dark-Red becomes dark_red.
        assertEquals("[LifeHearts] Team Red now glows dark_red.", run(alice, "lifeheartspro team glow Red Dark-Red"));
        assertEquals(ChatColor.DARK_RED, colour(bob, bob));
        assertEquals("[LifeHearts] Team Red no longer glows.", run(alice, "lifeheartspro team glow Red off"));
        assertFalse(bob.isGlowing());
        assertNull(colour(bob, bob));
        // An unknown colour name reports no success, and glowing stays off after the earlier off.
        assertFalse(run(alice, "lifeheartspro team glow Red purplish").contains("now glows"));
        assertFalse(bob.isGlowing());
    }

    @Test
    void placeholders() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        team(alice, "Red", bob);
        run(console(), "lifeheartspro lives set Bob 2");
        String text = "%lifehearts_lives% %lifehearts_team% %lifehearts_team_size% %lifehearts_locale%";
        // Bob: 2 lives, team Red with 2 members, locale en_us. Carol below has no team, so size 0
        // and the default 3 lives.
        assertEquals("2 Red 2 en_us", PlaceholderAPI.setPlaceholders(bob, text));
        assertEquals("3 None 0 en_us", PlaceholderAPI.setPlaceholders(carol, text));
    }
}
