/*
 * Calls TimerClient objects back at set times from one background thread, keeping pending
 * TimerEntry records in a singly linked list sorted by due time. Callers add or remove entries
 * under the object's lock. The first add starts the worker thread, and later adds notify it so it
 * works out its wait again. The worker sleeps until the head entry is due, takes off every entry
 * whose time has passed, and calls acmeAlarm outside the lock. A positive return reschedules the
 * same entry at that absolute time, unless remove cleared current during the callback.
 */
package netscape.netcast;

import marimba.util.ThreadUtil;

public class NSTimer implements Runnable {
    /**
     * Instance created when the class loads; it starts no thread until its first add.
     */
    public static NSTimer master = new NSTimer();

    /**
     * Head of the pending list, kept in ascending tm order; the worker only looks at this entry to
     * decide how long to wait.
     */
    TimerEntry first;
    /**
     * Entry whose callback is running right now; remove sets it to null so that run will not
     * reschedule it.
     */
    TimerEntry current;
    /**
     * Worker thread, or null when none is running; run sets it back to null when it exits.
     */
    Thread thread;

    public void add(TimerClient client) {
        // Schedules the client at the current time with a null arg, so the worker fires it on its
        // next pass.
        add(client, System.currentTimeMillis(), null);
    }

    public void add(TimerClient client, long tm, Object arg) {
        System.out.println("ADD: " + client);

        TimerEntry entry = new TimerEntry();
        entry.tm = tm;
        entry.client = client;
        entry.arg = arg;
        add(entry);
    }

    /**
     * An entry is identified by its client and arg, both compared by reference, so adding the same
     * pair again moves the existing entry instead of making a second one.
     */
    synchronized void add(TimerEntry entry) {
        TimerEntry	prev = null;
        TimerEntry	e = first;

        // Find the old entry, if it exists and remove it
        while(e != null) {
            if (e.client == entry.client && e.arg == entry.arg) {
                if (prev != null)
                    prev.next = e.next;
                else
                    first = e.next;
                break;
            }
            prev = e;
            e = e.next;
        }

        // Figure out where to put the entry
        if ((first == null) || (first.tm > entry.tm)) {
            entry.next = first;
            first = entry;
        } else {
            prev = first;
            // The new entry goes after every entry with an equal or earlier time, so equal times
            // fire in the order they were added; e.g. with times 5, 7, 7 a new 7 lands after both
            // 7s.
            while ((prev.next != null) && (entry.tm >= prev.next.tm)) {
                prev = prev.next;
            }
            entry.next = prev.next;
            prev.next = entry;
        }

        // The new entry may be due sooner than the old head, so a running worker is woken from
        // wait to work out its delay again.
        if (thread == null) {
            thread = ThreadUtil.forkSystem("NSTimer", this);
        } else {
            notify();
        }
    }

    public void remove(TimerClient client) {
        remove (client, null);
    }

    synchronized public void remove(TimerClient client, Object arg) {
        System.out.println("REMOVE: " + client);

        // Clearing current stops an in-flight callback for this client from being rescheduled;
        // this test matches on the client alone, whatever the arg.
        if (current != null && client == current.client) {
            current = null;
        }

        // Only the first match is unlinked, since add keeps at most one entry for each client and
        // arg pair.
        if(first != null) {
            if (first.client == client && first.arg == arg) {
                first = first.next;
                notify();
                return;
            }
            TimerEntry e = first;
            while (e.next != null) {
                if ((e.next.client == client) && (e.next.arg == arg)) {
                    e.next = e.next.next;
                    notify();
                    return;
                }
                e = e.next;
            }
        }
    }

    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    // Figure out how much time to sleep
                    if (first != null) {
                        // delta is the time until the head is due; e.g. head tm 10000 and now 9400
                        // gives a 600 ms wait, which notify from add or remove can cut short.
                        long delta = first.tm - System.currentTimeMillis();
                        if (delta > 0) {
                            System.out.println("Waiting: " + delta);
                            wait(delta);
                        } else {
                            // The head is already due, so the worker pauses 20 ms and then falls
                            // through to the firing loop.
                            Thread.sleep(20);
                        }
                    } else {
                        // With nothing scheduled the worker idles up to one second; if the list is
                        // still empty it clears thread and exits, so the next add forks a new
                        // worker.
                        wait(1000);

                        // Check for death
                        if (first == null) {
                            System.out.println("Stop the clock!");
                            thread = null;
                            break;
                        }
                        continue;
                    }
                }
                // now is read once per pass, so an entry added during a callback with a later time
                // waits for the next pass.
                long now = System.currentTimeMillis();

                while (true) {
                    TimerEntry	entry;
                    synchronized (this) {
                        if ((first == null) || (first.tm > now)) {
                            break;
                        }
                        System.out.println("click: " + first.client);
                        // The entry is unlinked and marked current under the lock; the callback
                        // then runs without the lock, so a client may call add or remove from
                        // inside acmeAlarm.
                        entry = current = first;
                        first = first.next;
                        entry.next = null;
                        System.out.println("past click");
                    }

                    Thread.yield();
                    try {
                        System.out.println("before alarm");
                        // acmeAlarm receives the entry's scheduled time, not the actual time, and
                        // returns an absolute next time or a value of 0 or less.
                        long	amt = entry.client.acmeAlarm(entry.tm, entry.arg);
                        System.out.println("past alarm");
                        synchronized (this) {
                            // Rescheduling goes through add, which puts the entry back in sorted
                            // order; current being null means remove ran for this client during
                            // the callback.
                            if ((current != null) && (amt > 0)) {
                                entry.tm = amt;
                                add(entry);
                            }
                        }
                    } catch (ThreadDeath t) {
                        // ThreadDeath is rethrown so that stopping the thread still ends the
                        // worker; any other failure is printed and the loop goes on.
                        throw t;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    current = null;
                }
            }
        } catch (InterruptedException e) {
            // ignored
        }
    }
}
