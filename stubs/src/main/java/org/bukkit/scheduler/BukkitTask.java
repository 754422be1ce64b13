// Stand-in for the Paper server: a task that the scheduler holds.
package org.bukkit.scheduler;

public interface BukkitTask {
}
