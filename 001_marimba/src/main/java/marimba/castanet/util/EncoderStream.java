package marimba.castanet.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import marimba.io.FastOutputStream;

/**
 *  Stream which reads binary data, and outputs it with the
 *  "6 of 8 bits" encoding.
 */
//=====================================================================
public
class EncoderStream extends FilterOutputStream
{
    byte[] buf = new byte[1024];
    int bits;
    int value;

    /**
     *  Creates an EncoderStream
     */

    public EncoderStream(OutputStream out) {
	super(out);
    }

    /**
     *  Encode binary data.
     *  @param data the binary data to be encoded.
     *  @param length the number of bytes to be encoded.
     */

    public static byte[] encode(byte[] data, int length) {
	// Six bits per output byte, rounded up; for 4 bytes, (32+5)/6 = 6.
	byte[] buf = new byte[(length * 8 + 5) / 6];
	FastOutputStream fout = new FastOutputStream(buf);
	try {
	    EncoderStream out = new EncoderStream(fout);
	    out.write(data, 0, length);
	    // Closing runs finish, which writes the last partial six-bit group into the buffer.
	    out.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return buf;
    }

    /**
     *  Write the next block of data
     */

    public void write(byte[] data, int offset, int length) throws IOException {
	int i = 0;
	int p = 0;
	int b = bits;
	int value = this.value;
	byte[] buf = this.buf;
	// Output goes through the local buffer, which is written out whenever it fills and once more
	// at the end.
	while (i++ < length) {
	    value = (value << 8) | (data[offset++] & 0xFF);
	    b += 8;
	    while (b >= 6) {
		b -= 6;
		// Each six-bit group is offset by 32 to give a printable byte that DecoderStream reverses.
		buf[p++] = (byte)(((value >> b) & 0x3F) + 32);
		if (p == buf.length) {
		    out.write(buf, 0, p);
		    p = 0;
		}
	    }
	}
	bits = b;
	this.value = value;
	if (p > 0) {
	    out.write(buf, 0, p);
	}
    }

    /**
     *  Write a block of data
     */

    public void write(byte[] data) throws IOException {
	write(data, 0, data.length);
    }

    /**
     *  Write one byte to the encoder stream.
     */

    public void write(int b) throws IOException {
        // As in the block write, only the low eight bits of b are taken.
        value = (value << 8) | (b & 0xFF);
	bits += 8;
	while (bits >= 6) {
	    bits -= 6;
	    out.write((byte)(((value >> bits) & 0x3F) + 32));
	}
    }

    /**
     *  Remaining bits are written to the stream.
     */ 

    public void finish() throws IOException {
	if (bits > 0) {
	    // The left-over bits are shifted to the top of a final six-bit group and padded with
	    // zeros.
	    out.write((byte)(((value << (6 - bits)) & 0x3F) + 32));
	    bits = 0;
	}
	out.flush();
    }

    /** 
     *  Encoded output is closed.
     */ 

    public void close() throws IOException {
	// Remaining bits must be written before the underlying stream closes, or they are lost.
	finish();
	out.close();
    }
}
