// Stand-in for the Paper server API, written for this project: PluginManager.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Bukkit also registers private EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing(h -> h.info().priority()));
        for (Handler h : matching) {
            if (h.plugin() instanceof JavaPlugin jp && !jp.isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                // Handler failures are rethrown to the caller; Bukkit logs them and keeps calling
                // the other handlers.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
