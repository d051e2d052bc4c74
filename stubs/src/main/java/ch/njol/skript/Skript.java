// Stand-in for the Skript plugin and its registration API.
package ch.njol.skript;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.SyntaxElementInfo;
import ch.njol.util.Kleenean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

public final class Skript extends JavaPlugin {
    public static final List<SyntaxElementInfo> effects = new ArrayList<>();
    public static final List<SyntaxElementInfo> expressions = new ArrayList<>();
    public static final List<SyntaxElementInfo> events = new ArrayList<>();
    private static String error;

    /**
     * Does nothing and returns void here, while Skript's registerAddon returns a SkriptAddon for
     * the addon.
     */
    public static void registerAddon(JavaPlugin addon) {
    }

    public static <E extends Effect> void registerEffect(Class<E> c, String... patterns) {
        effects.add(new SyntaxElementInfo(c, null, patterns));
    }

    public static <E extends Expression<T>, T> void registerExpression(Class<E> c, Class<T> returnType,
                                                                      ExpressionType type, String... patterns) {
        // The ExpressionType argument is dropped, so expressions are tried strictly in
        // registration order, whereas Skript orders them by that type.
        expressions.add(new SyntaxElementInfo(c, returnType, patterns));
    }

    public static <E extends SkriptEvent> SyntaxElementInfo registerEvent(String name, Class<E> c,
                                                                          Class<? extends Event> event, String... patterns) {
        SyntaxElementInfo info = new SyntaxElementInfo(c, event, patterns);
        events.add(info);
        return info;
    }

    /** Why the syntax being parsed refuses the line; the parser reports it with the line. */
    public static void error(String message) {
        // Only the latest message is kept until takeError clears it, and nothing is logged here,
        // while Skript sends it through its own log handling.
        error = message;
    }

    public static String takeError() {
        String taken = error;
        error = null;
        return taken;
    }

    @Override
    public void onEnable() {
        registerEffect(Broadcast.class, "broadcast %strings%");
        Bukkit.getPluginManager().listeners.add(SkriptParser::call);
        // Scripts load on the first tick, once every plugin is enabled.
        Bukkit.getScheduler().runTask(this, () -> {
            File[] files = new File(getDataFolder(), "scripts").listFiles((dir, name) -> name.endsWith(".sk"));
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    try {
                        SkriptParser.load(file.getName(), Files.readAllLines(file.toPath()));
                    } catch (IOException e) {
                        getLogger().warning("Could not read " + file + ": " + e);
                    }
                }
            }
            getLogger().info("Loaded " + (files == null ? 0 : files.length) + " scripts");
        });
    }

    /** Skript's broadcast, which on this server prints to the console. */
    public static final class Broadcast extends Effect {
        private Expression<?> message;

        @Override
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                            SkriptParser.ParseResult parseResult) {
            message = exprs[0];
            return true;
        }

        @Override
        protected void execute(Event event) {
            Logger.getLogger("").info(SkriptParser.join(message.getArray(event)));
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "broadcast " + message.toString(event, debug);
        }
    }
}
