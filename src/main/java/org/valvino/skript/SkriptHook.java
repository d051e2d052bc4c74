/*
 * Hooks the plugin into Skript and bridges the plugin's callbacks to Bukkit events. enable hands
 * the plugin to Bridge, registers the add-on, its effects, three events and its expressions,
 * starts a TpsMonitor, and subscribes two listeners that re-fire error blocks and status signals
 * as Bukkit events on the main thread. disable undoes this in reverse: it removes both listeners,
 * stops the monitor and clears Bridge. The listener and monitor objects are kept in fields so
 * disable can hand back the same instances; its null checks let it run even if enable never
 * finished.
 */
package org.valvino.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.ExpressionType;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.valvino.bukkit.ValvinoPlugin;
import org.valvino.core.ErrorBlock;

/**
 * The Skript half of the add-on. It registers every effect / event / expression, starts the TPS
 * monitor and forwards error and status signals from the plugin as Bukkit events.
 */
public final class SkriptHook {
    /**
     * The plugin instance used for addon registration, scheduling tasks and adding or removing
     * listeners.
     */
    private final ValvinoPlugin core;
    /**
     * These three fields stay null until enable reaches them, which is why disable checks each
     * one.
     */
    private TpsMonitor monitor;
    private Consumer<ErrorBlock> errors;
    private Consumer<ValvinoPlugin.Signal> signals;

    public SkriptHook(ValvinoPlugin core) {
        this.core = core;
    }

    public void enable() {
        Bridge.set(core);
        Skript.registerAddon(core);

        Skript.registerEffect(EffSendAlert.class, EffSendAlert.PATTERN);
        Skript.registerEffect(EffSendError.class, EffSendError.PATTERN);
        Skript.registerEffect(EffShareLog.class, EffShareLog.PATTERN);
        Skript.registerEffect(EffDeleteLog.class, EffDeleteLog.PATTERN);

        Skript.registerEvent("Valvino TPS Drop", EvtValvinoTps.class, ValvinoTpsEvent.class,
                EvtValvinoTps.PATTERN)
                .description("Runs once when the TPS falls below the number you give (15 if you give none).",
                        "It runs again only after the TPS has recovered and dropped again.")
                .examples(
                        "on valvino tps drop below 15:",
                        "    send valvino tps alert \"TPS is %valvino tps%\"")
                .since("1.2.0");

        Skript.registerEvent("Valvino Status", EvtValvinoSignal.class, ValvinoSignalEvent.class,
                EvtValvinoSignal.PATTERN)
                .description("Runs when the server connects to valvino, loses its key, shares a log, or"
                                + " cannot send to valvino.",
                        "A failed send runs this at most once every 30 seconds.")
                .examples(
                        "on valvino log shared:",
                        "    broadcast \"Log ready: %valvino link%\"")
                .since("1.2.0");

        Skript.registerEvent("Valvino Error Detected", EvtValvinoError.class, ValvinoErrorEvent.class,
                EvtValvinoError.PATTERN)
                .description("Runs when valvino finds an error in the server log.")
                .examples(
                        "on valvino error detected:",
                        "    send valvino alert the valvino error summary")
                .since("1.2.0");

        Skript.registerExpression(ExprTps.class, Number.class, ExpressionType.SIMPLE,
                ExprTps.PATTERN);
        Skript.registerExpression(ExprErrorText.class, String.class, ExpressionType.SIMPLE,
                ExprErrorText.PATTERN);
        Skript.registerExpression(ExprLogInfo.class, String.class, ExpressionType.SIMPLE,
                ExprLogInfo.PATTERN);
        Skript.registerExpression(ExprLogProblems.class, Number.class, ExpressionType.SIMPLE,
                ExprLogProblems.PATTERN);
        Skript.registerExpression(ExprWebhooks.class, String.class, ExpressionType.SIMPLE,
                ExprWebhooks.PATTERN);

        // The monitor counts ticks and, every 100 ticks, stores a TPS figure and fires the
        // ValvinoTpsEvent that the TPS-drop event above handles.
        monitor = new TpsMonitor();
        monitor.start(core);

        errors = new Consumer<ErrorBlock>() {
            @Override public void accept(final ErrorBlock block) {
                // Fire on the Bukkit main thread.
                Bukkit.getScheduler().runTask(core, new Runnable() {
                    @Override public void run() {
                        Bukkit.getPluginManager().callEvent(
                                new ValvinoErrorEvent(block.summary, block.text));
                    }
                });
            }
        };
        // The listener is stored in a field because removeErrorListener in disable needs this same
        // instance.
        core.addErrorListener(errors);

        signals = new Consumer<ValvinoPlugin.Signal>() {
            @Override public void accept(final ValvinoPlugin.Signal signal) {
                // Same main-thread hop as for errors; each signal's kind, upload and reason are
                // passed into a new ValvinoSignalEvent.
                Bukkit.getScheduler().runTask(core, new Runnable() {
                    @Override public void run() {
                        Bukkit.getPluginManager().callEvent(new ValvinoSignalEvent(
                                signal.kind, signal.upload, signal.reason));
                    }
                });
            }
        };
        core.addSignalListener(signals);
    }

    public void disable() {
        // Listeners are removed before the monitor stops, so no further error or signal events are
        // scheduled during shutdown.
        if (errors != null) core.removeErrorListener(errors);
        if (signals != null) core.removeSignalListener(signals);
        // stop cancels the timer task and resets the stored TPS to 20, so later reads do not see a
        // stale low value.
        if (monitor != null) monitor.stop();
        // Clears the plugin that enable handed to Bridge on its first step.
        Bridge.set(null);
    }
}
