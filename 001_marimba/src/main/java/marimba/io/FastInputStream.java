package marimba.io;

import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;

import marimba.persist.BinaryPersistentState;
import marimba.persist.PersistentObject;
import marimba.persist.PropertyObject;

/**
 * This class provides an input stream that greatly accelerates the
 * reading of small data types. It provides a pushback feature, i.e.  
 * it can back up the read pointer by a specified number of bytes. It 
 * uses an underlying buffer for efficiency. It tries to read the data 
 * directly into the buffer and producing all small data types 
 * inline. When it reads through a RandomAccessFile it also supports
 * seeking.
 */
public
class FastInputStream extends FilterInputStream implements DataInput {

    /**
     * Created on the first readObject and reused after that.
     */
    BinaryPersistentState state;
    /**
     * Only the first failure is kept. Once it is set, fill() stops reading, so getError() stays
     * true.
     */
    IOException error;

    protected byte buf[];
    /**
     * The rule 0 <= pos <= count <= buf.length always holds. Bytes in buf[pos..count) are the
     * unread ones.
     */
    protected int count;        // Where new data goes into the buffer
    protected int pos;          // Where the data is gotten from
    protected int markpos;      // Position where reset gets the data

    /**
     * Creates an input stream object that reads through the named file
     * into a byte array.
     * @param name the name of the file to read from
     * @exception java.io.IOException
     */
    public FastInputStream(String name) throws IOException {
	this(new FileInputStream(name), 4096);
    }

    public FastInputStream(File file) throws IOException {
	this(new FileInputStream(file), 4096);
    }

    /**
     * Creates an input stream object that reads through the specified
     * RandomAccessFile into a byte array.
     * @param file the file to read from
     */
    public FastInputStream(RandomAccessFile file)  {
	this(new RAFInputStream(file), 4096);
    }

    /**
     * Creates an input stream object that reads through the specified
     * InputStream into a byte array.
     */
    public FastInputStream(InputStream in) {
	this(in, 4096);
    }

    /**
     * Creates an input stream object that reads through the specified
     * InputStream into a byte array.
     */
    public FastInputStream(InputStream in, int size) {
	// size must be positive. With a 0-length buffer, fill() sees count >= buf.length and every
	// read reports end of stream.
	super(in);
	buf = new byte[size];
    }

    /**
     * Creates an input stream object from a byte array.  
     * The byte array is a live buffer, not a copy.
     * @param buf the byte array from which to make the FastInputStream
     */
    public FastInputStream(byte buf[]) {
	this(buf, 0, buf.length);
    }

    /**
     * Creates an input stream object from a byte array.
     * The byte array is a live buffer, not a copy.
     * @param buf the byte array from which to make the FastInputStream
     * @param off start at this offset
     * @param len used this many bytes
     */
    public FastInputStream(byte buf[], int off, int len) {
	// With in null, fill() always returns false, so reads end at off + len and never read past it.
	super(null);
	this.buf = buf;
	pos = off;
	count = off + len;
    }

    /**
     * Indicate whether an error ocurred during a
     * read. DataInput methods can not throw exceptions,
     * so callers must use this method to test for
     * errors.  Once true is returned for a particular
     * stream, all subsequent reads will return the same value.
     */
    public final boolean getError() {
	return (error == null) ? false : true;
    }

    /**
     * Backup the pointer to a previous position in the middle
     * of the buffer.  This will fail if backup is more than
     * the amount of data consumed since the last read operation.
     * @param num the maximum number of bytes to back up
     */
    public final boolean backup(int num) {
	// backup only works within the current buffer. fill() discards bytes before pos, so after a
	// refill you can only back up over bytes consumed since then. With pos = 3, backup(5) fails.
	if (pos >= num) {
	    pos -= num;
	    return true;
	} else {
	    return false;
	}
    }

    /** Read or skip past data to fill up the buffer with new bytes. */
    private boolean fill() {
	if (in == null)
	    return false;
	// Unread bytes are moved to the front. With pos = 4000 and count = 4096, 96 bytes move to
	// buf[0..95] and count becomes 96.
	if (count > pos) {
	    System.arraycopy(buf, pos, buf, 0, count - pos);
	}
	count -= pos;
	pos = 0;
	// A full buffer or an earlier error returns false without reading.
	if (error != null || count >= buf.length) {
	    return false;
	}
	try {
	    int n = in.read(buf, count, buf.length - count);
	    // A read of 0 bytes still counts as success. The caller's loop decides whether enough data
	    // arrived.
	    if (n >= 0) {
		count += n;
		return true;
	    }
	} catch (IOException e) {
	    error = e;
	}
	return false;
    }

