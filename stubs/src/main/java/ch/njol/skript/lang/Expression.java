// Stand-in for the Skript API.
package ch.njol.skript.lang;

import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public interface Expression<T> {
    boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult);

    T getSingle(Event event);

    T[] getArray(Event event);

    String toString(Event event, boolean debug);
}
