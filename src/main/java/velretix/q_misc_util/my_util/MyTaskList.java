/*
 * Tasks waiting for the next time their owner processes the list (the client task list runs once
 * a client tick). A task added while the list runs waits for the next run.
 */
package velretix.q_misc_util.my_util;

import java.util.ArrayList;
import java.util.List;

public class MyTaskList {
    private final List<Runnable> tasks = new ArrayList<>();

    public synchronized void addTask(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs, in order, every task added before this call.
     */
    public void processTasks() {
        List<Runnable> now;
        synchronized (this) {
            now = List.copyOf(tasks);
            tasks.clear();
        }
        now.forEach(Runnable::run);
    }

    /**
     * Drops every waiting task without running it.
     */
    public synchronized void forceClearTasks() {
        tasks.clear();
    }
}
