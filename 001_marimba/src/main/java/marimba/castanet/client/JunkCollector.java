package marimba.castanet.client;

import java.io.File;

/**
 * All obsolete directories can be "given" to the junk collector, and
 * it will remove them from disk sooner or later.
 */

final
class JunkCollector implements Runnable, CastanetConstants {
    CastanetWorkspace ws;
    File dir;  // directory where all junk is placed
    long count;  // counter used to name the next item in the junk directory
    /**
     * Set back to false by junk(); run() keeps looping until one full pass sees no new junk.
     */
    boolean empty; // is the junk directory empty?
    boolean running; // is there a task enumerating the junkyard?

    JunkCollector(CastanetWorkspace ws, File dir) {
	this.ws = ws;
	this.dir = dir;
	// Time shifted left by 16 bits, so the generated names start above those from earlier runs.
	this.count = System.currentTimeMillis()<<16;
	dir.mkdirs();
	this.running = true;
	ws.addLocalTask(this, "Junk Collector", 2);
    }

    public void run() {
	for (;;) {
	    String names[] = dir.list();
	    if (names != null) {
		for (int i = names.length; i-- > 0; ) {
		    remove(new File(dir, names[i]));
		}
	    }
	    synchronized (this) {
		// Runs again if junk arrived during this pass, then clears the flag for the next pass.
		running = !empty;
		empty = true;
		if (!running) {
		    // Directory seems empty, let the Environment remove it.
		    ws.env.rmdir(dir);
		    break;
		}
	    }
	}
    }

    void remove(File file) {
	// A non-empty directory cannot be deleted, so its contents are removed first.
	if (!file.delete()) {
	    String[] names = file.list();
	    if (names != null) {
		// if directory, remove the contents
		for (int i = names.length; i-- > 0; ) {
		    remove(new File(file, names[i]));
		}
		ws.env.rmdir(file);
	    }
	}
    }

    synchronized
    boolean junk(File file) {
	File name = new File(dir, String.valueOf(this.count++));
	// First try to rename the file into the junk yard
	if (!file.renameTo(name)) {
	    // The junk yard may have been removed; recreate it and try again.
	    if (!dir.mkdir() || !file.renameTo(name)) {
		return false;
	    }
	}
	this.empty = false;
	// Starts the task again if it has finished; both fields are guarded by this object's lock.
	if (!running) {
	    this.running = true;
	    ws.localPool.add(this, null, "Junk Collector", 2);
	}
	return true;
    }
}
