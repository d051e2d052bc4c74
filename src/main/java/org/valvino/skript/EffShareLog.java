/*
 * Skript effect that uploads a log file in the background. The optional file name is read on the
 * calling thread while the event is still available. The file lookup and the upload then run
 * inside core.runAsync, so execute returns before either one finishes.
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

import java.io.File;
import java.io.IOException;

import org.bukkit.event.Event;
import org.valvino.bukkit.ValvinoPlugin;
import org.valvino.core.LogFileResolver;

@Name("Share a log with valvino")
@Description({
        "Uploads logs/latest.log, or the log file you name, and gives you a link.",
        "It runs in the background. Use the 'valvino log shared' event to get the link, or 'valvino send failed' if it did not work."
})
@Examples({
        "share valvino log",
        "on valvino log shared:",
        "    send valvino alert \"Log shared\" with message valvino link"
})
@Since("1.2.0")
public final class EffShareLog extends Effect {

    static final String PATTERN = "share valvino log [(named|file) %-string%]";

    private Expression<String> file;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        this.file = (Expression<String>) exprs[0];
        return true;
    }

    @Override
    protected void execute(Event event) {
        final ValvinoPlugin core = Bridge.core();
        if (core == null) return;
        // Read here rather than inside the Runnable, because evaluating the expression needs the
        // event. A null name is passed on to LogFileResolver as it is.
        final String name = file == null ? null : file.getSingle(event);
        core.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    File target = LogFileResolver.resolve(core.logsDir(), name);
                    core.uploadLog(target);
                } catch (LogFileResolver.ResolveException ex) {
                    // A name that cannot be resolved becomes a failure signal carrying the
                    // resolver's message.
                    core.signalFailure(ex.getMessage());
                } catch (IOException ex) {
                    // An IOException during upload is only logged at fine level here. This catch
                    // sends no failure signal.
                    core.getLogger().fine("Upload from Skript failed: " + ex.getMessage());
                }
            }
        });
    }

    @Override
    public String toString(Event event, boolean debug) {
        // The file part is added only when the line names a file.
        return "share valvino log" + (file == null ? "" : " " + file.toString(event, debug));
    }
}
