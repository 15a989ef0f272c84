/*
 * Runs scheduled callbacks. Each Timer keeps a list of entries ordered by due time, plus one
 * background thread, started on demand, that waits for the earliest entry. The thread calls the
 * entry's client tick outside the lock and requeues the entry when tick returns a positive time.
 * An entry is identified by its client and argument objects, compared by identity, so adding the
 * same pair again replaces the earlier schedule. Every Timer also joins a static registry, so
 * flush can drop entries and timers whose classes come from a given class loader.
 */
package marimba.util;

public
class Timer implements Runnable {

    /**
     * Shared instance; constructing it registers it like any other Timer.
     */
    public static final Timer master = new Timer();
    Timer next;

    TimerEntry first;
    /**
     * The entry whose tick is in progress; remove clears it so the entry is not requeued
     * afterward.
     */
    TimerEntry current;
    Thread thread;

    public
    Timer() {
        addTimer(this);
    }

    public void
    add(TimerClient client) {
        // Schedules the client to run at once, with a null argument.
        add(client, System.currentTimeMillis(), null);
    }
    
    public void
    add(TimerClient client, long tm, Object arg) {
        TimerEntry entry = new TimerEntry();
        entry.tm = tm;
        entry.client = client;
        entry.arg = arg;
        add(entry);
    }

    synchronized void
    add(TimerEntry entry) {
        TimerEntry current;
        TimerEntry prev = null;
        // First unlinks any listed entry with the same client and arg, so a pair is queued in the
        // list at most once.
        for (current = first; current != null; current = current.next) {
            if ((current.client == entry.client) && (current.arg == entry.arg)) {
                if (prev != null) {
                    prev.next = current.next;
                } else {
                    first = current.next;
                }
                break;
            }
            prev = current;
        }
        if (first == null || first.tm > entry.tm) {
            entry.next = first;
            first = entry;
        } else {
            current = first;
            while (current.next != null) {
                // A new entry goes after entries with the same time, so equal times run in the
                // order added: with times 100, 200, 200, a new 200 lands after the second 200.
                if (entry.tm < current.next.tm) {
                    break;
                }
                current = current.next;
            }
            entry.next = current.next;
            current.next = entry;
        }
        // The thread starts on the first add when none is running; otherwise notify wakes it to
        // recompute its wait for a possibly earlier head.
        if (thread == null) {
            thread = ThreadUtil.forkSystem("Timer", this);
        } else {
            notify();
        }
    }

    public void
    remove(TimerClient client) {
        remove(client, null);
    }

    public synchronized void
    remove(TimerClient client, Object arg) {
        // If the entry is mid-tick, clearing current is all that is done; the list is not
        // searched.
        if ((current != null) && (current.client == client) && (current.arg == arg)) {
            current = null;
            notify();
        } else if (first != null) {
            if ((first.client == client) && (first.arg == arg)) {
                first = first.next;
                notify();
                return;
            }
            for (TimerEntry current = first; current.next != null; current = current.next) {
                if ((current.next.client == client) && (current.next.arg == arg)) {
                    current.next = current.next.next;
                    notify();
                    break;
                }
            }
        }
    }

    public
    void run() {
        try {
            while (true) {
                synchronized (this) {
                    if (first == null) {
                        // After a second with an empty list the thread clears its field and ends,
                        // and the next add starts a fresh one.
                        wait(1000);
                        if (first == null) {
                            thread = null;
                            break;
                        }
                    }
                    long wait = first.tm - System.currentTimeMillis();
                    if (wait > 0) {
                        wait(wait);
                    } else {
                        Thread.sleep(20);
                    }
                }
                // Every entry due at this moment is popped in turn, one per lock hold, so add and
                // remove can run between ticks and from inside tick.
                long time = System.currentTimeMillis();
                while (true) {
                    TimerEntry cntry;
                    synchronized (this) {
                        if ((first != null) && (first.tm <= time)) {
                            cntry = current = first;
                            first = first.next;
                            cntry.next = null;
                        } else {
                            break;
                        }
                    }
                    Thread.yield();
                    try {
                        long tick = cntry.client.tick(cntry.tm, cntry.arg);
                        // tick returns the next due time: a positive value requeues the entry at
                        // that time, while zero or less drops it, as does a remove during the
                        // tick.
                        if (tick > 0) {
                            synchronized (this) {
                                if (current != null) {
                                    cntry.tm = tick;
                                    add(cntry);
                                }
                            }
                        }
                    } catch (ThreadDeath t) {
                        // ThreadDeath is rethrown so the thread can stop; other throwables are
                        // printed and the loop goes on to the next entry.
                        throw t;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    current = null;
                }
            }
        } catch (InterruptedException e) {}
    }

    static Timer firstTimer;

    static synchronized void
    addTimer(Timer tmr) {
        tmr.next = firstTimer;
        firstTimer = tmr;
    }

    static synchronized void
    removeTimer(Timer tmr) {
        if (firstTimer == tmr) {
            firstTimer = tmr.next;
        } else if (firstTimer != null) {
            Timer current = firstTimer;
            while (current.next != null) {
                if (current.next == tmr) {
                    current.next = tmr.next;
                    break;
                }
                current = current.next;
            }
        }
    }
    
    public static synchronized void
    flush(ClassLoader cl) {
        Timer curr = firstTimer;
        while (curr != null) {
            synchronized (curr) {
                TimerEntry entry = curr.first;
                while (entry != null) {
                    // next is read before remove unlinks the entry.
                    TimerEntry next = entry.next;
                    if (entry.client.getClass().getClassLoader() == cl) {
                        curr.remove(entry.client, entry.arg);
                    }
                    entry = next;
                }
                if ((curr.current != null) && 
                        (curr.current.client.getClass().getClassLoader() == cl)) {
                    curr.current = null;
                }
            }
            Timer next = curr.next;
            // A Timer whose own class came from cl is also dropped from the registry after its
            // entries are cleared.
            if (curr.getClass().getClassLoader() == cl) {
                removeTimer(curr);
            }
            curr = next;
        }
    }
}
