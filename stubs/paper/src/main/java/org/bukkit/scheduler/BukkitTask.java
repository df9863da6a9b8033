package org.bukkit.scheduler;

/**
 * Stand-in: a scheduled task.
 */
public interface BukkitTask {

    int getTaskId();

    void cancel();
}
