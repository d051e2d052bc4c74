package org.valvino.skript;

import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;

import org.bukkit.event.Event;

/**
 * Matches a {@link ValvinoSignalEvent} of the kind named in the line. Each kind
 * is its own event word.
 */
public final class EvtValvinoSignal extends SkriptEvent {

    /**
     * Marks 0 to 3 index ValvinoSignalEvent.KINDS, so the order of these words must match that
     * array. For example, "log shared" maps to "shared".
     */
    static final String PATTERN =
            "valvino (0\u00A6connected|1\u00A6disconnected|2\u00A6log shared|3\u00A6send failed)";

    private String kind;

    @Override
    public boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult) {
        kind = ValvinoSignalEvent.KINDS[parseResult.mark];
        return true;
    }

    @Override
    public boolean check(Event event) {
        // Other events can reach check, hence the type test before comparing kinds.
        return event instanceof ValvinoSignalEvent
                && kind.equals(((ValvinoSignalEvent) event).getKind());
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "valvino " + kind;
    }
}
