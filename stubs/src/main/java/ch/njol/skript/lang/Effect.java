// Stand-in for the Skript API.
package ch.njol.skript.lang;

import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public abstract class Effect {
    public abstract boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                                 SkriptParser.ParseResult parseResult);

    /**
     * Unlike Skript's Effect, this class has no run method that calls execute.
     */
    protected abstract void execute(Event event);

    public abstract String toString(Event event, boolean debug);
}
