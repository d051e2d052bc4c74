package org.valvino.skript;

import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;

import org.bukkit.event.Event;

/**
 * Fires when the TPS falls under a line's own threshold, 15 unless the line
 * names one. The threshold is read once, when the line loads.
 */
public final class EvtValvinoTps extends SkriptEvent {

    static final String PATTERN = "valvino tps (drop|dip) [below %-number%]";

    private TpsGate gate;

    @Override
    public boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult) {
        // Used when the line has no "below" part.
        double threshold = TpsGate.DEFAULT_THRESHOLD;
        if (args.length > 0 && args[0] != null) {
            Object value = args[0].getSingle();
            // A value that is not a Number leaves the default of 15.
            if (value instanceof Number) threshold = ((Number) value).doubleValue();
        }
        // Each line gets its own gate, so lines with different thresholds are judged apart.
        gate = new TpsGate(threshold);
        return true;
    }

    @Override
    public boolean check(Event event) {
        return event instanceof ValvinoTpsEvent && gate.drops(((ValvinoTpsEvent) event).getTps());
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "valvino tps drop";
    }
}
