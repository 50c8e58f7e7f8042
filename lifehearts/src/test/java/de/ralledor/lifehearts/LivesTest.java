/*
 * Checks how lives are counted and spent: the welcome message, deaths that cost a life only when
 * another player caused them (directly, by a projectile or by an area effect cloud), elimination
 * with or without a ban, friendly-fire cancelling, the /heart transfer with its limits, and
 * /lives. Damage and deaths go through ServerTest.hit and kill. Those fire the damage event and
 * record an uncancelled hit as the victim's last damage cause before the death event. The lives
 * count is read by parsing the digits from the /lives reply.
 */
package de.ralledor.lifehearts;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.junit.jupiter.api.Test;

/** Joining, deaths, elimination, friendly fire, /heart and /lives. */
class LivesTest extends ServerTest {

    @Test
    void joinShowsLivesAndTeamAndNewNamesGetDefault() throws Exception {
        // New names start with the configured default of 2 lives.
        start("lives:\n  default: 2\n");
        Player alice = join("Alice");
        assertEquals("[LifeHearts] Welcome! Lives: 2 | Team: None", last(alice));
        run(alice, "team create Red");
        server.quit(alice);
        join("Alice");
        // The team survives a quit and rejoin; the welcome is read from the first alice reference.
        assertEquals("[LifeHearts] Welcome! Lives: 2 | Team: Red", last(alice));
    }

    @Test
    void deathByPlayerDirectlyByArrowOrByCloudCostsALife() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob"), carol = join("Carol"), dave = join("Dave");
        kill(bob, alice);
        // The lambda casts build a projectile and a cloud whose single method yields Alice, so
        // each death is credited to her.
        kill(carol, (Projectile) () -> alice);
        kill(dave, (AreaEffectCloud) () -> alice);
        for (Player p : new Player[] {bob, carol, dave}) {
            // Each victim goes from 3 lives to 2.
            assertEquals("[LifeHearts] You have 2 lives left.", last(p), p.getName());
        }
    }

    @Test
    void deathNotCausedByAnotherPlayerKeepsLives() throws Exception {
        start();
        Player bob = join("Bob");
        // A null damager is a fall death; the message still appears, but the count stays at 3.
        kill(bob, null);
        assertEquals("[LifeHearts] You have 3 lives left.", last(bob));
        // Neither a non-player entity nor Bob's own projectile costs a life.
        kill(bob, new Entity() { });
        kill(bob, (Projectile) () -> bob);
        assertEquals(3, lives(bob));
    }

    @Test
    void lastLifeLostBansAndKicks() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob");
        // Bob is left on his last life, so the next kill takes him to 0.
        run(console(), "lifeheartspro lives set Bob 1");
        kill(bob, alice);
        assertTrue(bob.getKickMessage().contains("You have lost all your lives and are eliminated."));
        assertFalse(bob.isOnline());
        // Bob is banned, so joining again gives null.
        assertNull(join("Bob"));
    }

    @Test
    void lastLifeLostWithoutBanOnlyTells() throws Exception {
        start("lives:\n  ban-on-zero-lives: false\n");
        Player alice = join("Alice"), bob = join("Bob");
        run(console(), "lifeheartspro lives set Bob 1");
        kill(bob, alice);
        assertEquals("[LifeHearts] You have lost all your lives.", last(bob));
        // The wither death sound marks the elimination, but Bob stays online.
        assertTrue(bob.getSounds().contains("entity.wither.death"));
        assertTrue(bob.isOnline());
        assertNull(bob.getKickMessage());
    }

    @Test
    void friendlyFireIsCancelledInsideTeamOnly() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        team(alice, "Red", bob);
        // hit returns false because the plug-in cancelled the damage between teammates.
        assertFalse(hit(alice, bob));
        assertEquals("[LifeHearts] You cannot hurt members of your own team.", last(alice));
        // A projectile shot by a teammate is cancelled too.
        assertFalse(hit((Projectile) () -> alice, bob));
        // Carol is outside the team, so her hit goes through.
        assertTrue(hit(carol, bob));
    }

    @Test
    void heartTransferMovesLives() throws Exception {
        // A max of 5 lets Bob go from 3 to 5.
        start("lives:\n  max: 5\n");
        Player alice = join("Alice"), bob = join("Bob");
        assertEquals("[LifeHearts] You gave 2 lives to Bob.", run(alice, "heart Bob 2"));
        assertEquals("[LifeHearts] You received 2 lives from Alice.", last(bob));
        assertEquals(1, lives(alice));
        assertEquals(5, lives(bob));
    }

    @Test
    void heartTransferBelowMinimumIsRefused() throws Exception {
        start("lives:\n  max: 10\n");
        Player alice = join("Alice"), bob = join("Bob");
        // Giving all three would leave Alice with 0, which is refused even though Bob could reach
        // 6 under the max of 10.
        assertEquals("[LifeHearts] The transfer is not possible.", run(alice, "heart Bob 3"));
        assertEquals(3, lives(alice));
        assertEquals(3, lives(bob));
    }

    @Test
    void heartTransferToSelfOrOfNoLivesIsRefused() throws Exception {
        start("lives:\n  max: 5\n");
        Player alice = join("Alice"), bob = join("Bob");
        // Transfers to oneself, and amounts of zero or less, are refused.
        for (String line : new String[] {"heart Alice 1", "heart Bob 0", "heart Bob -1"}) {
            assertEquals("[LifeHearts] The transfer is not possible.", run(alice, line), line);
        }
        assertEquals(3, lives(alice));
        assertEquals(3, lives(bob));
    }

    @Test
    void heartTransferPastRecipientsMaximumIsRefused() throws Exception {
        start();
        Player alice = join("Alice"), bob = join("Bob");
        // With the default config Bob already has 3 lives, and one more would go past the maximum.
        assertEquals("[LifeHearts] The transfer is not possible.", run(alice, "heart Bob 1"));
        assertEquals(3, lives(alice));
        assertEquals(3, lives(bob));
    }

    @Test
    void livesShowsOwnCount() throws Exception {
        start();
        Player alice = join("Alice");
        assertEquals("[LifeHearts] You have 3 lives left.", run(alice, "lives"));
        assertTrue(alice.getSounds().contains("block.note_block.chime"));
    }

    @Test
    void livesOfOfflinePlayerForOpOnly() throws Exception {
        start();
        Player alice = op("Alice"), bob = join("Bob"), carol = join("Carol");
        // Carol's kill takes Bob to 2 before he goes offline.
        kill(bob, carol);
        server.quit(bob);
        assertEquals("[LifeHearts] Bob has 2 lives.", run(alice, "lives Bob"));
        // Carol is not op, so she cannot read another player's lives.
        assertTrue(run(carol, "lives Bob").contains("You do not have permission"));
    }
}
