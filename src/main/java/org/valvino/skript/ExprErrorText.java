/*
 * Skript expression that gives either the short summary or the full text of the error carried by a
 * ValvinoErrorEvent. The choice is fixed at parse time from the mark. init rejects the expression
 * outside that event, so misuse shows up as a script error when the script loads.
 */
package org.valvino.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

@Name("Valvino error text")
@Description("The error line, or all the log lines around it, in a 'valvino error detected' event.")
@Examples({
        "on valvino error detected:",
        "    broadcast \"Error: %the valvino error summary%\""
})
@Since("1.2.0")
public final class ExprErrorText extends SimpleExpression<String> {

    static final String PATTERN = "[the] valvino error (0\u00A6summary|1\u00A6text)";

    private boolean whole;

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        // This check runs when the script is parsed, so misuse is reported then instead of quietly
        // yielding nothing later.
        if (!ParserInstance.get().isCurrentEvent(ValvinoErrorEvent.class)) {
            Skript.error("The valvino error text only exists in a 'valvino error detected' event.");
            return false;
        }
        // Mark 1 is "text". Mark 0, "summary", leaves whole false.
        this.whole = parseResult.mark == 1;
        return true;
    }

    @Override
    protected String[] get(Event event) {
        // Guards against any other event type. An empty array gives the script no value.
        if (!(event instanceof ValvinoErrorEvent)) return new String[0];
        ValvinoErrorEvent error = (ValvinoErrorEvent) event;
        // Exactly one element, taken from whichever getter the mark chose.
        return new String[] { whole ? error.getText() : error.getSummary() };
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<? extends String> getReturnType() {
        return String.class;
    }

    @Override
    public String toString(Event event, boolean debug) {
        return whole ? "valvino error text" : "valvino error summary";
    }
}
