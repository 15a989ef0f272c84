/*
 * Write side of a cached file. Each write tells the cache that data arrived under the file's
 * checksum, so blocked readers wake. Close reports completion only after the stream is closed.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFOutputStream;

final class FileCacheOutputStream extends RAFOutputStream {
    FileCacheFile file;

    FileCacheOutputStream(FileCacheFile file) throws IOException {
	super(new RandomAccessFile(file, "rw"));
	this.file = file;
    }

    public void write(int b) throws IOException {
	super.write(b);
	file.cache.notifyData(file.getChecksum());
    }

    public void write(byte b[]) throws IOException {
	write(b, 0, b.length);
    }

    public void write(byte b[], int offset, int length) throws IOException {
	super.write(b, offset, length);
	file.cache.notifyData(file.getChecksum());
    }

    public void close() throws IOException {
	super.close();
	file.cache.notifyComplete(file.getChecksum());
    }
}
