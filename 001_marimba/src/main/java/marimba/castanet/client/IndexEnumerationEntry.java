package marimba.castanet.client;

final class IndexEnumerationEntry {
    Index index;
    /**
     * Starts at -1 so that the first increment in next() lands on child 0.
     */
    int count;    // position of the current child in this subdir
    int pathlen;  // length of the pathname of this subdirectory
    /**
     * Entry of the enclosing directory, forming the stack of open directories.
     */
    IndexEnumerationEntry next;

    IndexEnumerationEntry(Index index, int pathlen, IndexEnumerationEntry next) {
	this.index = index;
	this.count = -1;
	this.pathlen = pathlen;
	this.next = next;
    }
}
