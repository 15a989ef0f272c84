package marimba.castanet.util;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 *  Checksum is a class which encapsulates a checksum value.
 */

//=====================================================================
public
class Checksum
{
    /**
     *  The block size
     */

    public final static int BLOCK = 64;

    /**
     * Masks a position to its offset inside a 64-byte block.
     */
    public final static int BLOCK_MASK = BLOCK - 1;

    /**
     *  The checksum value.
     */

    protected long checksum1;
    protected long checksum2;

    /**
     *  Constructs a checksum from a String containing an
     *  encoded checksum.
     */ 

    public Checksum(String mec) {
	// Only the first 27 chars are used; a shorter string throws from getChars.
	char[] tmp = new char[27];
	mec.getChars(0, 27, tmp, 0);
	parse(tmp, 0, 27);
    }

    /**
     *  Constructs a checksum from 27 chars containing an
     *  encoded checksum.
     */ 

    public Checksum(char[] mec) {
	parse(mec, 0, mec.length);
    }

    /**
     *  Constructs a checksum from an encoded checksum.
     */

    public Checksum(char[] mec, int offset, int length) {
	parse(mec, offset, length);
    }

    /**
     *  Construct a Checksum from a long[] array of length 2.
     */

    public Checksum(long[] sums) {
	this.checksum1 = sums[0];
	this.checksum2 = sums[1];
    }

    /**
     *  Construct a Checksum from another checksum
     */

    public Checksum(Checksum sum) {
	this.checksum1 = sum.checksum1;
	this.checksum2 = sum.checksum2;
    }

    /**
     *  Constructs a checksum value.
     *  <p>
     *  The checksum consists of two 64-bit values.
     */

    public Checksum(long checksum1, long checksum2) {
	this.checksum1 = checksum1;
	this.checksum2 = checksum2;
    }

    /**
     *	Read a Checksum from the supplied fast input stream.
     */

    public Checksum(FastInputStream in) {
	this(in.readLong(), in.readLong());
    }

    protected Checksum() {
    }

    /**
     *  Returns true if checksum is valid.
     *  A checksum is valid if both parts are non-zero.
     */

    public boolean valid() {
	// Zero in either half marks a checksum as invalid.
	if (checksum1 == 0 || checksum2 == 0) {
	    return false;
	}
	return true;
    }

    /**
     *  Returns the first part of the checksum.
     */

    public final long getChecksum1() {
	return checksum1;
    }

    /**
     *  Returns the second part of the checksum.
     */

    public final long getChecksum2() {
	return checksum2;
    }

    /**
     *  Returns a hashcode for this Checksum.
     */

    public int hashCode () {
	long hash = checksum1 ^ checksum2;
	// Folds the 64-bit XOR of both halves into an int by XORing its upper and lower words.
	return (int) ((hash >>> 32) ^ (hash & 0xFFFFFFFF));
    }

    /**
     *  Compares with another checksum. Returns true if equal.
     */

    public boolean equals(long checksum1, long checksum2) {
	return (this.checksum1 == checksum1 && this.checksum2 == checksum2);
    }

    /**
     *  Compares with another checksum. Returns true if equal
     */

    public boolean equals(Object o) {
	if (o == this) {
	    return true;
	} else if (o instanceof Checksum) {
	    Checksum other = (Checksum)o;
	    return (other.checksum1 == checksum1 &&
		    other.checksum2 == checksum2);
	}
	return false;
    }

    /**
     *  Combines two checksums into one using an
     *  XOR of each half of the checksums.
     */

    public Checksum combine(Checksum other) {
	// Each side is multiplied by a different factor before the XOR, so combining a checksum with
	// itself gives no zero and the order of the two arguments matters.
	long c1 = (this.checksum1 * 37) ^ (other.checksum1 * 53);
	long c2 = (this.checksum2 * 37) ^ (other.checksum2 * 53);
	return new Checksum(c1, c2);
    }

    /**
     *  To allow subclasses to change the checksum.
     */

    protected void setChecksum(Checksum checksum) {
	this.checksum1 = checksum.checksum1;
	this.checksum2 = checksum.checksum2;
    }

    /**
     *  Converts this Checksum to a long[] array.
     */

    public long[] toArray() {
	return new long[]{ checksum1, checksum2 };
    }

