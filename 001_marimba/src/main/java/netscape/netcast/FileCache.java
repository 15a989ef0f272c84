/*
 * Content-addressed cache that stores each file in a directory tree keyed by its checksum and
 * tracks entries still waiting for data. Files sit at dir/XY/<checksum>, where X and Y are hex
 * digits taken from getChecksum1 and getChecksum2, and create makes the subdirectory on demand.
 * Two lists of FileCacheFile entries, waiters and readers, are chained through their next field.
 * notifyData, notifyComplete, notifyError and close use them to signal the entries for a given
 * checksum, and all list access is synchronized on the cache.
 */
package netscape.netcast;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetCache;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

/**
 * A CastanetCache which stores data in cached files.
 */
public class FileCache implements CastanetCache
{
	static final char HEX_CHARS[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	FileCacheFile	waiters;
	FileCacheFile	readers;
	File dir;
	public FileCache(File dir) {
		this.dir = dir;
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	/**
	 * The low four bits of each checksum half pick the subdirectory: with checksum1 ending in hex
	 * A and checksum2 ending in hex 3, the relative path is "A3", the separator, then
	 * cs.toString().
	 */
	FileCacheFile getPlainFile(Checksum cs, long len) {
		String name = cs.toString();
                StringBuffer buf = new StringBuffer(name.length() + 3);
		buf.append(HEX_CHARS[(int)(cs.getChecksum1() & 0x0F)]);
		buf.append(HEX_CHARS[(int)(cs.getChecksum2() & 0x0F)]);
		buf.append(File.separatorChar);
		buf.append(name);
		return new FileCacheFile(this, dir, buf.toString(), len);
	}
	public synchronized RAFOutputStream create(Checksum cs, long len) {
		FileCacheFile f = getPlainFile(cs, len);
		// The first attempt fails when the two-digit subdirectory does not exist yet. The parent
		// is then created and the stream opened once more, and null is returned if that also
		// fails.
		try {
			return new FileCacheOutputStream(f);
		} catch (IOException e) {
			// the parent directory may not exist yet; create it and retry below
		}
		File parent = new File(f.getParent());
		if (parent.exists() || (parent.mkdirs())) {
			try {
				return new FileCacheOutputStream(f);
			} catch (IOException e1) {
			}
		}
		return null;
	}
	public synchronized CastanetFile getPending(Checksum cs, long len) {
		return getPlainFile(cs, len);
	}
	public synchronized CastanetFile get(Checksum cs) {
		FileCacheFile f = getPlainFile(cs, -2L);
		return f.exists() ? f : null;
	}
	public synchronized boolean delete(Checksum cs) {
		FileCacheFile f = getPlainFile(cs, -2L);
		return f.delete();
	}
	public Enumeration enumerate() {
		return new FileCacheEnumeration(this, dir);
	}
	/**
	 * Counts only the 16 subdirectories whose two digits match and scales by 256/16, which assumes
	 * files spread evenly; 40 files found gives 40 * 256 / 16 = 640.
	 */
	public int estimateFileCount() {
		String subdirs[] = {"00", "11", "22", "33", "44", "55", "66", "77", "88", "99", "AA", "BB", "CC", "DD", "EE", "FF"};
		int count = 0;
		for (int i=0; i<subdirs.length; i++) {
			String list[] = new File(dir, subdirs[i]).list();
			if (list != null) {
				count += list.length;
			}
		}
		return (count * 256) / subdirs.length;
	}

	public synchronized void notifyError(Checksum cs) {
		FileCacheFile f = waiters;
		while (f != null) {
			if (cs.equals(f.getChecksum())) {
				f.notifyError();
			}
			f = f.next;
		}
		f = readers;
		while (f != null) {
			if (cs.equals(f.getChecksum())) {
				f.notifyError();
			}
			f = f.next;
		}
		// Also wakes any thread waiting on the cache's own monitor.
		notifyAll();
	}
	synchronized void notifyData(Checksum cs) {
		FileCacheFile f = readers;
		while (f != null) {
			if (cs.equals(f.getChecksum())) {
				f.notifyData();
			}
			f = f.next;
		}
	}
	synchronized void notifyComplete(Checksum cs) {
		// Readers get the data notice before waiters get completion.
		notifyData(cs);
		FileCacheFile f = waiters;
		while (f != null) {
			if (cs.equals(f.getChecksum())) {
				f.notifyComplete();
			}
			f = f.next;
		}
	}
	synchronized void addWaiter(FileCacheFile file) {
		// New entries go at the head of the list; removal unlinks the first match.
		file.next = waiters;
		waiters = file;
	}
	synchronized void removeWaiter(FileCacheFile file) {
		if (waiters == file) {
			waiters = file.next;
		} else {
			FileCacheFile f = waiters;
			while (f.next != null) {
				if (f.next == file) {
					f.next = file.next;
					return;
				}
				f = f.next;
			}
		}
	}
	synchronized void addReader(FileCacheFile file) {
		file.next = readers;
		readers = file;
	}
	synchronized void removeReader(FileCacheFile file) {
		if (readers == file) {
			readers = file.next;
		} else {
			FileCacheFile f = readers;
			while (f.next != null) {
				if (f.next == file) {
					f.next = file.next;
					return;
				}
				f = f.next;
			}
		}
	}
	public synchronized void close() {
		// Every reader and waiter is sent an error whatever its checksum, and the lists themselves
		// are left in place.
		FileCacheFile f = readers;
		while (f != null) {
			f.notifyError();
			f = f.next;
		}
		f = waiters;
		while (f != null) {
			f.notifyError();
			f = f.next;
		}
	}
	public void sync() { }
}
