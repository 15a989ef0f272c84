/*
 * Adapts a RandomAccessFile to OutputStream by passing each write straight to the file. It adds
 * seek, getFilePointer and length, which FastOutputStream reaches by casting its underlying stream
 * to this type. It also offers the same array reads as RAFInputStream, with -1 standing for a
 * non-positive count when bytes were asked for.
 */
package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An OutputStream over a RandomAccessFile, with seek support. The array
 * reads return -1 when nothing could be read.
 */
public class RAFOutputStream extends OutputStream {
    RandomAccessFile raf;

    public RAFOutputStream(String file) throws IOException {
        this(new File(file));
    }

    public RAFOutputStream(File file) throws IOException {
        this(new RandomAccessFile(file, "rw"));
    }

    public RAFOutputStream(RandomAccessFile rAccessFile) {
        super();
        this.raf = rAccessFile;
    }

    public int read() throws IOException {
        return raf.read();
    }

    public int read(byte[] buffer) throws IOException {
        int n = raf.read(buffer, 0, buffer.length);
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

    /**
     * Empty because each write has already gone to the RandomAccessFile; FastOutputStream.seek
     * reaches this call through its own flush before it moves the pointer.
     */
    public void flush() throws IOException {
    }

    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    /**
     * Excludes bytes still held in a FastOutputStream buffer, which is why
     * FastOutputStream.getFilePointer adds its own count to this value.
     */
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
