/*
 * A Skript event that accepts any ValvinoErrorEvent. It takes no arguments, so init always
 * succeeds, and check tests only the event's type.
 */
package org.valvino.skript;

import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;

import org.bukkit.event.Event;

/**
 * Matches every {@link ValvinoErrorEvent}: an error valvino found in the server log.
 */
public final class EvtValvinoError extends SkriptEvent {

    /**
     * The bracketed choice is optional, so either word, or neither, may follow "valvino error".
     */
    static final String PATTERN = "valvino error [detected|found]";

    @Override
    public boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    public boolean check(Event event) {
        return event instanceof ValvinoErrorEvent;
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "valvino error detected";
    }
}
