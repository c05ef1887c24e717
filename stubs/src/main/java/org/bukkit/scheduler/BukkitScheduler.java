package org.bukkit.scheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's scheduler, not the real thing. A tick is 1/20 s. */
public class BukkitScheduler {

    private final ExecutorService main = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private int queued;

    /** Runs the task on the server's main thread. */
    public void runTask(Plugin plugin, Runnable task) {
        queue(main, task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        queue(async, task);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    private synchronized void queue(Executor executor, Runnable task) {
        queued++;
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                finished();
            }
        });
    }

    private synchronized void finished() {
        queued--;
        notifyAll();
    }

    /** Waits, ten seconds at most, until every queued task, and each that it queued, has run. */
    public synchronized void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (queued > 0 && System.currentTimeMillis() < end) {
            wait(100);
        }
    }

    /** Stops the threads and the timers. */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
