package marimba.io;

import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;

import marimba.persist.BinaryPersistentState;
import marimba.persist.PersistentObject;
import marimba.persist.PropertyObject;

/**
 * This is an enhanced and optimized version of the java.io.DataOutputStream class.
 *
 * <p>Like the DataOutputStream it can write an integer, float, etc. to the underlying
 * OutputStream.  Certain details such as byte ordering are the same as well.
 *
 * <p>In addition, the FastOutputStream is able to "print" characters, strings,
 * objects and longs to the underlying OutputStream, using the platform
 * specific newline convention.
 *
 * <p>Taken together, this output stream faciliates the writing of both text
 * <em>and</em> binary data to an OutputStream.  This is very useful for
 * implementing command style protocols that transfer both.
 *
 * <p>Output is collected in an internal buffer (4K by default) before it is
 * written to the underlying stream.
 *
 * <p>The FastOutputStream can be backed by an internal buffer or an output stream.
 * Without an output stream the buffer grows as needed and its contents can be
 * retrieved with toByteArray().
 */
public final class FastOutputStream extends FilterOutputStream implements DataOutput {
    /**
     * Newline bytes come from the line.separator property once per class load; only one or two
     * characters are ever written, and each is cast to its low eight bits.
     */
    private static int newlineLength;
    private static byte newlineFirstByte;
    private static byte newlineSecondByte;

    static {
        String lineSep = System.getProperty("line.separator");
        newlineLength = lineSep.length();
        newlineFirstByte = (byte)lineSep.charAt(0);
        if(newlineLength > 1) {
            // On a one-character separator the second byte stays zero and println() never writes
            // it.
            newlineSecondByte = (byte)lineSep.charAt(1);
        }
    }

    /**
     * Created on the first writeObject call and kept afterwards, so later objects are saved
     * through the same state.
     */
    BinaryPersistentState state;
    /**
     * Holds only the first IOException from the underlying stream or writeUTF; write methods do not
     * throw, and flush() or close() rethrows this value.
     */
    IOException           error;
    protected byte[]      buf;
    /**
     * Number of valid bytes in buf; on a memory stream it is also the total written, since the
     * buffer grows instead of draining.
     */
    protected int         count;


    /**
     * Creates a new fast output stream to write data to the specified
     * file.
     *
     * @param file  the name of the output file.
     */
    @SuppressWarnings("resource")
    public FastOutputStream(String file) throws IOException {
        this(new FileOutputStream(file), 4096);
    }

    /**
     * Creates a new fast output stream to write data to the specified
     * file.
     *
     * @param file  the output file.
     */
    @SuppressWarnings("resource")
    public FastOutputStream(File file) throws IOException {
        this(new FileOutputStream(file), 4096);
    }

    /**
     * Creates a new fast output stream to write data to the specified
     * random access file.
     *
     * @param raf  the output file.
     */
    @SuppressWarnings("resource")
    public FastOutputStream(RandomAccessFile raf) throws IOException {
        this(new RAFOutputStream(raf), 4096);
    }

    /**
     * Creates a new fast output stream to write data to the specified
     * underlying output stream.
     *
     * @param out  the underlying output stream, to be saved for later
     *             use.
     */
    public FastOutputStream(OutputStream out) {
        this(out, 4096);
    }

    /**
     * Creates a new fast output stream to write data to the specified
     * underlying output stream.
     *
     * @param out  the underlying output stream, to be saved for later
     *             use.
     * @param size  the internal buffer size.
     */
    public FastOutputStream(OutputStream out, int size) {
        // A size of zero leaves a buffer that cannot hold even one byte; nothing here guards
        // against that.
        super(out);
        this.buf = new byte[size];
    }

    /**
     * Creates a new fast output stream to write data to the specified
     * underlying output stream.
     *
     * @param out  the underlying output stream, to be saved for later
     *             use.
     * @param buf  the internal buffer.
     */
    public FastOutputStream(OutputStream out, byte[] buf) {
        super(out);
        // The array is used as given, not copied, so the caller shares it with this stream.
        this.buf = buf;
    }

    /**
     * Creates a new fast output stream that writes into a growing
     * internal buffer.
     */
    public FastOutputStream() {
        this(4096);
    }

