/*
 * Enumerates the file paths under an Index tree depth-first, giving each file's slash-separated
 * path relative to the root; directories are entered but never returned themselves.
 */
package marimba.castanet.client;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implements enumeration of the contents of an index
 */

final class IndexEnumeration implements Enumeration {
    StringBuffer path = new StringBuffer();
    IndexEnumerationEntry current;

    IndexEnumeration(Index index) {
	current = new IndexEnumerationEntry(index, 0, null);
	next();
    }

    /**
     * Advances to the next file child: a finished directory pops back to its parent entry, and a
     * subdirectory pushes a new entry with the buffer extended by its name and '/'.
     */
    void next() {
outer:  while (current != null) {
	    if (++current.count >= current.index.nchildren) {
		current = current.next;
	    } else {
		Index next = current.index.children[current.count];
		if (next.isDirectory()) {
		    path.setLength(current.pathlen);
		    path.append(next.name).append('/');
		    current = new IndexEnumerationEntry(next, path.length(), current);
		} else {
		    break outer;
		}
	    }
	}
    }

    public synchronized boolean hasMoreElements() {
	return (current != null);
    }

    public synchronized Object nextElement() {
	if (current == null) {
	    throw new NoSuchElementException();
	}
	path.setLength(current.pathlen);
	path.append(current.index.children[current.count].name);
	String ret = path.toString();
	next();
	return ret;
    }
}