    /**
     *	Write a Checksum to the supplied fast output stream.
     */

    public void writeChecksum(FastOutputStream out) {
	out.writeLong(checksum1);
	out.writeLong(checksum2);
    }

    /**
     *  Digits used for the encoded checksum.
     */ 

    static final char[] map = {
	'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F',
	'G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V'
    };

    /**
     *  Converts this Checksum to an encoded checksum string.
     */ 

    public String toString() {
	// Thirteen digits, an 'x' separator, then thirteen more digits make 27 chars.
	char[] tmp = new char[27];
	toChars(tmp, 0);
	return new String(tmp);
    }

    /**
     *  Converts this Checksum to an encoded checksum.
     */ 

    public void toChars(char[] tmp, int offset) {
	long c1 = checksum1;
	// Thirteen five-bit digits hold 65 bits, so the 64-bit value fits, written most significant
	// digit first.
	for (int i = offset+13; --i >= offset; c1 >>>= 5) {
	    tmp[i] = map[(int)(c1 & 0x1F)];
	}
	// The separator at position 13 is what parse checks for.
	tmp[offset+13] = 'x';
	long c2 = checksum2;
	for (int i = offset+27; --i > offset+13; c2 >>>= 5) {
	    tmp[i] = map[(int)(c2 & 0x1F)];
	}
    }

    /**
     *	Converts the Checksum to a hex string.
     */

    public String toHexString()
    {
	char[] data = new char[32];
	long c1 = checksum1;
	// Bytes are written low byte first, with the high nibble of each byte before the low nibble.
	for (int i = 0; i < 16; i += 2, c1 >>>= 8) {
	    data[i] =   map[(int)((c1 >> 4) & 0xF)];
	    data[i+1] = map[(int)(c1 & 0xF)];
	}
	long c2 = checksum2;
	for (int i = 16; i < 32; i += 2, c2 >>>= 8) {
	    data[i] =   map[(int)((c2 >> 4) & 0xF)];
	    data[i+1] = map[(int)(c2 & 0xF)];
	}
	return new String(data);
    }

    /**
     *  Parses an encoded checksum into 
     *  a Checksum.
     */

    void parse(char[] mec, int offset, int length) {
	if (length != 27) {
	    throw new IllegalArgumentException
		("length must be 27 chars: " + new String(mec, offset, length));
	}
	// The 'x' separator must sit right after the first thirteen digits.
	if (mec[offset+13] != 'x') {
	    throw new IllegalArgumentException
		("format exception: " + new String(mec, offset, length));
	}
	int max = offset + 13;
	long l = 0;
	for (int i = offset; i < max; i++) {
	    char ch = mec[i];
	    switch (ch) {
	      case '0': case '1': case '2': case '3': case '4':
	      case '5': case '6': case '7': case '8': case '9':
		l = (l << 5) + (ch - '0');
		break;
	      case 'A': case 'B': case 'C': case 'D': case 'E':
	      case 'F': case 'G': case 'H': case 'I': case 'J':
	      case 'K': case 'L': case 'M': case 'N': case 'O':
	      case 'P': case 'Q': case 'R': case 'S': case 'T':
	      case 'U': case 'V':
		l = (l << 5) + (ch - 'A') + 10;
		break;
	      default:
		throw new IllegalArgumentException("number format exception");
	    }
	}
	this.checksum1 = l;
	// The value from the first half is not reset, but thirteen five-bit shifts push those bits out
	// of the 64-bit long.
	max = offset + 27;
	for (int i = offset+14; i < max; i++) {
	    char ch = mec[i];
	    switch (ch) {
	      case '0': case '1': case '2': case '3': case '4':
	      case '5': case '6': case '7': case '8': case '9':
		l = (l << 5) + (ch - '0');
		break;
	      case 'A': case 'B': case 'C': case 'D': case 'E':
	      case 'F': case 'G': case 'H': case 'I': case 'J':
	      case 'K': case 'L': case 'M': case 'N': case 'O':
	      case 'P': case 'Q': case 'R': case 'S': case 'T':
	      case 'U': case 'V':
		l = (l << 5) + (ch - 'A') + 10;
		break;
	      default:
		throw new IllegalArgumentException("number format exception");
	    }
	}
	this.checksum2 = l;
    }
}
