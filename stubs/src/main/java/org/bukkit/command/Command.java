// Stand-in for the Bukkit API.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private CommandMap map;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        // Keeps only the name, unlike Bukkit.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Discards it, while Bukkit stores the permission.
     */
    public void setPermission(String permission) {
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return Collections.emptyList();
    }

    public boolean register(CommandMap commandMap) {
        map = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        if (map != commandMap) return false;
        map = null;
        return true;
    }
}
