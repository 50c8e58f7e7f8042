// Stand-in for the Paper server API, written for this project: BanList.
package org.bukkit;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    /**
     * Only NAME here; Bukkit's BanList.Type also has IP.
     */
    public enum Type { NAME }

    private record Ban(String reason, Date expires, String source) {
    }

    private final Map<String, Ban> bans = new ConcurrentHashMap<>();

    private static String key(String target) { return target.toLowerCase(Locale.ROOT); }

    /**
     * Returns nothing here; Bukkit's addBan returns the new BanEntry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(key(target), new Ban(reason, expires, source));
    }

    public void pardon(String target) { bans.remove(key(target)); }

    public boolean isBanned(String target) {
        Ban ban = bans.get(key(target));
        return ban != null && (ban.expires() == null || ban.expires().after(new Date()));
    }

    public String getReason(String target) {
        return isBanned(target) ? bans.get(key(target)).reason() : null;
    }
}
