package org.valvino.skript;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lightweight TPS sampler. Every 100 ticks it measures the real time those ticks took and turns that
 * into a TPS figure, which the TPS-drop event and the {@code valvino tps} expression both read from.
 */
public final class TpsMonitor implements Runnable {
    private static final int SAMPLE_TICKS = 100;
    private static final double FULL_SPEED = 20.0;

    /**
     * This field is static and volatile, so every reader sees the latest sample from any thread.
     */
    private static volatile double current = FULL_SPEED;

    private BukkitTask task;
    private int ticks;
    private long since;

    public static double current() {
        return current;
    }

    public void start(Plugin plugin) {
        since = System.nanoTime();
        // This runs every tick, starting one tick after start.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // The value resets to full speed so readers never keep a stale low figure after stop.
        current = FULL_SPEED;
    }

    @Override
    public void run() {
        ticks++;
        if (ticks < SAMPLE_TICKS) return;
        long now = System.nanoTime();
        // For example, 100 ticks taking 5.5 s give 18.18 TPS.
        double seconds = (now - since) / 1e9;
        since = now;
        int counted = ticks;
        ticks = 0;
        // A non-positive interval would divide by zero, so it counts as full speed.
        double measured = seconds <= 0 ? FULL_SPEED : counted / seconds;
        // Round to two decimals and cap at full speed.
        current = Math.min(FULL_SPEED, Math.round(measured * 100.0) / 100.0);
        Bukkit.getPluginManager().callEvent(new ValvinoTpsEvent(current));
    }
}
