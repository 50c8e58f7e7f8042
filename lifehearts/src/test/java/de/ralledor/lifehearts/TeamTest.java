/*
 * Covers the /team sub-commands and their rules: create, invite, accept, kick, leave, disband,
 * info and list. It also tests name length, characters and case, the team size limit, an invite
 * being replaced by a newer one, an owner leaving, and tab completion. Before each test, a server
 * capped at three members per team is started and Alice, Bob and Carol join. Membership is read
 * back through the team and team_size placeholders.
 */
package de.ralledor.lifehearts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /team sub-commands and their rules. */
class TeamTest extends ServerTest {
    Player alice, bob, carol;

    @BeforeEach
    void players() throws Exception {
        // A cap of 3 means a team of Alice, Bob and Carol is full.
        start("teams:\n  max-members: 3\n");
        alice = join("Alice");
        bob = join("Bob");
        carol = join("Carol");
    }

    /**
     * Gives "name/size", for example "Red/2", or "None/0" for a player without a team.
     */
    String teamOf(Player p) { return PlaceholderAPI.setPlaceholders(p, "%lifehearts_team%/%lifehearts_team_size%"); }

    @Test
    void create() {
        assertEquals("[LifeHearts] Team Red has been created.", run(alice, "team create Red"));
        // Creating a team plays exactly one sound, the level-up.
        assertEquals(List.of("entity.player.levelup"), alice.getSounds());
        assertEquals("Red/1", teamOf(alice));
    }

    @Test
    void inviteAndAccept() {
        run(alice, "team create Red");
        assertTrue(run(alice, "team invite Bob").contains("You invited Bob to your team."));
        assertTrue(last(bob).contains("Alice invited you to their team."));
        assertTrue(run(bob, "team accept").contains("You joined the team."));
        assertEquals("Red/2", teamOf(alice));
        // The invite was used up by the first accept.
        assertTrue(run(bob, "team accept").contains("You have no invite"));
    }

    @Test
    void kick() {
        team(alice, "Red", bob);
        assertTrue(run(alice, "team kick Bob").contains("Bob was removed from your team."));
        assertTrue(last(bob).contains("You were removed from your team."));
        // Bob, once kicked, has no team, and Red shrinks to its owner.
        assertEquals("None/0", teamOf(bob));
        assertEquals("Red/1", teamOf(alice));
    }

    @Test
    void memberLeaves() {
        team(alice, "Red", bob);
        assertTrue(run(bob, "team leave").contains("You left your team."));
        assertEquals("Red/1", teamOf(alice));
        // A second leave finds no team.
        assertTrue(run(bob, "team leave").contains("You are not in a team."));
    }

    @Test
    void disbandOnlyByOwner() {
        team(alice, "Red", bob);
        // A member who is not the owner is refused.
        assertTrue(run(bob, "team disband").contains("Only the owner"));
        assertTrue(run(alice, "team disband").contains("Your team has been disbanded."));
        assertEquals("None/0", teamOf(bob));
    }

    @Test
    void info() {
        team(alice, "Red", bob);
        run(bob, "team info");
        // The last five messages are the header, the name line, the member count and one line for
        // each of the two members.
        List<String> lines = bob.getMessages().subList(bob.getMessages().size() - 5, bob.getMessages().size())
                .stream().map(m -> m.replaceAll("§.", "")).toList();
        assertEquals("[LifeHearts] --- Team info ---", lines.get(0));
        assertEquals(List.of("Name: Red", "Members (2):"), lines.subList(1, 3));
        // Sorted because the test does not depend on the order of members.
        assertEquals(List.of(" - Alice", " - Bob"), lines.subList(3, 5).stream().sorted().toList());
    }

    @Test
    void list() {
        team(alice, "Red", bob);
        team(carol, "Blue");
        run(carol, "team list");
        List<String> text = carol.getMessages().stream().map(m -> m.replaceAll("§.", "")).toList();
        assertTrue(text.contains("[LifeHearts] --- Teams ---"));
        // Counts use "members" even for one.
        assertTrue(text.containsAll(List.of("Red (2 members)", "Blue (1 members)")));
    }

    @Test
    void nameLengthBounds() {
        // Names of 3 to 16 characters are accepted; 2 and 17 are refused.
        assertTrue(run(alice, "team create ab").contains("could not be created"));
        assertTrue(run(alice, "team create abc").contains("has been created"));
        assertTrue(run(alice, "team create " + "a".repeat(16)).contains("has been created"));
        assertTrue(run(alice, "team create " + "a".repeat(17)).contains("could not be created"));
    }

    @Test
    void nameCharacters() {
        // In these cases '!' and 'ö' are refused, while ASCII letters, a digit, underscore and
        // hyphen are accepted.
        assertTrue(run(alice, "team create Red!").contains("could not be created"));
        assertTrue(run(alice, "team create Röd").contains("could not be created"));
        assertTrue(run(alice, "team create Red_1-x").contains("has been created"));
    }

    @Test
    void nameCaseAndSpacesMapToOneTeam() {
        // The trailing tab is dropped, and the team is named Red.
        assertTrue(run(alice, "team create Red\t").contains("has been created"));
        // rED matches Red regardless of case, so Bob cannot create it.
        assertTrue(run(bob, "team create rED").contains("could not be created"));
        run(alice, "team invite Bob");
        run(bob, "team accept");
        // Bob could still join Red by invite after his own create failed.
        assertEquals("Red/2", teamOf(bob));
    }

    @Test
    void inviteToFullTeamFails() {
        team(alice, "Red", bob, carol);
        // Dave would be the fourth member over the cap of 3.
        assertTrue(run(alice, "team invite " + join("Dave").getName()).contains("could not be sent"));
    }

    @Test
    void inviteOfPlayerInTeamFails() {
        team(alice, "Red");
        team(bob, "Blue");
        assertTrue(run(alice, "team invite Bob").contains("could not be sent"));
        // Bob stays in Blue.
        assertEquals("Blue/1", teamOf(bob));
    }

    @Test
    void newerInviteReplacesOlder() {
        team(alice, "Red");
        team(bob, "Blue");
        run(alice, "team invite Carol");
        run(bob, "team invite Carol");
        // Only Bob's newer invite is kept, so Carol ends up in Blue, not Red.
        run(carol, "team accept");
        assertEquals("Blue/2", teamOf(carol));
        assertEquals("Red/1", teamOf(alice));
    }

    @Test
    void ownerLeavingDisbandsTeam() {
        team(alice, "Red", bob);
        assertTrue(run(alice, "team leave").contains("You left your team."));
        // The owner leaving disbands the team: Bob is left with none and the name Red is free
        // again.
        assertEquals("None/0", teamOf(bob));
        assertTrue(run(carol, "team create Red").contains("has been created"));
    }

    @Test
    void tabCompletionFiltersByPrefix() {
        // The prefix matches regardless of case, and the sub-commands come back in lower case.
        assertEquals(List.of("info", "invite"), server.tabComplete(alice, "team IN"));
        // After invite, player names are offered, filtered by prefix.
        assertEquals(List.of("Bob"), server.tabComplete(alice, "team invite b"));
        assertEquals(List.of("Carol"), server.tabComplete(alice, "heart C"));
        assertEquals(List.of(), server.tabComplete(alice, "team e"));
        // A non-op is offered nothing for lifeheartspro.
        assertEquals(List.of(), server.tabComplete(alice, "lifeheartspro "));
        alice.setOp(true);
        // As op, colour names are offered in lower case for an upper-case prefix.
        assertEquals(List.of("dark_red"), server.tabComplete(alice, "lifeheartspro team glow Red DARK_R"));
    }
}
