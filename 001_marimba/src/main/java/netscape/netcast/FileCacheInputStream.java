/*
 * Read side of a file that may still be filling. Every read first waits through waitForData, then
 * reads at most the bytes already written: e.g. with 20 available, a 50-byte request reads up to
 * 20. -1 means end or error.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFInputStream;

final class FileCacheInputStream extends RAFInputStream {
    FileCacheFile file;

    FileCacheInputStream(FileCacheFile file) throws IOException {
	super(new RandomAccessFile(file, "rw"));
	this.file = file;
    }

    public int read() throws IOException {
	if (file.waitForData(this) > 0) {
	    return super.read();
	}
	return -1;
    }

    public int read(byte b[]) throws IOException {
	return read(b, 0, b.length);
    }

    public int read(byte b[], int offset, int count) throws IOException {
	int n = file.waitForData(this);
	if (n > 0) {
	    n = super.read(b, offset, Math.min(n, count));
	    if (n <= 0 && count > 0) {
		return -1;
	    }
	    return n;
	}
	return -1;
    }
}
