// Stand-in for the Paper server: its scheduler. Whoever calls tick is the main thread: the console
// does 20 times a second, and the tests do it themselves to move time on.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {

    private record Task(Runnable run, long due, boolean async) implements BukkitTask {
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Server worker");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;

    /** Moves one tick on: due tasks run here, asynchronous ones on a worker thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.due() <= tick && due.add(task));
        }
        for (Task task : due) {
            if (task.async()) {
                workers.execute(task.run());
                continue;
            }
            try {
                task.run().run();
            } catch (RuntimeException error) {
                Logger.getLogger("Server").log(Level.WARNING, "A task failed", error);
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    private synchronized BukkitTask add(Runnable run, long delay, boolean async) {
        Task task = new Task(run, tick + Math.max(1, delay), async);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(task, 1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(task, delay, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(task, 1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(task, delay, true);
    }
}
