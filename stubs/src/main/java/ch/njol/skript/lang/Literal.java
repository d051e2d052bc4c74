// Stand-in for the Skript API.
package ch.njol.skript.lang;

public interface Literal<T> extends Expression<T> {
    T getSingle();
}
