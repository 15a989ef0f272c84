package marimba.castanet.util;

/**
 * A pool of threads that offers a few simple management and configuration
 * facilities. Subclasses may specialize runClient (which by default just
 * calls run).
 */

public class ThreadPool implements Runnable {
    /**
     * Idle pool threads run at this priority; each runnable's own priority applies only while it
     * runs.
     */
    static final int POOL_PRIORITY = 6;
    static final int DEFAULT_TIMEOUT = 2000;

    ThreadGroup group;
    String name;
    int nThreads;
    int maxThreads;
    int timeout;
    ThreadPoolEntry waiting;
    ThreadPoolEntry ready;
    ThreadPoolEntry running;

    /**
     * Threads are created to service Runnables that are passed to
     * run(). Entries in the pool live for at most a specified period of
     * time. Threads are created as needed, up to a specified maximum
     * number of concurrent executions. When idle, the number of maintained
     * threads is left at zero.
     *
     * @param name  Name of thread.
     * @param maxThreads  Maximum number of parallel threads to execute.
     */
    public ThreadPool(String name, int maxThreads) {
        this.name = name;
        this.maxThreads = maxThreads;
        this.timeout = DEFAULT_TIMEOUT;
        group = Thread.currentThread().getThreadGroup();
        // Climbs to the group just below the root, so pool threads do not belong to the caller's
        // own group.
        while ((group.getParent() != null)
                   && (group.getParent().getParent() != null)) {
            group = group.getParent();
        }
    }

    /**
     * Threads are created to service Runnables that are passed to add or run.
     * Entries in the pool live for at most a specified period of time.
     * Threads are created as needed, up to a specified maximum number of
     * concurrent executions. When idle, the number of maintained threads is
     * left at zero.
     *
     * @param group  Thread group that every created thread will belong to.
     * @param name  Name of thread.
     * @param maxThreads  Maximum number of parallel threads to execute.
     * @param timeout  Time, in milliseconds, for which every maintained
     * thread will remain alive.
     */
    public ThreadPool(ThreadGroup group, String name, int maxThreads,
                      int timeout) {
        this.group = group;
        this.name = name;
        this.maxThreads = maxThreads;
        this.timeout = timeout;
    }

    /**
     * Sets the maximum number of concurrent threads.
     *
     * @param maxThreads  Maximum number of parallel threads to execute.
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Executes a runnable as soon as a pool thread is free, regardless of
     * what else is running at its address. A new thread is started when
     * every existing thread is busy.
     *
     * @param runnable  The item to execute.
     * @param address  Address of this runnable.
     * @param name  A name for the runnable while it's running.
     * @param priority  Thread priority while the runnable is running.
     */
    public synchronized void run(Runnable runnable, Object address,
                                 String name, int priority) {
        // Entries given to run() go to the ready list and ignore maxThreads and address exclusion;
        // the list is LIFO.
        this.ready = new ThreadPoolEntry(runnable, address, name, priority,
                                         this.ready);
        int activeThreads = 0;
        for (ThreadPoolEntry entry = running;
                 entry != null;
                 entry = entry.next, activeThreads++) {
            // counting active threads
        }

        // A new thread starts only when every pool thread is busy; otherwise an idle one is woken.
        if (nThreads == activeThreads) {
            Thread thread = new Thread(group, this, this.name);
            thread.setPriority(POOL_PRIORITY);
            thread.start();
            nThreads++;
        } else {
            notify();
        }
    }

