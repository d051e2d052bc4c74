/*
 * Skript expression for the problem count of an upload. It uses the upload attached to the current
 * signal event, or else the plugin's last upload, the same lookup the link expression uses.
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
import org.valvino.bukkit.ValvinoPlugin;
import org.valvino.core.UploadResult;

@Name("Valvino problem count")
@Description("How many problems valvino found in the log that was shared. "
        + "Empty when valvino did not count them.")
@Examples({
        "on valvino log shared:",
        "    if valvino problem count is more than 0:",
        "        send valvino alert \"Log has problems\" with message valvino link as warning"
})
@Since("1.2.0")
public final class ExprLogProblems extends SimpleExpression<Number> {

    // The optional [last] word changes nothing. get always tries the event first and then the last
    // upload.
    static final String PATTERN = "[the] [last] valvino problem count";

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    protected Number[] get(Event event) {
        UploadResult upload = null;
        if (event instanceof ValvinoSignalEvent) upload = ((ValvinoSignalEvent) event).getUpload();
        if (upload == null) {
            ValvinoPlugin core = Bridge.core();
            upload = core == null ? null : core.lastUpload();
        }
        // A negative count means nothing was counted, so it yields no value: -1 gives an empty
        // result, while 0 gives 0.
        if (upload == null || upload.problemCount < 0) return new Number[0];
        // The int is boxed to an Integer, which fits the Number return type.
        return new Number[] { upload.problemCount };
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
        return "valvino problem count";
    }
}
