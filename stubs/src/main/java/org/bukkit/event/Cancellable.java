// Stand-in for the Paper server API, written for this project: Cancellable.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
