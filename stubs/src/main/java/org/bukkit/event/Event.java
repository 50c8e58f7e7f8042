// Stand-in for the Paper server API, written for this project: Event.
package org.bukkit.event;

public abstract class Event {
}
