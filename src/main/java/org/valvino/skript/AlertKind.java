package org.valvino.skript;

/**
 * The type and severity picked in a line such as {@code send valvino tps alert ...},
 * read from the parse mark.
 */
public final class AlertKind {

    public static final String[] EVENTS = {"custom", "tps", "crash", "start", "stop"};

    /** Index 0 means no level was typed. */
    public static final String[] LEVELS = {"", "info", "warning", "error"};

    private static final int LEVEL_BITS = 7;
    private static final int TYPE_SHIFT = 3;

    private AlertKind() {}

    public static String event(int mark) {
        // The type sits above the low three bits. For example, mark 19 is 16 + 3, which gives
        // index 2, "crash". The modulo keeps any larger value inside the array.
        return EVENTS[(mark >> TYPE_SHIFT) % EVENTS.length];
    }

    /** Null means the line names no severity. */
    public static String level(int mark) {
        // The mask can yield 0 to 7, but only 1 to 3 name a level; 0 and anything past the array
        // give null.
        int i = mark & LEVEL_BITS;
        return i < LEVELS.length && !LEVELS[i].isEmpty() ? LEVELS[i] : null;
    }

    /** What a webhook is sent when the line names no severity. */
    public static String defaultLevel(String event) {
        if ("tps".equals(event)) return "warning";
        if ("crash".equals(event)) return "error";
        return "info";
    }
}
