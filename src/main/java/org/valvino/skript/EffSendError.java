/*
 * Skript effect that files an error written in a script the same way as an error found in the
 * server log. execute stamps the text with the current time and a Skript/ERROR tag. It wraps the
 * text in an ErrorBlock with that heading and passes it, with any named webhook handles, to
 * core.alertAsync.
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

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.bukkit.event.Event;
import org.valvino.bukkit.ValvinoPlugin;
import org.valvino.core.ErrorBlock;

@Name("Save an error to valvino")
@Description({
        "Saves an error under Alerts in your valvino account, the same place errors from the server log go.",
        "The same error is counted instead of saved again. It is encrypted and only you can read it.",
        "Webhooks get a notice the first time a new error shows up."
})
@Examples({
        "send valvino error \"Could not load the shop file\"",
        "send valvino error \"Economy sync failed for %player%\" to webhook \"ops-discord\""
})
@Since("1.2.0")
public final class EffSendError extends Effect {

    static final String PATTERN =
            "(send|post) valvino error %string% [(to|via) webhook[s] %-strings%]";

    // Time of day only, used for the bracketed timestamp in front of the tag.
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Expression<String> text;
    private Expression<String> webhooks;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        this.text = (Expression<String>) exprs[0];
        this.webhooks = (Expression<String>) exprs[1];
        return true;
    }

    @Override
    protected void execute(Event event) {
        ValvinoPlugin core = Bridge.core();
        String said = text.getSingle(event);
        // Blank or missing text, or no plugin, sends nothing.
        if (core == null || said == null || said.trim().isEmpty()) return;

        // Formatted the way the server log writes an error line.
        String[] lines = said.trim().split("\\R", 2);
        // \R matches any line break, and the limit of 2 keeps everything after the first break
        // together in lines[1]. For "Sync failed\nat step 3\nretry later", the head ends in "Sync
        // failed" and the body holds the last two lines.
        String head = "[" + LocalTime.now().format(CLOCK) + "] [Skript/ERROR]: " + lines[0];
        // The content always ends in a newline. A one-line error uses the heading alone as its
        // whole content.
        String content = lines.length > 1 ? head + "\n" + lines[1] + "\n" : head + "\n";

        // Null, not an empty list, is passed when the line names no webhook.
        List<String> handles = webhooks == null
                ? null : Arrays.asList(webhooks.getArray(event));
        core.alertAsync(new ErrorBlock(content, head), handles);
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "send valvino error " + text.toString(event, debug);
    }
}
