package org.valvino.skript;

import org.valvino.bukkit.ValvinoPlugin;

/**
 * Carries the running {@link ValvinoPlugin} to the syntax classes, which Skript
 * instantiates on its own and so cannot take it through a constructor.
 */
final class Bridge {

    /**
     * Volatile, so a plugin set on one thread is seen by syntax running on another.
     */
    private static volatile ValvinoPlugin core;

    private Bridge() {}

    static void set(ValvinoPlugin plugin) {
        core = plugin;
    }

    /** Null until set, which a syntax must answer for itself. */
    static ValvinoPlugin core() {
        return core;
    }
}
