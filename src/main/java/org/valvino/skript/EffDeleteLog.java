/*
 * Skript effect that deletes a log this server shared earlier. execute trims the given text,
 * reduces it to a bare id with idFrom, and passes the delete to core.runAsync. A failed delete is
 * reported through signalFailure instead of being thrown, because by then the script line has
 * already returned.
 */
package org.valvino.skript;

import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import java.io.IOException;

import org.bukkit.event.Event;
import org.valvino.bukkit.ValvinoPlugin;

@Name("Delete a shared log")
@Description("Deletes a log this server shared earlier. Give the log id or its link. "
        + "Logs shared from other servers cannot be deleted from here.")
@Examples({"delete valvino log valvino log id",
        "delete valvino log \"Ab3dEf9\""})
@Since("1.2.0")
public final class EffDeleteLog extends Effect {

    // The single %string% becomes exprs[0] in init. It can be a bare id or a whole link.
    static final String PATTERN = "delete valvino log %string%";

    private Expression<String> target;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        this.target = (Expression<String>) exprs[0];
        return true;
    }

    @Override
    protected void execute(Event event) {
        final ValvinoPlugin core = Bridge.core();
        final String given = target.getSingle(event);
        // A missing plugin, a null value or a blank value stops here without any failure signal.
        if (core == null || given == null || given.trim().isEmpty()) return;
        final String id = idFrom(given.trim());
        // core and id are final so the anonymous Runnable can capture them.
        core.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException from the delete is turned into a failure signal. Other
                    // exceptions are not caught here.
                    core.deleteLog(id);
                } catch (IOException e) {
                    core.signalFailure("Could not delete " + id + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Takes the id from a bare id or a whole link: drops any query and trailing
     * slashes, then keeps what follows the last slash.
     */
    static String idFrom(String value) {
        String id = value;
        int q = id.indexOf('?');
        // For "a/b/Ab3dEf9/?x=1", the query cut leaves "a/b/Ab3dEf9/", the loop strips the
        // trailing slash, and the text after the last slash is "Ab3dEf9". A bare id has no slash
        // and comes back unchanged. A value made only of slashes ends up empty.
        if (q >= 0) id = id.substring(0, q);
        while (id.endsWith("/")) id = id.substring(0, id.length() - 1);
        int slash = id.lastIndexOf('/');
        return slash >= 0 ? id.substring(slash + 1) : id;
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "delete valvino log " + target.toString(event, debug);
    }
}