    /**
     * Creates a new fast output stream that writes into a growing
     * internal buffer.
     *
     * @param size  the initial internal buffer size.
     */
    public FastOutputStream(int size) {
        // A null out marks a memory stream: flushBuffer doubles the buffer instead of writing, and
        // size(), toByteArray() and toString() depend on that.
        super(null);
        this.buf = new byte[size];
    }

    /**
     * Creates a new fast output stream to write data to the specified
     * backing buffer.
     *
     * @param buf  the back buffer.
     */
    public FastOutputStream(byte[] buf) {
        // The array starts as the buffer, but after the first growth buf points to a new array and
        // the caller's array no longer sees later bytes.
        super(null);
        this.buf = buf;
    }

    /**
     * Returns whether or not there was an error on this stream.
     *
     * @return true if there was an error on this stream, false otherwise.
     */
    public boolean getError() {
    if (error == null)
        return false;
        return true;
    }

    /* Duplicate some of the java.io.FilterOutputStream methods to optimize
     * performance.  This method is almost identical to the super-class's
     * methods but it has been "optimized" to avoid method overhead for
     * inline invocations.  The write(byte[], int, int) here delegates
     * most of the work for each invocation to the internal fast array
     * copy native which is significantly quicker than looping.
     */

    /**
     * Writes the specified byte to this output stream. The general
     * contract for <code>write</code> is that one byte is written
     * to the output stream. The byte to be written is the eight
     * low-order bits of the argument <code>b</code>. The 24
     * high-order bits of <code>b</code> are ignored.
     *
     * @param      b   the <code>byte</code>.
     */
    public void write(int b) {
        // As in print(char), a failed flush leaves count at buf.length, so the byte is dropped
        // instead of being stored past the buffer.
        if (count == buf.length) {
            // No room left in the buffer?
            flushBuffer();
            if (error != null)
                return;
        }

        // Write one byte into the buffer
        buf[count++] = (byte)b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array,
     * starting at offset <code>off</code>, to this output stream.
     *
     * @param      b   the data.
     * @param      off the start offset in the data.
     * @param      len the number of bytes to write.
     */
    public void write(byte[] b, int off, int len) {
        // Fills the buffer to the brim before each flush, so a 10000-byte write into an empty
        // 4096-byte buffer flushes twice and leaves 1808 bytes buffered.
        int spaceLeft = buf.length - count;
        // The error check ends the loop once a flush fails, because count no longer resets and
        // spaceLeft would stay zero forever.
        while(len > spaceLeft && error == null) {
            System.arraycopy(b, off, buf, count, spaceLeft);
            off += spaceLeft;
            len -= spaceLeft;
            count += spaceLeft;
            flushBuffer();      // This call may reset count
            spaceLeft = buf.length - count;
        }
        // After an error the rest of the data is dropped silently; the failure shows up only in
        // getError, flush or close.
        if (len > 0 && error == null) {   // There is some data less than a bufferLen
            System.arraycopy(b, off, buf, count, len);     // Copy remaining data
            count += len;
        }
    }

    /**
     * Flushes this output stream. This forces any buffered output
     * bytes to be written out to the underlying stream and flushes it.
     * A pending error is thrown.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void flush() throws IOException {
        // A memory stream has nothing to flush, so only the pending error is checked.
        if (out != null) {
            flushBuffer();
            out.flush();
        }
        if (error != null) {
            throw error;
        }
    }

    /* Internal buffer flush method; grows the buffer of a memory stream. */
    private void flushBuffer() {
        if (out == null) {
            // Growth doubles the length, so a 4096-byte memory stream becomes 8192 on its first
            // overflow; this path never returns an error.
            byte[] tmp = new byte[2*buf.length];
            System.arraycopy(buf, 0, tmp, 0, count);
            buf = tmp;
            return;
        }
        // On a write failure count is left as is, so the buffered bytes are kept rather than
        // discarded.
        if (count > 0) {
            try {
                out.write(buf, 0, count);

                // Reset the count to zero to enable reuse of the buffer
                count = 0;
            } catch (IOException e) {
                if (error == null)
                    error = e;
            }
        }
    }

    /**
     * Closes this output stream. If there is an underlying stream,
     * it is flushed and closed. A pending error is thrown.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void close() throws IOException {
        if (out != null) {
            // FilterOutputStream.close flushes first, which goes through this class's flush and
            // may record an error before the stream is closed.
            super.close();
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * Closes the underlying stream (without flushing).
     */
    public void justClose() {
        try {
            // Buffered bytes are not written; on a memory stream out is null and this call fails
            // with a NullPointerException.
            out.close();
        } catch (IOException e) {
            if (error == null)
                error = e;
        }
    }

    /**
     * Returns the current count.
     *
     * @return the current count
     */
    public int size() {
        // With an underlying stream count covers only the unflushed bytes, so it is no size of the
        // whole output.
        if (out != null) {
            throw new RuntimeException("not a memory stream");
        }
        return count;
    }

    /**
     * Returns the current count of the internal buffer
     *
     * @return the current count of the internal buffer 
     */
    public int bufCount() {
        return count;
    }

    /**
     * Returns the internal buffer.
     *
     * @return the internal buffer.
     */
    public byte[] getByteArray() {
        // The returned array is the live buffer and may hold stale bytes past bufCount(); it is
        // replaced whenever a memory stream grows.
        return buf;
    }

    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     */
    public byte[] toByteArray() {
        if (out != null) {
            throw new RuntimeException("not a memory stream");
        }
        byte[] buf = getByteArray();
        byte[] outbuf = new byte[count];
        System.arraycopy(buf, 0, outbuf, 0, count);
        return outbuf;
    }

    /**
     * Converts the buffer's contents into a string, each byte becoming
     * the low eight bits of one character.
     *
     * @return String translated from the buffer's contents.
     */
    public String toString() {
        if (out == null) {
            // Uses the deprecated hibyte constructor with hibyte 0, so every byte becomes a char
            // in the range 0 to 255.
            return new String(buf, 0, 0, count);
        }
        return getClass().getName()+"[count="+count+"]";
    }

    /* The following methods place the written data directly into the
     * buffer rather than going through an independent write function.
     */

    /**
     * Writes a <code>boolean</code> to this output stream.
     * <p>
     * The <code>writeBoolean</code> method writes the byte
     * value <code>(byte)(v ? 1 : 0)</code> to the underlying
     * output stream.
     *
     * @param      v   a <code>boolean</code> to be written.
     */
    public void writeBoolean(boolean v) {
        // One flush is expected to free enough room; the multi-byte writers below rely on that, so
        // a buffer smaller than the value being written overflows.
        if (count+1 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        buf[count++] = (byte)(v ? 1 : 0);
    }

    /**
     * Writes out a <code>byte</code> to the underlying output stream
     * as a 1-byte value.
     *
     * @param      v   a <code>byte</code> value to be written.
     */
    public void writeByte(int v) {
        if (count+1 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        buf[count++] = (byte)(v);
    }

    /**
     * Writes a <code>short</code> to the underlying output stream as two
     * bytes, high byte first.
     *
     * @param      v   a <code>short</code> to be written.
     */
    public void writeShort(int v) {
        if (count+2 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        buf[count++] = (byte)((v >>> 8) & 0xFF);
        buf[count++] = (byte)((v >>> 0) & 0xFF);
    }

    /**
     * Writes a <code>char</code> to the underlying output stream as a
     * 2-byte value, high byte first.
     *
     * @param      v   a <code>char</code> value to be written.
     */
    public void writeChar(int v) {
        if (count+2 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        buf[count++] = (byte)((v >>> 8) & 0xFF);
        buf[count++] = (byte)((v >>> 0) & 0xFF);
    }

    /**
     * Writes an <code>int</code> to the underlying output stream as four
     * bytes, high byte first.
     *
     * @param      v   an <code>int</code> to be written.
     */
    public void writeInt(int v) {
        if (count+4 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        buf[count++] = (byte)((v >>> 24) & 0xFF);
        buf[count++] = (byte)((v >>> 16) & 0xFF);
        buf[count++] = (byte)((v >>>  8) & 0xFF);
        buf[count++] = (byte)((v >>>  0) & 0xFF);
    }

    /**
     * Writes an <code>long</code> to the underlying output stream as eight
     * bytes, high byte first.
     *
     * @param      v   a <code>long</code> to be written.
     */
    public void writeLong(long v) {
        if (count+8 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        buf[count++] = (byte)((v >>> 56) & 0xFF);
        buf[count++] = (byte)((v >>> 48) & 0xFF);
        buf[count++] = (byte)((v >>> 40) & 0xFF);
        buf[count++] = (byte)((v >>> 32) & 0xFF);
        buf[count++] = (byte)((v >>> 24) & 0xFF);
        buf[count++] = (byte)((v >>> 16) & 0xFF);
        buf[count++] = (byte)((v >>>  8) & 0xFF);
        buf[count++] = (byte)((v >>>  0) & 0xFF);
    }

    /**
     * Converts the float argument to an <code>int</code> using the
     * <code>floatToIntBits</code> method in class <code>Float</code>,
     * and then writes that <code>int</code> value to the underlying
     * output stream as a 4-byte quantity, high byte first.
     *
     * @param      v   a <code>float</code> value to be written.
     */
    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    /**
     * Converts the double argument to a <code>long</code> using the
     * <code>doubleToLongBits</code> method in class <code>Double</code>,
     * and then writes that <code>long</code> value to the underlying
     * output stream as an 8-byte quantity, high byte first.
     *
     * @param      v   a <code>double</code> value to be written.
     */
    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes out the string to the underlying output stream as
     * a sequence of bytes. Each character in the string is written
     * out, in sequence, by discarding its high eight bits.
     *
     * @param      s   a string of bytes to be written.
     */
    public void writeBytes(String s) throws IOException {
        print(s);
    }

    /**
     * Writes a string to the underlying output stream as a sequence of
     * characters. Each character is written as two bytes, high byte first.
     *
     * @param      s   a <code>String</code> value to be written.
     */
    public void writeChars(String s) throws IOException {
        int len = s.length();
        for (int i = 0 ; i < len ; i++) {
            int v = s.charAt(i);
            write((v >>> 8) & 0xFF);
            write((v >>> 0) & 0xFF);
        }
    }

    /**
     * Writes a string to the underlying output stream using UTF-8
     * encoding in a machine-independent manner, preceded by its
     * encoded length as two bytes. The number of bytes written will
     * be at least two plus the length of <code>str</code>, and at most
     * two plus three times the length of <code>str</code>.
     *
     * @param      str   a string to be written.
     */
    public void writeUTF(String str) {
        int strlen = str.length();
        int utflen = 0;

        for (int i = 0 ; i < strlen ; i++) {
            char c = str.charAt(i);
            // The NUL character falls into the two-byte branch, as in modified UTF-8, so the
            // output never holds a zero byte.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            }
            else if (c > 0x07FF) {
                utflen += 3;
            }
            else {
                utflen += 2;
            }
        }

        // The length goes out as two bytes, so a string whose encoded length is above 65535 is
        // not written; the failure is recorded like a write error.
        if (utflen > 65535) {
            if (error == null)
                error = new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
            return;
        }
        write((utflen >>> 8) & 0xFF);
        write((utflen >>> 0) & 0xFF);

        for (int i = 0 ; i < strlen ; i++) {
            char c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                write(c);
            }
            else if (c > 0x07FF) {
                write(0xE0 | ((c >> 12) & 0x0F));
                write(0x80 | ((c >> 6) & 0x3F));
                write(0x80 | ((c >> 0) & 0x3F));
            }
            else {
                write(0xC0 | ((c >> 6) & 0x1F));
                write(0x80 | ((c >> 0) & 0x3F));
            }
        }
    }

    /**
     * Writes an object to the underlying output stream as a
     * sequence of bytes.
     *
     * @param      o   an object to be written.
     */
    public void writeObject(PropertyObject o) {
        if (state == null)
            state = new BinaryPersistentState();

        // Each call freezes and saves one object through the shared state.
        PersistentObject po = state.freeze(o);
        state.save(this, po);
    }

    /**
     * Prints the character as a single byte (its low eight bits);
     * the text is not terminated by a newline character.
     *
     * @param      c   the char to be printed.
     */
    public void print(char c) {
        // Unlike write(int), this returns on a failed flush, so the character is dropped instead
        // of writing past the buffer.
        if(count == buf.length) {
            flushBuffer();
            if(error != null) {
                return;
            }
        }
        buf[count++] = (byte)c;
    }

    /**
     * Prints the character as a single byte (its low eight bits);
     * the text is followed by a newline character.
     *
     * @param      c   the char to be printed.
     */
    public void println(char c) {
        print(c);
        println();
    }

    /**
     * Prints the string, one byte (the low eight bits) per character;
     * the text is not terminated by a newline character.
     *
     * @param      s   the string to be printed.
     */
    public void print(String s) {
        if (s == null) {
            s = "null";
        }
        int spaceLeft = buf.length - count;
        int len = s.length();
        int soff = 0;
        while(len > spaceLeft && error == null) {
            // String.getBytes(int,int,byte[],int) copies the low eight bits of each char, so
            // characters above 0xFF lose their high byte.
            s.getBytes(soff, soff + spaceLeft, buf, count);
            soff += spaceLeft;
            len -= spaceLeft;
            count += spaceLeft;
            flushBuffer();      // This call may reset count
            spaceLeft = buf.length - count;
        }
        // Runs even when len is zero; the copy then does nothing.
        if (error == null) {   // There is some data less than a bufferLen
            s.getBytes(soff, soff + len, buf, count);     // Copy remaining data
            count += len;
        }
    }

    /**
     * Prints the string, one byte (the low eight bits) per character;
     * the text is followed by a newline character.
     *
     * @param      s   the string to be printed.
     */
    public void println(String s) {
        print(s);
        println();
    }

    /**
     * Prints the string value of the object;
     * the text is not terminated by a newline character.
     *
     * @param      o   the object to be printed.
     */
    public void print(Object o) {
        print(String.valueOf(o));
    }

    /**
     * Prints the string value of the object;
     * the text is followed by a newline character.
     *
     * @param      o   the object to be printed.
     */
    public void println(Object o) {
        print(o);
        println();
    }

    /*
     * Writes the decimal digits of a non-negative value into the buffer,
     * most significant digit first, by recursing on the higher digits.
     */
    private void printDigit(long x) {
    	// Recursion depth equals the digit count, at most 19 for a non-negative long.
    	if(x >= 10L) {
    	    printDigit(x / 10L);
    	}
    	buf[count++] = (byte)('0' + (x % 10L));
    }

    /*
     * Does not print Long.MIN_VALUE properly.
     */
    /**
     * Prints the long in decimal;
     * the text is not terminated by a newline character.
     *
     * @param      l   the long to be printed.
     */
    public void print(long l) {
        // Room for 32 bytes covers a sign and 19 digits; on a memory stream one doubling is enough
        // once the buffer holds at least 32 bytes.
        if (count+32 > buf.length) {
            flushBuffer();
            if (error != null) return;
        }
        if(l < 0L) {
        	buf[count++] = '-';
        	// For Long.MIN_VALUE the negation leaves the value negative, and printDigit then
        	// writes wrong characters.
        	l = -l;
        }
        printDigit(l);
    }

    /**
     * Prints the long in decimal;
     * the text is followed by a newline character.
     *
     * @param      l   the long to be printed.
     */
    public void println(long l) {
    	print(l);
        println();
    }

    /**
     * Prints the system specific line separator.
     */
    public void println() {
    	// Flushes one byte earlier than needed, so at least three free bytes are ensured before
    	// the separator goes in.
    	if((count + 2) >= buf.length) {
    	    flushBuffer();
    	    if(error != null) {
    	        return;
    	    }
    	}
        buf[count++] = newlineFirstByte;
        if(newlineLength == 2) {
            buf[count++] = newlineSecondByte;
        }
    }

    /**
     * Performs a <code>seek</code> operation, provided that
     * <code>out</code> is a <code>RAFOutputStream</code>; on a memory
     * stream moves the write position within the buffer.
     * @param pos The position to seek to
     * @exception IOException thrown if the position is outside the buffer
     * of a memory stream, or if the flush or seek on the underlying stream fails
     */
    public void seek(long pos) throws IOException {
        if (out != null) {
            // The buffer is written out before the seek so that its bytes land at the old
            // position; a non-RAF stream fails on the cast with a ClassCastException.
            flush();
            ((RAFOutputStream)out).seek(pos);
        }
        else if ((pos >= 0) && (pos <= buf.length)) {
            count = (int)pos;
        }
        else {
            throw new IOException("Illegal seek to: "+pos);
        }
    }

    /**
     * Performs a <code>getFilePointer</code> operation, provided that
     * <code>out</code> is a <code>RAFOutputStream</code>; the buffered
     * bytes are included. On a memory stream returns the current count.
     * @return The file pointer
     * @exception IOException thrown by the <code>RAFOutputStream</code>
     * if the getFilePointer fails
     */
    public long getFilePointer() throws IOException {
        if (out != null) {
            // The buffered bytes are not yet in the file, so they are added to the file position,
            // e.g. position 100 with 12 buffered bytes reports 112.
            return ((RAFOutputStream)(out)).getFilePointer() + count;
        }
        return count;
    }
}
