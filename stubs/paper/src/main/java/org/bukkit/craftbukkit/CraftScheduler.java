/*
 * Only runTask, runTaskLater and runTaskAsynchronously are offered, and their plugin argument is
 * ignored. A null or disabled plugin is therefore accepted, where Bukkit's scheduler throws for
 * both.
 */
package org.bukkit.craftbukkit;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in scheduler: one server thread that runs due tasks every 50 ms tick, and a pool for
 * asynchronous tasks.
 */
public class CraftScheduler implements BukkitScheduler {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final AtomicInteger ids = new AtomicInteger();
    private final Thread thread;
    private volatile long currentTick;
    private volatile boolean running = true;

    public CraftScheduler() {
        thread = new Thread(this::loop, "Server thread");
    }

    public void start() {
        thread.start();
    }

    public boolean isServerThread() {
        return Thread.currentThread() == thread;
    }

    private void loop() {
        while (running) {
            long started = System.currentTimeMillis();
            currentTick++;
            while (true) {
                Task task;
                synchronized (queue) {
                    task = queue.peek();
                    if (task == null || task.dueTick > currentTick) {
                        break;
                    }
                    queue.poll();
                }
                if (!task.cancelled) {
                    try {
                        task.runnable.run();
                    } catch (Throwable e) {
                        LOGGER.log(Level.WARNING, "Task #" + task.id + " generated an exception", e);
                    }
                }
            }
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - started)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Stops the tick loop after the current tick, then waits for asynchronous tasks.
     */
    public void stop() throws InterruptedException {
        running = false;
        if (!isServerThread()) {
            thread.join();
        }
        async.shutdown();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(ids.incrementAndGet(), runnable, currentTick + Math.max(1, delay));
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(ids.incrementAndGet(), runnable, 0);
        async.execute(() -> {
            if (!task.cancelled) {
                runnable.run();
            }
        });
        return task;
    }

    private static final class Task implements BukkitTask, Comparable<Task> {

        private final int id;
        private final Runnable runnable;
        private final long dueTick;
        private volatile boolean cancelled;

        private Task(int id, Runnable runnable, long dueTick) {
            this.id = id;
            this.runnable = runnable;
            this.dueTick = dueTick;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int compareTo(Task other) {
            return dueTick != other.dueTick ? Long.compare(dueTick, other.dueTick) : Integer.compare(id, other.id);
        }
    }
}
