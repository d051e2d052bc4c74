package org.valvino.skript;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An error found in the server log, for Skript's {@code valvino error detected}. */
public final class ValvinoErrorEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String summary;
    private final String text;

    public ValvinoErrorEvent(String summary, String text) {
        this.summary = summary;
        this.text = text;
    }

    /** The ERROR line. */
    public String getSummary() {
        return summary;
    }

    /** The ERROR line and the lines after it, such as a stack trace. */
    public String getText() {
        return text;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
