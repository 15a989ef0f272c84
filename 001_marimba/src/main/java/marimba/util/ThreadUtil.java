package marimba.util;

/**
 * Thread helpers.
 */
public class ThreadUtil {
    /**
     * Creates a thread in the top (system) thread group, starts it and
     * returns it. The thread does not belong to the caller's group, so it
     * outlives that group.
     */
    public static Thread forkSystem(String name, Runnable r) {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // Climbs to the group with no parent, the root of the group tree.
        while (group.getParent() != null) {
            group = group.getParent();
        }
        // The new thread takes its daemon state and priority from the current thread.
        Thread thread = new Thread(group, r, name);
        thread.start();
        return thread;
    }
}
