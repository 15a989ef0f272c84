/*
 * A cache file carrying its map checksum; deleting it from disk also removes its map entry.
 */
package netscape.netcast;

import java.io.File;

import marimba.castanet.util.Checksum;

final class MappedFileCacheFile extends FileCacheFile {

    MappedFileCacheFile(FileCache cache, File dir, String name, long total, Checksum key) {
	super(cache, dir, name, total);
	this.checksum = key;
    }

    public boolean delete() {
	if (super.delete()) {
	    ((MappedFileCache)cache).deleted(this);
	    return true;
	}
	return false;
    }
}