    /**
     * Adds a runnable to the waiting queue. The runnable will not be
     * executed while another runnable with the same address is running.
     *
     * @param runnable  The item to execute.
     * @param address  Address of this thread, so others can reliably
     * see if it's running or not.
     * @param name  A name for the runnable while it's running.
     * @param priority Priority of the runnable for queue sorting (lower is
     * processed first).
     */
    public synchronized void add(Runnable runnable, Object address,
                                 String name, int priority) {
        ThreadPoolEntry entry = new ThreadPoolEntry(runnable, address, name,
                                                    priority, null);

        if (waiting == null) {
            waiting = entry;
        } else if (waiting.priority > priority) {
            entry.next = waiting;
            waiting = entry;
        } else {
            ThreadPoolEntry prev = waiting;

            while ((prev.next != null) && (prev.next.priority <= priority)) {
                prev = prev.next;
            }
            entry.next = prev.next;
            prev.next = entry;
        }

        // A thread is started or woken only if no other entry with the same address is running.
        if (runnable(entry)) {
            if (nThreads < maxThreads) {
                Thread thread = new Thread(group, this, this.name);
                thread.setPriority(POOL_PRIORITY);
                thread.start();
                nThreads++;
            } else {
                notify();
            }
        }
    }

    /**
     * Removes a runnable. The runnable will not be removed if it is already
     * running or has finished, and false will be returned. But if it hasn't
     * started and is in the queue, it will be removed and true will be
     * returned.
     *
     * @param runnable  The item to remove.
     */
    public synchronized boolean remove(Runnable runnable) {
        if (waiting == null) {
            return false;
        }
        if (waiting.client == runnable) {
            waiting = waiting.next;
            return true;
        } else {
            ThreadPoolEntry prev = waiting;
            while (prev.next != null) {
                if (prev.next.client == runnable) {
                    prev.next = prev.next.next;
                    return true;
                }
                prev = prev.next;
            }
        }
        return false;
    }

    /**
     * Takes a waiting entry that has an address and determines if there are
     * entries running at the same address or not.
     *
     * @param entry  The item to look at.
     */
    boolean runnable(ThreadPoolEntry entry) {
        if (entry.unit == null) {
            return true;
        } else {
            ThreadPoolEntry search = running;
            while (search != null) {
                // Addresses match by identity, not equals().
                if (search.unit == entry.unit) {
                    return false;
                }
                search = search.next;
            }
            return true;
        }
    }

    /**
     * Returns the next runnable entry if one is ready or null if none.
     */
    ThreadPoolEntry getEntry() {
        // Ready entries always take precedence over waiting ones.
        if (ready != null) {
            ThreadPoolEntry entry = ready;
            ready = entry.next;
            return entry;
        } else if (waiting != null) {
            ThreadPoolEntry entry = waiting;
            if (runnable(entry)) {
                // possible special case of the prevailing search, but
                // this way it never even initializes the sliding entry.
                waiting = entry.next;
                return entry;
            } else {
                ThreadPoolEntry prev = entry;
                entry = entry.next;
                while (entry != null) {
                    if (runnable(entry)) {
                        prev.next = entry.next;
                        return entry;
                    } else {
                        prev = entry;
                        entry = entry.next;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Server thread main loop.
     */
    public void run() {
        Thread thread = Thread.currentThread();

        ThreadPoolEntry entry = null;
        while (true) {
            synchronized (this) {
                if (entry != null) {
                    // The finished entry is unlinked from running before choosing the next, so its
                    // address is free for waiting entries.
                    if (running != entry) {
                        ThreadPoolEntry search = running;
                        while (search.next != entry) {
                            search = search.next;
                        }
                        search.next = entry.next;
                    } else {
                        running = running.next;
                    }
                }

                if ((entry = getEntry()) == null) {
                    try {
                        // An idle thread waits up to timeout ms, then exits if still no work,
                        // letting the pool shrink to zero.
                        wait(timeout);
                    } catch (InterruptedException e) {
                        nThreads--;
                            return;
                    }
                    if ((entry = getEntry()) == null) {
                        nThreads--;
                        return;
                    }
                }
                entry.next = running;
                running = entry;
            }

            try {
                thread.setName(entry.name);
                thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, entry.priority)));
                runClient(entry.client);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                thread.setPriority(POOL_PRIORITY);
                thread.setName(name);
            }
        }
    }

    /**
     * Runs a client on a pool thread; subclasses may override.
     * @param r Runnable.
     */
    protected void runClient(Runnable r) {
        r.run();
    }
}
