/*
 * Defines the two teams, each pairing a German and an English input name with a chat color, and
 * turns typed text back into a team.
 */
package de.ralledor.lifehearts.model;

import net.kyori.adventure.text.format.NamedTextColor;

public enum TeamType {
    RED("rot", "red", NamedTextColor.RED),
    BLUE("blau", "blue", NamedTextColor.BLUE);

    private final String germanName;
    private final String englishName;
    private final NamedTextColor color;

    TeamType(String germanName, String englishName, NamedTextColor color) {
        this.germanName = germanName;
        this.englishName = englishName;
        this.color = color;
    }

    public NamedTextColor getChatColor() {
        return color;
    }

    /**
     * Matches case-insensitively in either language, so "Blau" and "BLUE" both give BLUE; null
     * input or any other text gives null, which callers must handle.
     */
    public static TeamType fromInput(String input) {
        if (input == null) return null;
        String lower = input.toLowerCase();
        if (lower.equals("rot") || lower.equals("red")) return RED;
        if (lower.equals("blau") || lower.equals("blue")) return BLUE;
        return null;
    }
}
