package org.valvino.core;

import java.util.List;

/** An alert, in the shape valvino's alerts call takes it. */
public final class EventMessage {
    private final String type;
    private final String title;
    private final String message;
    private final String level;
    private List<String> webhooks;

    public EventMessage(String type, String title, String message, String level) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    /** Only these handles get it; without this, every webhook of the server's key does. */
    public void to(List<String> handles) {
        this.webhooks = handles;
    }
}
