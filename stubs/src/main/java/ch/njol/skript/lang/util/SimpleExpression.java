// Stand-in for the Skript API.
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;

import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {
    protected abstract T[] get(Event event);

    public abstract boolean isSingle();

    public abstract Class<? extends T> getReturnType();

    @Override
    public T getSingle(Event event) {
        // Returns the first of several values, where Skript throws for a non-single expression.
        T[] all = get(event);
        return all.length > 0 ? all[0] : null;
    }

    @Override
    public T[] getArray(Event event) {
        return get(event);
    }
}
