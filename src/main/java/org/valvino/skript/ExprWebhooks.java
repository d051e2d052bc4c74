/*
 * Skript expression that lists the webhook handles held by the plugin's connection, as a
 * multi-valued result that scripts can loop over. The list is read fresh on each call, so it
 * follows what the connection holds at that moment.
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

import java.util.List;

import org.bukkit.event.Event;
import org.valvino.bukkit.ValvinoPlugin;

@Name("Valvino webhooks")
@Description("The handles of your webhooks, as listed in your valvino dashboard. "
        + "Empty until the server is connected.")
@Examples({
        "broadcast \"Webhooks: %valvino webhooks%\"",
        "loop valvino webhooks:",
        "    send valvino alert \"Hello\" to webhook loop-value"
})
@Since("1.2.0")
public final class ExprWebhooks extends SimpleExpression<String> {

    static final String PATTERN = "[all] [the] valvino webhooks";

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                        SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    protected String[] get(Event event) {
        ValvinoPlugin core = Bridge.core();
        // Without a running plugin the result is empty, not an error.
        if (core == null) return new String[0];
        List<String> handles = core.connection().webhookHandles();
        // toArray copies the handles into a new array, so the script works with a snapshot of the
        // list.
        return handles.toArray(new String[0]);
    }

    @Override
    public boolean isSingle() {
        // False marks the expression as multi-valued, which lets it be looped and passed where
        // several values are accepted.
        return false;
    }

    @Override
    public Class<? extends String> getReturnType() {
        return String.class;
    }

    @Override
    public String toString(Event event, boolean debug) {
        return "valvino webhooks";
    }
}
