package de.ralledor.lifehearts.util;

import org.bukkit.ChatColor;

public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Turns & colour codes into § codes, for example "&cRed" into "§cRed".
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
