/*
 * Enumerates the map's entries in checksum order as files of unknown size (-1), each built from
 * the entry's file number and checksum. The next one is fetched ahead, so hasMoreElements only
 * checks it.
 */
package netscape.netcast;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class MappedFileCacheEnumeration implements Enumeration {
    MappedFileCache cache;
    File dir, base;
    Object next;
    /**
     * Index of the next map entry to read.
     */
    int slot;

    MappedFileCacheEnumeration(MappedFileCache parent) {
	cache = parent;
	dir = cache.dir;
	next = getNext();
    }

    Object getNext() {
	// Reads each step under the cache lock, but changes between steps can shift or skip entries.
	synchronized (cache) {
	    if (slot < cache.count) {
		return new MappedFileCacheFile(cache,
					       dir,
					       cache.makeName(cache.getFileNumber(slot)),
					       -1,
					       cache.getChecksum(slot++));
	    }
	}
	return null;
    }

    public boolean hasMoreElements() {
	if (next == null) {
	    return false;
	}
	return true;
    }

    public Object nextElement() {
	Object o = next;
	if (o == null) {
	    throw new NoSuchElementException();
	}
	next = getNext();
	return o;
    }
}
