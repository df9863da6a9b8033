package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in: runs tasks on the server thread by ticks of 50 ms, or beside it.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
