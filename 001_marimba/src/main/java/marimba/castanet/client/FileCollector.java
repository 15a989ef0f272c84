package marimba.castanet.client;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import marimba.util.Timer;
import marimba.util.TimerClient;

/**
   The background file collector.
   <p>
   The <tt>files/gc</tt> file of the workspace indicates that the
   collector needs to do a collection.  If that file exists when the
   collector is created, a full collection is done; otherwise only the
   candidate files that were added are checked.
   <p>
   <i>Note:</i> the gc file is <i>created</i> when necessary, but
   is <i>deleted</i> only when no work is pending, so that a crash
   leaves the file behind and triggers a full scan later.
   @see marimba.castanet.client.GCWorker
*/
final class
FileCollector implements TimerClient, CastanetConstants {
    /**
       Control debugging.
    */
    static final boolean debug = false;

    /**
       The time delay in milliseconds before launching the collector.
    */
    static final int GC_DELAY = 4000;

    /**
       The workspace.
    */
    CastanetWorkspace ws;

    /**
       The current file collector worker.
       This object is set when the GC runnable is pushed on the queue,
       and reset to <tt>null</tt> when it has finished.
    */
    GCWorker current;

    /**
       Candidate files added since the last collection, each mapped to
       a <tt>Boolean</tt> telling whether it was cached.
       <p>
       <i>Thread safety note:</i> do not access this object without
       holding the FileCollector instance's lock.
    */
    Hashtable known;

    /**
       Dirty counter.
       When it rises to 1 and no worker is running, the
       <tt>files/gc</tt> file is written to indicate a dirty state.
       The file is removed once the count falls back to 0.
    */
    int dirtyCount;

    /**
       Indicates a need to run the collector.
       This is set when new candidate files are added or a run is
       requested.
    */
    boolean dirty;

    /**
       Indicates a need to perform a full scan which overrides the
       <tt>known</tt> table.
       This is set if the <tt>gc</tt> file exists when the collector is
       created.
    */
    boolean fullRequired;

    /**
       Enable counter.  It starts at -1 (disabled); the collector is
       enabled when the counter is 0.
    */
    int enableCount = -1;

    /**
       The age limit for full collection scans.
    */
    int ageLimit;

    /**
       Construct a collector class.
       @param ageLimit The age limit in minutes.
    */
    FileCollector(CastanetWorkspace ws, int ageLimit) {
        this.ws = ws;
        // A gc file left over from an earlier run forces a full scan. This reads ws.files, so the
        // workspace must set it first.
        fullRequired = gcFile().exists();
        // Minutes become milliseconds, so 10 gives 600000.
        this.ageLimit = ageLimit * 60 * 1000;
    }

    /**
       Form the descriptor of the <tt>files/gc</tt> file.
       @return the gc file descriptor, never <tt>null</tt>
    */
    final File gcFile() {
        return new File(ws.files, "gc");
    }


    /**
       Create the <tt>gc</tt> file.
    */
    final void makeFile() {
        try {
            // Only the file's existence matters, so it is closed at once. If creation fails, the
            // file is missing and a crash would not force a full scan.
            ws.createFile(gcFile()).close();
        } catch (IOException ioExp) {
            // Ignore the failure.
        }
    }

    /**
       Delete the gc file if no work is pending.
    */
    private void nukeFile() {

        // We can nuke if fullRequired is not set, there is no worker
        // running, and the dirty count is 0.
        if (!fullRequired && current == null && dirtyCount == 0) {
            gcFile().delete();
        }
    }

    /**
       Change the dirty count and create or delete the gc file.
       @param delta Sign indicates an increment or a decrement.
    */
    synchronized void addDirty(int delta) {
        // Only the sign of delta counts: +5 adds one, and 0 counts as a decrement.
        dirtyCount += (delta > 0 ? 1 : -1);
        if (dirtyCount == 0) {
            nukeFile();
        } else if (dirtyCount == 1 && delta > 0 && current == null) {
            // The file is made only on the 0 to 1 step and only with no worker running. A running
            // worker has already made it in run().
            makeFile();
        }
    }

    /**
       Stop any running worker and schedule a fresh run.
    */
    synchronized void start() {
        if (current != null) {
            stop();
        }
        dirty = true;
        schedule();
    }

    /**
       Add a candidate file for collection.
       Directory nodes are broken up into their component files.
       Nothing is recorded while a full scan is required.
       @param node   The node being added.
       @param cached Indicates whether the file is cached.
    */
    synchronized void addCandidate(Index node, Boolean cached) {
        // While a full scan is pending, candidates are not recorded, since the sweep covers every
        // file.
        if (fullRequired || (node == null)) {
            return;
        }
        // The running worker iterates this same known table, so it is stopped before the table
        // changes.
        if (current != null) {
            stop();
        }

        // Mark the collector as dirty so a run is queued.
        dirty = true;

        // Does this index have children?
        if (node.isDirectory()) {
            Index[] children = node.children;
            for (int ix = node.nchildren ; --ix >= 0 ;) {
                addCandidate(children[ix], cached);
            }
            return;
        }

        if (known == null) {
            known = new Hashtable();
        }
        known.put(node, cached);
    }

    /**
       Ask the collector to abort if it's running, and wait for it.
       @see marimba.castanet.client.GCWorker#abort
    */
    synchronized void stop() {
        // The loop waits until finished() clears current and notifies. An interrupt leaves early,
        // and current may still be set.
        while (current != null) {
            if (!current.done) {
                current.abort = true;
            }
            try {
                wait();
            } catch (java.lang.InterruptedException itrExp) {
                break;
            }
        }
    }

    /**
       Schedule a run if one is needed.
    */
    synchronized void restart() {
        if (dirty) {
            schedule();
        }
    }

    /**
       Enable the threads to run.
    */
    synchronized void enable() {
        enableCount++;
        // Only a count of exactly 0 is enabled. A second enable without a disable makes it 1,
        // which counts as disabled.
        if (enableCount == 0) {
            // If dirty, schedule it.
            if (dirty) {
                schedule();
            } else if (fullRequired)
            // A pending full scan is started after one minute.
            {
                // A pending full scan waits 60000 ms instead of GC_DELAY.
                Timer.master.add(this, System.currentTimeMillis() + 60000, null);
            }
        }
    }

    /**
       Disable the threads.
    */
    synchronized void disable() {
        // The post-decrement means only the step from 0 to -1 stops the worker and the timer.
        if (enableCount-- == 0) {
            stop();
            unschedule();
        }
    }

    /**
       Check the enabled state.
       @return status of the collector.
    */
    boolean enabled() {
        return (enableCount != 0) ? false : true;
    }

    /**
       Called by a worker when it ends.  If it is the current worker
       and it completed, the collector state is reset.
       @see marimba.castanet.client.GCWorker#run
    */
    synchronized void finished(GCWorker gc) {
        // A worker that is no longer current changes no state, but waiters are still woken.
        if (gc == current) {
            current = null;
            // An aborted worker leaves dirty, fullRequired and the remaining candidates in place,
            // so restart can schedule another run.
            if (gc.done) {
                // last gc of known files done, so remove
                // GC file.
                if (dirtyCount == 0) {
                    gcFile().delete();
                }
                fullRequired = false;
                dirty = false;
                known = null;
            }
        }
        notifyAll();
    }

    /**
       Schedule a timer based push to start the GC collections.
    */
    private void schedule() {
        Timer.master.add(this, System.currentTimeMillis() + GC_DELAY, null);
    }

    /**
       Remove the pending timer.
    */
    private void unschedule() {
        Timer.master.remove(this);
    }

    /**
       Timer callback will start the <tt>GCWorker.</tt>
       @param last    Time this timer was supposed to be invoked.
       @param request Client request.
       @return The next time to be called, or -1 for none.
        @see marimba.castanet.client.GCWorker#run
    */
    public synchronized long tick(long last, Object request) {
        // We don't schedule if there are no possible files to erase.
        if ((known == null || known.size() == 0) && !fullRequired) {
            // Returning -1 leaves no timer pending.
            return -1L;
        }

        // If we can start now, do so, otherwise schedule for later.
        if (enabled()) {
            // Create the worker and enqueue it as a local task.
            current = new GCWorker(this, ageLimit, fullRequired ? null : known);
            ws.addLocalTask(current, "Workspace GC", 2);
            return -1L;
        } else {
            // While disabled, the check is retried GC_DELAY (4000 ms) after the intended time.
            return last + GC_DELAY;
        }
    }
}
