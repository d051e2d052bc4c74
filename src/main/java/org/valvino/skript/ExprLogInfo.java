/*
 * Skript expression that gives one field of an upload result, or a failure reason. The mark picks
 * the field once, at parse time. For the link fields, an upload attached to the current signal
 * event wins. The plugin's last upload is used when the event carries none or is not a signal.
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

@Name("Valvino shared log")
@Description({
        "The link, id or raw link of a log shared with valvino, or why a send failed.",
        "In a 'valvino log shared' event it is the log that was just shared. Anywhere else it is the last log this server shared."
})
@Examples({
        "on valvino log shared:",
        "    broadcast \"Log ready: %valvino link%\"",
        "on valvino send failed:",
        "    broadcast \"valvino problem: %valvino failure reason%\""
})
@Since("1.2.0")
public final class ExprLogInfo extends SimpleExpression<String> {

    static final String PATTERN =
            "[the] [last] valvino (0\u00A6link|1\u00A6log id|2\u00A6raw link|3\u00A6failure reason)";

    private int mark;

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        // 0 is link, 1 is log id, 2 is raw link and 3 is failure reason, in pattern order. get and
        // toString branch on these numbers.
        this.mark = parseResult.mark;
        return true;
    }

    @Override
    protected String[] get(Event event) {
        // A failure reason only comes from a signal event and never falls back to the plugin.
        if (mark == 3) {
            if (event instanceof ValvinoSignalEvent
                    && ((ValvinoSignalEvent) event).getReason() != null) {
                return new String[] { ((ValvinoSignalEvent) event).getReason() };
            }
            return new String[0];
        }

        UploadResult upload = null;
        if (event instanceof ValvinoSignalEvent) upload = ((ValvinoSignalEvent) event).getUpload();
        // Covers both a non-signal event and a signal such as "connected" whose upload is null.
        if (upload == null) {
            ValvinoPlugin core = Bridge.core();
            upload = core == null ? null : core.lastUpload();
        }
        if (upload == null) return new String[0];

        // Mark 0 reads url, 1 reads id and 2 reads raw. A null field yields no value instead of a
        // null element.
        String value = mark == 0 ? upload.url : mark == 1 ? upload.id : upload.raw;
        return value == null ? new String[0] : new String[] { value };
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
        return mark == 0 ? "valvino link"
                : mark == 1 ? "valvino log id"
                : mark == 2 ? "valvino raw link" : "valvino failure reason";
    }
}
