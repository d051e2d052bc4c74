// Stand-in for the Bukkit API: the server's command map.
package org.bukkit.command;

import java.util.Map;
import java.util.TreeMap;

public class SimpleCommandMap implements CommandMap {
    public final Map<String, Command> knownCommands = new TreeMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // Names are not lower-cased here, unlike Bukkit's map.
        knownCommands.put(fallbackPrefix + ":" + command.getName(), command);
        knownCommands.putIfAbsent(command.getName(), command);
        return command.register(this);
    }
}
