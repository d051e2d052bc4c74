// Stand-in for the Bukkit API: sync tasks run in the server's tick loop, async ones on other threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(task, 0, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, period, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(task, 0, -1, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, period, true);
    }

    /**
     * None of the run methods passes its plugin on, so any plugin is accepted here, while Bukkit
     * throws for a null plugin and for one that is disabled.
     */
    private BukkitTask add(Runnable run, long delay, long period, boolean async) {
        Task task = new Task(run, tick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    /** Runs what is due; the server calls this once a tick on its main thread. */
    public void tick() {
        tick++;
        for (Task task : tasks) {
            if (task.next > tick) continue;
            if (task.period > 0) task.next = tick + task.period; else tasks.remove(task);
            if (task.async) async.execute(task); else task.run();
        }
    }

    private final class Task implements BukkitTask, Runnable {
        final Runnable run;
        final long period;
        final boolean async;
        long next;

        Task(Runnable run, long next, long period, boolean async) {
            this.run = run;
            this.next = next;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }

        @Override
        public void run() {
            try {
                run.run();
            } catch (Throwable e) {
                Logger.getLogger("").log(Level.WARNING, "A task generated an exception", e);
            }
        }
    }
}
