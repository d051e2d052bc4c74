package org.valvino.skript;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the Bukkit event bus with each TPS sample taken by {@link TpsMonitor}. Skript's
 * {@code valvino tps drop} event listens for it.
 */
public final class ValvinoTpsEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final double tps;

    public ValvinoTpsEvent(double tps) {
        this.tps = tps;
    }

    public double getTps() {
        return tps;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method to register listeners, so it must return the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
