// Stand-in for Skript's parser state: the event of the trigger being parsed.
package ch.njol.skript.lang.parser;

import org.bukkit.event.Event;

public final class ParserInstance {
    private static final ParserInstance INSTANCE = new ParserInstance();
    private Class<?> currentEvent;

    public static ParserInstance get() {
        return INSTANCE;
    }

    public void setCurrentEvent(Class<?> event) {
        currentEvent = event;
    }

    public boolean isCurrentEvent(Class<? extends Event> event) {
        return currentEvent != null && event.isAssignableFrom(currentEvent);
    }
}