    /**
     * Refills until need bytes are buffered or a refill fails. A need larger than buf.length can
     * never be met.
     */
    private boolean fill(int need) {
	boolean result = true;
	while (count - pos < need && (result = fill()) == true);
	if (result && count - pos < need)
	    result = false;
	return result;
    }

    /**
     * Read a byte, or -1 if at eof.
     */
    public final int read() {
	if (pos < count) {
	    return buf[pos++] & 0xff;
	} else {
	    if (fill(1)) {
		return buf[pos++] & 0xff;
	    }
	    return -1;
	}
    }

    /**
     * Read the next byte array from the stream. Returns -1 on eof.
     * @param buf the array to read into
     */
    public final int read(byte buf[], int off, int len) {
	// Returns only what is buffered, refilling only when the buffer is empty. Short counts are
	// normal, and callers loop, as readFully does.
	int avail = count - pos;
	if (avail <= 0) {
	    fill();
	    avail = count - pos;
	    if (avail <= 0)
		return -1;
	}
	int cnt = (avail < len) ? avail : len;
	System.arraycopy(this.buf, pos, buf, off, cnt);
	pos += cnt;
	return cnt;
    }

    /**
     * Skip over n bytes
     * @param n the amount to skip
     */
    public final long skip(long n) {
	// Skips only within the buffer. If n exceeds the buffered bytes, the whole buffer is dropped
	// and only that many bytes are reported. Returns -1 when nothing is buffered and nothing more
	// can be read.
	if (n < 0L) {
	    throw new IllegalArgumentException("skip=" + n);
	}
	long avail = count - pos;
	if (avail <= 0) {
	    fill();
	    avail = count - pos;
	    if (avail <= 0)
		return -1;
	}
	if (n <= avail) {
	    pos += (int) n;
	    return n;
	}
	// Dropping every buffered byte keeps pos <= count with nothing unread.
	pos = count = 0;
	n -= avail;

	return avail;
    }

    /**
     * Return approximate number of buffered bytes
     */
    public final int available() throws IOException {
	return (int)Math.min((long)(count - pos) + ((in != null) ? in.available() : 0), Integer.MAX_VALUE);
    }

    /**
     * Close the stream
     */
    public final void close() throws IOException {
	// in is null for streams built on a byte array. A stored read error is thrown only after the
	// underlying stream is closed.
	if (in != null)
	    super.close();
	if (error != null)
	    throw error;
    }

    /** Implements DataInput interface */
    public final void readFully(byte b[]) {
	readFully(b, 0, b.length);
    }

    /** Implements DataInput interface */
    public final void readFully(byte b[], int off, int len) {
	// On end of stream this records an error instead of throwing, because DataInput callers here
	// must check getError(). Bytes not filled are left unchanged.
	int n = 0;
	while (n < len) {
	    int count = read(b, off + n, len - n);
	    if (count < 0) {
		if (error == null) {
		    error = new IOException("unexpected EOF");
		}
		break;
	    }
	    n += count;
	}
    }
    
    /** Implements DataInput interface */
    public final int skipBytes(int n) {
	int total = 0;
	int cur = 0;

	// The loop stops as soon as skip returns 0 or -1.
	while ((total < n) && ((cur = (int) skip(n - total)) > 0)) {
	    total += cur;
	}
	return total;
    }

    /** Implements DataInput interface */
    public final boolean readBoolean() {
	// Any nonzero byte reads as true. At end of stream read() gives -1, which also reads as true.
	return (read() == 0) ? false : true;
    }

    /** Implements DataInput interface */
    public final byte readByte() {
	if (pos < count) {
	    return buf[pos++];
	} else {
	    if (fill(1)) {
		return buf[pos++];
	    }
	    // At end this returns -1, the same value a 0xFF byte gives, and it sets no error.
	    return -1;
	}
    }

    /** Implements DataInput interface */
    public final int readUnsignedByte() {
	return read();
    }

    /** Implements DataInput interface */
    public final short readShort() {
	try {
	    // Big-endian. Bytes 0x12 0x34 give 0x1234. If two bytes cannot be had, it returns 0
	    // without setting the error.
	    if (count - pos >= 2 || fill(2)) {
		return (short)(((buf[pos++] & 0xff) << 8) 
			       + (buf[pos++] & 0xff));
	    }
	    return 0;
	} catch (ArrayIndexOutOfBoundsException e) {
	    // Dumps the buffer state and then rethrows.
	    System.out.println("buf = " + buf.length);
	    System.out.println("count = " + count);
	    System.out.println("pos = " + pos);
	    throw e;
	}
    }

