package marimba.castanet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Stream which takes data encoded with the "6 of 8 bits" encoding, and
 *  decodes it.
 */
//=====================================================================
public 
class DecoderStream extends FilterInputStream
{
    /**
     * Reusable input buffer, grown whenever a larger read needs it.
     */
    byte[] tmp;
    int bits;
    int value;

    /**
     *  Create an DecoderStream
     */
    public DecoderStream(InputStream in) {
	super(in);
    }

    /**
     *  Read the next byte of decoded data
     */
    public int read() throws IOException {
	while (bits < 8) {
	    int b = in.read();
	    if (b < 0) {
		return -1;
	    }
	    // Each input byte carries six bits, offset by 32 so it is printable.
	    value = (value << 6) | (b - 32);
	    bits += 6;
	}
	bits -= 8;
	return (value >> bits) & 0xFF;
    }

    /**
     *  Read the next block of decoded data
     */
    public int read(byte[] data, int offset, int length) throws IOException {
	// pre-conditions
	int count = 0;
	int b = bits;
	byte[] buf = tmp;
	// Input chars needed to yield length bytes after counting the bits already held; for 3 bytes
	// with 0 bits held, (24+5)/6 = 4.
	int z = (length * 8 - b + 5) / 6;
	if (buf == null || buf.length < z) {
	    buf = tmp = new byte[z];
	}

	// read input
	int n = in.read(buf, 0, z);
	if (n <= 0) {
	    return n;
	}

	// process input data
	int i = 0;
	int p = offset;
	int value = this.value;
	while (i < n) {
	    while ((b < 8) && (i < n)) {
		value = (value << 6) | ((buf[i++] & 0xFF) - 32);
		b += 6;
	    }
	    if (b >= 8) {
		b -= 8;
		count += 1;
		data[p++] = (byte) (value >> b);
	    }
	}

	// post-conditions
	this.bits = b;
	this.value = value;
	if (count == 0) {
	    // If the input produced fewer than eight new bits, nothing was output yet, so read again
	    // instead of returning 0.
	    return read(data, offset, length);
	}
	return count;
    }

    /**
     *  Returns the number of bytes that may be read from this
     *  stream without blocking.
     */
    public int available() throws IOException {
	int n = in.available();
	// Held bits plus six bits per waiting input byte, rounded down to whole output bytes.
	return (bits + (n * 6)) / 8;
    }
}
