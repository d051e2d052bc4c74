/*
 * Skript effect that builds an EventMessage from a title, an optional message, a type and a
 * severity, then hands it to core.sendAsync. The type and severity are not separate expressions.
 * Their pattern marks add up into one parse mark, and AlertKind decodes that mark at run time.
 * Optional webhook handles set the message's recipient list. Without them, no list is attached.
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

import java.util.Arrays;

import org.bukkit.event.Event;
import org.valvino.bukkit.ValvinoPlugin;
import org.valvino.core.EventMessage;

@Name("Send a valvino alert")
@Description({
        "Sends a message to your valvino webhooks, on Discord, Slack or your own URL.",
        "Without 'to webhook' it goes to the webhooks that listen to this server, the way you set them up in your dashboard.",
        "Name a webhook by its handle to send only there. The type changes the title and colour: tps, crash, start or stop."
})
@Examples({
        "send valvino alert \"Shop plugin is down\"",
        "send valvino alert \"Backup finished\" with message \"Took 42 seconds\" as info",
        "send valvino tps alert \"TPS dropped to %valvino tps%\" to webhook \"ops-discord\"",
        "send valvino alert \"Big spender\" to webhooks \"ops-discord\" and \"lobby-alerts\""
})
@Since("1.2.0")
public final class EffSendAlert extends Effect {

    // Type marks are multiples of 8 and level marks are 1 to 3, so the two add without overlap.
    // For example, "tps alert ... as error" gives 8 + 3 = 11, which AlertKind reads back as event
    // index 11 >> 3 = 1 ("tps") and level 11 & 7 = 3 ("error").
    static final String PATTERN =
            "(send|post) valvino "
            + "(0\u00A6alert|8\u00A6tps alert|16\u00A6crash alert|24\u00A6start alert|32\u00A6stop alert) "
            + "%string% [with message %-string%] [as (1\u00A6info|2\u00A6warning|3\u00A6error)] "
            + "[(to|via) webhook[s] %-strings%]";

    private Expression<String> title;
    private Expression<String> message;
    private Expression<String> webhooks;
    private int mark;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        this.title = (Expression<String>) exprs[0];
        // The %-string% and %-strings% slots are optional, so exprs[1] and exprs[2] are null when
        // the line leaves them out. execute tests for that.
        this.message = (Expression<String>) exprs[1];
        this.webhooks = (Expression<String>) exprs[2];
        this.mark = parseResult.mark;
        return true;
    }

    @Override
    protected void execute(Event event) {
        ValvinoPlugin core = Bridge.core();
        String heading = title.getSingle(event);
        // A missing title or plugin drops the alert silently.
        if (core == null || heading == null) return;

        String type = AlertKind.event(mark);
        String severity = AlertKind.level(mark);

        EventMessage alert = new EventMessage(type, heading,
                message == null ? null : message.getSingle(event),
                severity != null ? severity : AlertKind.defaultLevel(type));
        if (webhooks != null) {
            // getArray gathers every handle the line names, so one alert can target several
            // webhooks.
            alert.to(Arrays.asList(webhooks.getArray(event)));
        }
        core.sendAsync(alert);
    }

    @Override
    public String toString(Event event, boolean debug) {
        // Rebuilds the line from the decoded type only, leaving out the message, level and
        // webhooks. A plain alert prints as "custom alert".
        return "send valvino " + AlertKind.event(mark) + " alert " + title.toString(event, debug);
    }
}