    /** Implements DataInput interface */
    public final int readUnsignedShort() {
	if (count - pos >= 2 || fill(2)) {
	    return ((buf[pos++] & 0xff) << 8)
		+ (buf[pos++] & 0xff);
	}
	return 0;
    }

    /** Implements DataInput interface */
    public final char readChar() {
	if (count - pos >= 2 || fill(2)) {
	    return (char)(((buf[pos++] & 0xff) << 8) 
			   + (buf[pos++] & 0xff));
	}
	return 0;
    }

    /** Implements DataInput interface */
    public final int readInt() {
	if (count - pos >= 4 || fill(4)) {
	    // Big-endian. Bytes 00 00 01 02 give 258.
	    return ((buf[pos++] & 0xff) << 24) 
		+ ((buf[pos++] & 0xff) << 16) 
		+ ((buf[pos++] & 0xff) << 8) 
		+ (buf[pos++] & 0xff);
	}
	return 0;
    }

    /** Implements DataInput interface */
    public final long readLong() {
	if (count - pos >= 8 || fill(8)) {
	    return (((long) (buf[pos++] & 0xff)) << 56) 
		+ (((long) (buf[pos++] & 0xff)) << 48) 
		+ (((long) (buf[pos++] & 0xff)) << 40) 
		+ (((long) (buf[pos++] & 0xff)) << 32) 
		+ (((long) (buf[pos++] & 0xff)) << 24) 
		+ (((long) (buf[pos++] & 0xff)) << 16) 
		+ (((long) (buf[pos++] & 0xff)) << 8) 
		+ ((long) (buf[pos++] & 0xff));
	}
	return 0L;
    }

    /** Implements DataInput interface */
    public final float readFloat() {
	return Float.intBitsToFloat(readInt());
    }

    /** Implements DataInput interface */
    public final double readDouble() {
	return Double.longBitsToDouble(readLong());
    }

    /**
     * Shared across readLine calls and grown by doubling, so long lines are not reallocated on
     * every call.
     */
    char lineBuffer[];

    /** Implements DataInput interface */
    public final String readLine() {
	int count = 0;
	int c;
	char[] buf = lineBuffer;
	if (buf == null) {
	    lineBuffer = new char[128];
	    buf = lineBuffer;
	}
	loop: while (true) {
	    switch (c = read()) {
	    // Falls through: end of stream ends a partly read line as '\n' would. With nothing read,
	    // it returns null.
	    case -1:
		if (count == 0)
		    return null;
	    case '\n':
		break loop;
	    case '\r':
		int c1 = read();
		if (c1 != '\n' && c1 != -1) {
		    // A lone '\r' ends the line, and the byte peeked after it is pushed back for the next
		    // read. At end of stream nothing was read, so nothing is pushed back.
		    backup(1);
		}
		break loop;
	    default:
		if (count == buf.length) {
		    // The buffer doubles when full, from 128 to 256 and so on.
		    lineBuffer = new char[count * 2];
		    System.arraycopy(buf, 0, lineBuffer, 0, count);
		    buf = lineBuffer;
		}
		buf[count++] = (char)c;
	    }
	}
	return new String(buf, 0, count);
    }

    /** Implements DataInput interface */
    public final String readUTF() {
	// Reads a 2-byte big-endian byte length followed by 1- to 3-byte character forms. Every
	// character takes at least one byte, so utflen chars is always enough. C3 A9 with length 2
	// gives the one character U+00E9. Returns null at end of stream or on malformed data.
	if (count - pos < 2 && !fill(2)) {
	    return null;
	}
	int b1 = buf[pos++] & 0xff;
	int b2 = buf[pos++] & 0xff;
	int utflen = (b1 << 8) + b2;
	char chars[] = new char[utflen];
	int c, char2, char3;
	char2 = char3 = 0;

	int count = 0;
	int chararr_count=0;
	
        try {
	    while (count < utflen) {
		// Only a lead byte triggers a refill. Continuation bytes come through read(), where -1
		// fails the 0x80 check below.
		if (pos == this.count && !fill(1)) {
		    return null;
		}
		c = buf[pos++] & 0xff;
		switch (c >> 4) {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		    /* 0xxxxxxx*/
		    count++;
		    chars[chararr_count++]=(char)c;
		    break;
		case 12: case 13:
		    /* 110x xxxx   10xx xxxx*/
		    count += 2;
		    // The length is checked before the continuation bytes are read, so a sequence can
		    // never run past the declared length.
		    if (count > utflen)
			throw new UTFDataFormatException();
		    char2 = read();
		    if ((char2 & 0xC0) != 0x80)
			throw new UTFDataFormatException();
		    chars[chararr_count++]=(char)(((c & 0x1F) << 6) |
						  (char2 & 0x3F));
		    break;
		case 14:
		    /* 1110 xxxx  10xx xxxx  10xx xxxx */
		    count += 3;
		    if (count > utflen)
			throw new UTFDataFormatException();
		    char2 = read();
		    char3 = read();
		    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
			throw new UTFDataFormatException();
		    chars[chararr_count++]=(char)
			(((c & 0x0F) << 12) |
			 ((char2 & 0x3F) << 6) |
			 ((char3 & 0x3F) << 0));
		    break;
		// A continuation byte in lead position, or a 1111 lead, is malformed.
		default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new UTFDataFormatException();
		}
	    }
	} catch (IOException ex) {
	    // The first stored error wins, and later failures do not replace it.
	    if (error == null) {
		error = ex;
	    }
	    return null;
	}	
	return new String(chars, 0, chararr_count);
    }

