/*
 * A Skript expression that yields one number: whatever TpsMonitor.current() returns when it is
 * read. It takes no arguments, so init always succeeds.
 */
package org.valvino.skript;

import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

@Name("Valvino TPS")
@Description("The server's TPS as valvino last measured it, at most 20. It is measured every 100 ticks.")
@Examples({
        "on valvino tps drop below 15:",
        "    send valvino tps alert \"TPS is %valvino tps%\""
})
@Since("1.2.0")
public final class ExprTps extends SimpleExpression<Number> {

    // Brackets mark optional words, so "valvino tps", "the valvino tps" and "the current valvino
    // tps" all match.
    static final String PATTERN = "[the] [current] valvino tps";

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    protected Number[] get(Event event) {
        // Read afresh on each evaluation, not when the script loads. Because isSingle is true,
        // Skript treats the result as one value.
        return new Number[] { TpsMonitor.current() };
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<? extends Number> getReturnType() {
        return Number.class;
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "valvino tps";
    }
}
