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
    private final ValvinoPlugin core;
    private TpsMonitor monitor;
    private Consumer<ErrorBlock> errors;
    private Consumer<ValvinoPlugin.Signal> signals;

    public SkriptHook(ValvinoPlugin core) {
        this.core = core;
    }

    public void enable() {
        // Bridge is set before any syntax is registered and cleared again in disable.
        Bridge.set(core);
        Skript.registerAddon(core);

        // Parse marks combine, so the alert kind uses multiples of 8 and the level uses 1 to 3 in
        // the low bits, and the two never overlap. For example, a crash alert as error gives 16
        // and 3, which is 19. With no level given, only the kind remains.
        Skript.registerEffect(EffSendAlert.class,
                "(send|post) valvino (0¦alert|8¦tps alert|16¦crash alert|24¦start alert|32¦stop alert)"
                        + " %string% [with message %-string%] [as (1¦info|2¦warning|3¦error)]"
                        + " [(to|via) webhook[s] %-strings%]");
        Skript.registerEffect(EffSendError.class,
                "(send|post) valvino error %string% [(to|via) webhook[s] %-strings%]");
        Skript.registerEffect(EffShareLog.class,
                "share valvino log [(named|file) %-string%]");
        Skript.registerEffect(EffDeleteLog.class,
                "delete valvino log %string%");

        Skript.registerEvent("Valvino TPS Drop", EvtValvinoTps.class, ValvinoTpsEvent.class,
                "valvino tps (drop|dip) [below %-number%]")
                .description("Runs once when the TPS falls below the number you give (15 if you give none).",
                        "It runs again only after the TPS has recovered and dropped again.")
                .examples(
                        "on valvino tps drop below 15:",
                        "    send valvino tps alert \"TPS is %valvino tps%\"")
                .since("1.2.0");

        // Marks 0 to 3 select the signal kind that the event matches.
        Skript.registerEvent("Valvino Status", EvtValvinoSignal.class, ValvinoSignalEvent.class,
                "valvino (0¦connected|1¦disconnected|2¦log shared|3¦send failed)")
                .description("Runs when the server connects to valvino, loses its key, shares a log, or"
                                + " cannot send to valvino.",
                        "A failed send runs this at most once every 30 seconds.")
                .examples(
                        "on valvino log shared:",
                        "    broadcast \"Log ready: %valvino link%\"")
                .since("1.2.0");

        Skript.registerEvent("Valvino Error Detected", EvtValvinoError.class, ValvinoErrorEvent.class,
                "valvino error [detected|found]")
                .description("Runs when valvino finds an error in the server log.")
                .examples(
                        "on valvino error detected:",
                        "    send valvino alert the valvino error summary")
                .since("1.2.0");

        Skript.registerExpression(ExprTps.class, Number.class, ExpressionType.SIMPLE,
                "[the] [current] valvino tps");
        Skript.registerExpression(ExprErrorText.class, String.class, ExpressionType.SIMPLE,
                "[the] valvino error (0¦summary|1¦text)");
        Skript.registerExpression(ExprLogInfo.class, String.class, ExpressionType.SIMPLE,
                "[the] [last] valvino (0¦link|1¦log id|2¦raw link|3¦failure reason)");
        Skript.registerExpression(ExprLogProblems.class, Number.class, ExpressionType.SIMPLE,
                "[the] [last] valvino problem count");
        Skript.registerExpression(ExprWebhooks.class, String.class, ExpressionType.SIMPLE,
                "[all] [the] valvino webhooks");

        // The sampler starts only after every syntax element is registered.
        monitor = new TpsMonitor();
        monitor.start(core);

        // The listeners are kept in fields so disable can remove the exact instances it added.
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
        core.addErrorListener(errors);

        // Signals may arrive off the main thread, so each one is handed to the scheduler before
        // the event is called.
        signals = new Consumer<ValvinoPlugin.Signal>() {
            @Override public void accept(final ValvinoPlugin.Signal signal) {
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

    /**
     * Each step is null-checked because enable may have stopped partway. Listeners are removed
     * before the monitor stops, and Bridge is cleared last.
     */
    public void disable() {
        if (errors != null) core.removeErrorListener(errors);
        if (signals != null) core.removeSignalListener(signals);
        if (monitor != null) monitor.stop();
        Bridge.set(null);
    }
}