    /** Skips over a string in UTF format. */
    public final void skipUTF() {
	// Same framing and checks as readUTF, but no characters are built.
	if (count - pos < 2 && !fill(2)) {
	    return;
	}
	int b1 = buf[pos++] & 0xff;
	int b2 = buf[pos++] & 0xff;
	int utflen = (b1 << 8) + b2;
	int c, char2, char3;
	char2 = char3 = 0;

	int count = 0;
	
	try {
	    while (count < utflen) {
		if (pos == this.count && !fill(1)) {
		    return;
		}
		c = buf[pos++] & 0xff;
		switch (c >> 4) {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		    /* 0xxxxxxx*/
		    count++;
		    break;
		case 12: case 13:
		    /* 110x xxxx   10xx xxxx*/
		    count += 2;
		    if (count > utflen)
			throw new UTFDataFormatException();
		    char2 = read();
		    if ((char2 & 0xC0) != 0x80)
			throw new UTFDataFormatException();
		    break;
		case 14:
		    /* 1110 xxxx  10xx xxxx  10xx xxxx */
		    count += 3;
		    if (count > utflen)
			throw new UTFDataFormatException();
		    char2 = read();
		    char3 = read();
		    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
			throw new UTFDataFormatException();
		    break;
		default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new UTFDataFormatException();
		}
	    }
	} catch (IOException ex) {
	    if (error == null) {
		error = ex;
	    }
	    return;
	}	
    }
    
    /** Reads a persistent object from the stream. */
    public final PropertyObject readObject() {
	// A SyntaxError is turned into the stored IOException, and the caller gets null.
	if (state == null) {
	    state = new BinaryPersistentState();
	}
	try {
	    PersistentObject pd = state.loadPersistentObject(this);
	    return state.thaw(pd);
	} catch (SyntaxError e) {
	    e.printStackTrace();
	    if (error == null) {
		error = new IOException(e.getMessage());
	    }
	    return null;
	}
    }

    /** Marking is always supported. */
    public final boolean markSupported() {
	return true;
    }

    /** Remembers the current position; the read limit is ignored. */
    public final void mark(int readLimit) {
	// markpos is an index into buf. It only matches the marked byte while no refill moves the
	// buffered data.
	this.markpos = this.pos;
    }
    
    /** Returns to the marked position. */
    public final void reset() {
	pos = markpos;
    }

    // Methods for RandomAccessFiles

    /**
     * Sets the file-pointer to the given absolute position, measured
     * in bytes from the beginning of the file.
     * When reading through a stream this only works for RandomAccessFiles.
     * @param position The position in the file to seek to
     */
    public final void seek(long position) throws IOException {
	// When reading through a stream, in must be a RAFInputStream. The buffer is emptied so the
	// next read starts at position.
	if (in != null) {
	    markpos = 0;
	    pos = 0;
	    count = 0;
	    ((RAFInputStream) in).seek(position);
	} else {
	    // For a byte array, position is an index into the array, from 0 up to count.
	    if (position < 0 || position > count)
		throw new IOException("Illegal seek to: " + position);
	    pos = (int) position;
	    markpos = 0;
	}
    }

    /**
     * Returns the current offset in this file.
     */
    public final long getFilePointer() throws IOException {
	if (in != null) {
	    // adjust by bytes remaining
	    return ((RAFInputStream) in).getFilePointer() - (count - pos);
	} else {
	    return pos;
	}
    }
    
}
