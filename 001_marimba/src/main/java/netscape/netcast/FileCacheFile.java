/*
 * A cached file that readers can consume while a writer is still filling it. The field total holds
 * the expected size when non-negative, -1 after an error or when unknown, and -2 when the file is
 * already complete on disk. Readers block in waitFor or waitForData on this object's monitor. The
 * notify methods, reached through the cache, wake them as data arrives, finishes or fails.
 */
package netscape.netcast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFInputStream;

class FileCacheFile extends File implements CastanetFile {
    FileCache cache;
    long total;
    Checksum checksum;
    FileCacheFile next;

    FileCacheFile(FileCache cache, File dir, String name, long total) {
	super(dir, name);
	this.cache = cache;
	this.total = total;
    }

    /**
     * Complete files get a plain read-only stream. Others get a blocking stream, retried once
     * after creating a missing parent directory.
     */
    public RAFInputStream getInputStream() {
	try {
	    if (total == -2) {
		return new RAFInputStream(new RandomAccessFile(this, "r"));
	    }
	    try {
		return new FileCacheInputStream(this);
	    }
	    catch (IOException e) {
		// Create the parent directory, if it won't succeed
		// don't bother trying the steps above.
		File parent = new File(this.getParent());
		if (!parent.exists()) {
		    if (parent.mkdirs()) {
			return new FileCacheInputStream(this);
		    }
		}
	    }
	}
	catch (IOException e) {
	    return null;
	}
	return null;
    }

    public Checksum getChecksum() {
	if (checksum != null) {
	    return checksum;
	}
	return checksum = new Checksum(this.getName());
    }

    public boolean waitFor() {
	if (complete()) {
	    return true;
	}
	boolean result = false;
	try {
	    cache.addWaiter(this);
	    synchronized (this) {
		while (total >= 0 && !complete()) {
		    wait();
		}
	    }
	    result = total >= 0;
	}
	catch (InterruptedException e) { }
	finally { cache.removeWaiter(this); }
	return result;
    }

    /**
     * Returns the number of bytes between the reader's position and the current file length,
     * waiting while there are none. E.g. with total 100, length 60 and position 40 it returns 20;
     * once position and length both reach 100 it returns -1.
     */
    int waitForData(FileCacheInputStream in) throws IOException {
	try {
	    cache.addReader(this);
	    synchronized (this) {
		while (total >= 0) {
		    long fp = in.getFilePointer();
		    if (fp < 0) {
			return -1;
		    }
		    long len = in.length();
		    if (len < 0) {
			return -1;
		    }
		    if (fp < len) {
			return (int)(len - fp);
		    }
		    if (len >= total) {
			return -1;
		    }
		    wait();
		}
	    }
	}
	catch (InterruptedException e) { }
	finally { cache.removeReader(this); }
	return -1;
    }

    /**
     * True for -2, or when the on-disk length has reached the expected size.
     */
    boolean complete() {
	if ((total >= 0 && total == super.length()) || total == -2) {
	    return true;
	}
	return false;
    }

    synchronized void notifyComplete() {
	notify();
    }

    synchronized void notifyData() {
	notify();
    }

    synchronized void notifyError() {
	total = -1;
	notify();
    }

    public long length() {
	if (total == -2) {
	    return super.length();
	}
	return total;
    }
}
