/*
 * Adapts a RandomAccessFile to the InputStream interface by forwarding each call to the one file
 * object held in raf, so reads, writes, seeks and the file pointer all share a single position.
 * Array reads report -1 in place of a non-positive count whenever bytes were asked for, and
 * available reports the bytes between the pointer and the file's end.
 */
package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream over a RandomAccessFile. The array reads return -1
 * when nothing could be read.
 */
public class RAFInputStream extends InputStream {
    RandomAccessFile raf;

    public RAFInputStream(String file) throws IOException {
        this(new File(file));
    }

    public RAFInputStream(File file) throws IOException {
        // Opening in "rw" mode creates the file when it is missing, and it needs write access even
        // when the stream is only read.
        this(new RandomAccessFile(file, "rw"));
    }

    public RAFInputStream(RandomAccessFile rAccessFile) {
        super();
        this.raf = rAccessFile;
    }

    public int read() throws IOException {
        return raf.read();
    }

    public int read(byte[] buffer) throws IOException {
        int n = raf.read(buffer, 0, buffer.length);
        // A zero-length request still returns 0, as InputStream requires; only a request for one
        // or more bytes turns a non-positive count into -1.
        if ((n <= 0) && (buffer.length > 0)) {
            n = -1;
        }
        return n;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = raf.read(buffer, offset, length);
        if ((n <= 0) && (length > 0)) {
            n = -1;
        }
        return n;
    }

    public void write(int b) throws IOException {
        raf.write(b);
    }

    public void write(byte[] buffer) throws IOException {
        raf.write(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        raf.write(buffer, offset, length);
    }

    public long skip(long n) throws IOException {
        // skipBytes stops at the end of the file, so the returned count can be smaller than the
        // one asked for.
        return raf.skipBytes((int)n);
    }

    public int available() throws IOException {
        // More than 2 GB beyond the pointer is reported as Integer.MAX_VALUE.
        return (int)Math.min(raf.length() - raf.getFilePointer(), Integer.MAX_VALUE);
    }

    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    public long getFilePointer() throws IOException {
        return raf.getFilePointer();
    }

    public long length() throws IOException {
        return raf.length();
    }

    public void close() throws IOException {
        raf.close();
    }
}
