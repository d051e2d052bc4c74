package org.valvino.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The /log command itself, registered into the server's command map at runtime.
 *
 * <p>This gives a clean /log instead of /valvino log. If the command map cannot
 * be reached, /log is not registered and /valvino remains the way in.
 */
final class LogCommand extends Command {

    private final ValvinoPlugin plugin;
    private final CommandExecutor executor;
    private final TabCompleter completer;

    LogCommand(ValvinoPlugin plugin, ShareCommand delegate) {
        super("log", "Share a log on valvino.org.", "/log [share|delete]", Collections.emptyList());
        this.plugin = plugin;
        this.executor = delegate;
        this.completer = delegate;
        setPermission("valvino.share");
    }

    @Override
    public boolean execute(CommandSender sender, String alias, String[] args) {
        // A disabled plugin stays in the map until unregister runs, so refuse here instead of
        // handing the call to its executor.
        if (!plugin.isEnabled()) return false;
        return executor.onCommand(sender, this, alias, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
            throws IllegalArgumentException {
        List<String> out = completer.onTabComplete(sender, this, alias, args);
        // Callers of tabComplete get a list, never null; a null from the completer becomes an
        // empty list.
        return out == null ? Collections.emptyList() : out;
    }

    /** Register under the "valvino:" prefix. Returns the command, or null if the map is unreachable. */
    static LogCommand register(ValvinoPlugin plugin, ShareCommand delegate) {
        CommandMap map = commandMap();
        if (map == null) {
            plugin.getLogger().warning("Could not find the command map, so /log is unavailable. /valvino still works.");
            return null;
        }
        LogCommand cmd = new LogCommand(plugin, delegate);
        // With the "valvino" prefix the map also files the command as valvino:log, so it stays
        // reachable that way if another plugin already holds the bare /log label.
        map.register("valvino", cmd);
        return cmd;
    }

    /** Take it back out of the map. */
    @SuppressWarnings("unchecked")
    static void unregister(LogCommand cmd) {
        CommandMap map = commandMap();
        if (map == null || cmd == null) return;
        try {
            Field f = findKnownCommands(map.getClass());
            if (f == null) return;            // no knownCommands field anywhere in the hierarchy
            f.setAccessible(true);
            Map<String, Command> known = (Map<String, Command>) f.get(map);
            // Entries are removed by identity, so every label pointing at this instance goes,
            // while another plugin's /log is left in place.
            for (Iterator<Map.Entry<String, Command>> it = known.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getValue() == cmd) it.remove();
            }
            // Runs after the map entries are gone; clearing the command's own registration alone
            // would leave those entries behind.
            cmd.unregister(map);
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    private static Field findKnownCommands(Class<?> mapClass) {
        Class<?> c = mapClass;
        while (c != null) {
            try {
                // The field may be declared on a superclass of the map's runtime class, hence the
                // walk upward.
                return c.getDeclaredField("knownCommands");
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    private static CommandMap commandMap() {
        Object server = Bukkit.getServer();
        try {
            // Any failure here, including a result that is not a CommandMap, moves on to the
            // field.
            Method m = server.getClass().getMethod("getCommandMap");
            return (CommandMap) m.invoke(server);
        } catch (Exception ignored) {
            // Server that does not expose the accessor. Fall back to the field.
        }
        try {
            // getDeclaredField looks only at the server's own class, not its superclasses.
            Field f = server.getClass().getDeclaredField("commandMap");
            f.setAccessible(true);
            return (CommandMap) f.get(server);
        } catch (Exception ignored) {
            // There is nothing left to try.
        }
        return null;
    }
}
