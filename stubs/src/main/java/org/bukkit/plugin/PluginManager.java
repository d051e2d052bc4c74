// Stand-in for the Bukkit API: the server's plugins, and the listeners events are handed to.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.Event;

public final class PluginManager {
    public final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    public final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void callEvent(Event event) {
        for (Consumer<Event> listener : listeners) listener.accept(event);
    }
}
