/*
 * Enumerates every file one level down under a base directory as FileCacheFile objects of unknown
 * size (-1). The next element is fetched ahead, so hasMoreElements only checks it.
 */
package netscape.netcast;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class FileCacheEnumeration implements Enumeration {
    FileCache cache;
    File dir, base;
    int dirIndex, fileIndex;
    String[] dirs, files;
    Object next;

    FileCacheEnumeration(FileCache parent, File d) {
	cache = parent;
	base = d;
	dirs = base.list();
	next = getNext();
    }

    /**
     * Returns the next file of the current subdirectory, otherwise moves on to the next one. An
     * entry that is not a directory lists as null and is skipped.
     */
    Object getNext() {
	while (dirs != null && dirIndex < dirs.length) {
	    if (files != null && fileIndex < files.length) {
		return new FileCacheFile(cache, dir, files[fileIndex++], -1);
	    }
	    dir = new File(base, dirs[dirIndex++]);
	    files = dir.list();
	    fileIndex = 0;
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
