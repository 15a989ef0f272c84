package marimba.castanet.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.util.BitHash;
import marimba.castanet.util.Checksum;

/**
   Implementation of the GC thread.
   @see marimba.castanet.client.FileCollector
*/
final class
GCWorker implements Runnable, CastanetConstants {
    /**
       Control debugging.
    */
    static final boolean debug = false;

    /**
       The file collector associated with this worker.
    */
    FileCollector owner;

    /**
       The workspace.
    */
    CastanetWorkspace ws;

    /**
       The files which are potentially obsolete, each mapped to a
       <tt>Boolean</tt> telling whether the file was cached.
       <p>
       If this field is null then a full scan is done.
    */
    Hashtable files;

    /**
       The files which are in use and must not be deleted.
    */
    BitHash hash;

    /**
       The age limit for full scans.
    */
    int ageLimit;

    /**
       Early abort requested.
       This flag leaves the <tt>done</tt> flag alone, but is used to
       indicate that the scan has been aborted.
    */
    boolean abort;

    /**
       Run is complete.
    */
    boolean done;

    /**
       Files modified at or after this time are not deleted, unless
       they were cached; -1 for no limit.
    */
    long timeLimit;

    /**
       The number of names found in the hierarchies.
    */
    int nhash;

    /**
       The total number of failed deletions.
    */
    int failed;

    /**
       Construct the worker thread.
       @param owner The <tt>FileCollector</tt> instance which acts as
              the master control.
       @param ageLimit The age limit in milliseconds.
       @param files Mapping of files which need to be checked.  See the
             description of this field.  If the field is <tt>null</tt>
             then a full scan is started.
    */
    GCWorker(FileCollector owner, int ageLimit, Hashtable files) {
        this.owner = owner;
        this.ws = owner.ws;
        this.files = files;
        this.ageLimit = ageLimit;
    }

    /**
       Find out if the scan ended successfully.
       @return <tt>true</tt> if the run finished without being aborted.
    */
    synchronized boolean completed() {
        // This is true only for a run that finished without abort being set.
        return (!done || abort) ? false : true;
    }

    /**
       Add the checksums of the immediate files to the hash.
       <b>Precondition</b><br>
       This method may only be called from within the GC thread. <P>
       @param immediate The immediate entries, or <tt>null</tt>.
    */
    void addImmediate(Vector immediate) {
        if (immediate == null) {
            return;
        }
        int ix = immediate.size();
        while (--ix >= 0) {
            Object entry = immediate.elementAt(ix);
            // Only Checksum entries are marked in use; other objects are ignored.
            if (entry instanceof Checksum) {
                hash.add((Checksum) entry);
            }
        }
    }

    /**
       Delete a file from the workspace cache unless it is in use or,
       if not cached, too recent.
       <b>Precondition</b><br>
       This method may only be called from within the GC thread. <P>
       @param checksum  The checksum of the file to check.
       @param cached    <tt>true</tt> if the file was found in a cache.
       @return <tt>true</tt> if the file was deleted.
    */
    boolean checkFile(Checksum checksum, boolean cached) {
        // Get the file from cache.
        CastanetFile cache = ws.cache.get(checksum);
        // A checksum that is not in the cache has nothing to delete.
        if (cache == null) {
            return false;
        }

        // Done if not cached and too recent, or the file is in use.
        if ((!cached && timeLimit != -1 && cache.lastModified() >= timeLimit) ||
             hash.contains(checksum)) {
            return false;
        }

        // Remove the file, and count un-deleteable files.
        if (ws.cache.delete(checksum)) {
            return true;
        }
        // A file that was chosen but could not be deleted is counted here.
        failed++;
        return false;
    }

    /**
       Check every file in the workspace cache.
       <b>Precondition</b><br>
       This method may only be called from within the GC thread. <P>
    */
    void sweepFS() {
        int count = 0;
        int deletions = 0;

        Enumeration files = ws.cache.enumerate();
        // abort is checked before each file, so an abort leaves the sweep partly done.
        while (files.hasMoreElements() && !abort) {
            CastanetFile cache = (CastanetFile) files.nextElement();
            count++;
            try {
                // The sweep passes false, so the age limit applies to every file.
                if (checkFile(cache.getChecksum(), false)) {
                    deletions++;
                }
            } catch (java.lang.Exception notCached) {
                // Skip files that cannot be checked.
            }
        }
    }

    /**
       Add all of the file nodes of a hierarchy to the hash.
       @param node The hierarchy to walk.
       @param hash The hash to fill.
    */
    void addToHash(Index node, BitHash hash) {

        // Check for directory before continuing.
        if (node.isDirectory()) {
            Index[] children = node.children;
            for (int ix = node.nchildren ; --ix >= 0 ;) {
                addToHash(children[ix], hash);
            }
            return;
        }

        // Only leaf nodes are added; directories are walked through.
        hash.add(node);
    }

    /**
       Start the scan.
       @see marimba.castanet.client.FileCollector#tick
    */
    public void run() {
        // Request a <tt>files/gc</tt> creation.  This operation continues
        // if one was already present.
        owner.makeFile();
        try {
            // Hash all keys of all channels of all transmitters into
            // a {@link marimba.castanet.util.BitHash BitHash}.
            hash = new BitHash(Math.max(ws.cache.estimateFileCount(), 1024));
            try {
                CastanetTransmitter[] transmitters = ws.getTransmitters();
                int tx = transmitters.length;
                while ((--tx >= 0) && !abort) {
                    CastanetChannel[] channels = transmitters[tx].getChannels();
                    int cx = channels.length;
                    while ((--cx >= 0) && !abort) {
                        CastanetChannel channel = channels[cx];
                        // Plain channels have no index hierarchy. Their holding and immediate
                        // entries are still marked below.
                        if (!channel.plain) {
                            Index node = channel.index;

                            // If the hierarchy has not been
                            // loaded, read it from the index file.
                            if (node != null) {
                                addToHash(node, hash);
                            } else {
                                // The hierarchy is not in memory, so it is read from the index
                                // file. The holding file below works the same way.
                                IndexStore.buildHash(channel.getIndexFile(), hash);
                            }
                        }
                        Index holding = channel.holding;
                        if (holding != null) {
                            addToHash(holding, hash);
                        } else {
                            IndexStore.buildHash(channel.getHoldingFile(), hash);
                        }
                        if (channel.immediate != null) {
                            addImmediate(channel.immediate);
                        }
                    }
                }
            } catch (CastanetException notAvailable) {
                // There is no chance of collection data being available.
                abort = true;
            }

            // If aborting at any time, shutdown.
            if (abort) {
                // The finally block still runs, and done stays false so the collector keeps its
                // state.
                return;
            }

            // Files older than the age limit may be deleted.
            timeLimit = ageLimit >= 0 ? System.currentTimeMillis() - ageLimit : -1;
            failed = 0;
            if (files != null) {
                // Incremental scan over the known candidate files,
                // skipping any file referenced in the
                // {@link marimba.castanet.util.BitHash BitHash}.
                int nknown = 0;
                // Checked keys are removed after the loop instead of while enumerating the table.
                Vector done = new Vector();
                Enumeration keys = files.keys();
                while (keys.hasMoreElements() && !abort) {
                    Checksum csum = (Checksum) keys.nextElement();
                    Boolean cached = (Boolean) files.get(csum);
                    if (checkFile(csum, cached.booleanValue())) {
                        nknown++;
                    }
                    // Every checked key is recorded, deleted or not. An aborted run leaves only
                    // the unchecked candidates in the table.
                    done.addElement(csum);
                }
                // Remove the checked files from the mappings.
                for (Enumeration e = done.elements() ; e.hasMoreElements() ;) {
                    files.remove(e.nextElement());
                }
            } else {
                // Full scan of the cache.
                sweepFS();
            }
        } finally {
            // done is set under the worker's lock before finished() runs, so the owner sees the
            // final value.
            synchronized (this) {
                notifyAll();
                if (!abort) {
                    done = true;
                }
            }
            // This always runs, even after an abort or exception, so current is cleared and
            // threads waiting in stop() wake.
            owner.finished(this);
        }
    }

    /**
       Wrap a printable form around the class.
    */
    public String toString() {
        return "FileCollector(" + Integer.toString(hashCode(), 16) + ")[" + "done = " + done +
                ", abort = " + abort + "]";
    }
}
