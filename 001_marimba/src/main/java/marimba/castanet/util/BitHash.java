package marimba.castanet.util;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 *  This class implements a simple bit hash table.
 */
//=====================================================================
public
class BitHash
{
    /**
     * Rows of ten multipliers, one per table; add and contains pick one row for checksum1 and
     * another for checksum2 from ntables and nbits, so the same dimensions always pick the same
     * rows.
     */
    static final short[][] primes = {
	{8803,7159,7121,7127,7129,8093,8389,8647,8819,7699},
	{7829,7723,7687,8123,8291,7237,8677,7213,8537,7573},
	{7789,7307,8563,7349,8243,7907,7951,8287,8179,8741},
	{7411,7499,7433,7151,7457,8599,8429,8443,8753,7489},
	{7933,7297,8353,8329,7529,8431,7901,7243,8837,7559},
	{7517,8147,7577,7877,7589,8597,7193,8011,7351,7459},
	{7643,7477,8513,7247,7681,7649,7369,7207,8221,7211},
	{8171,7867,8377,8543,8527,8317,7321,7793,7741,8521},
	{7759,8101,7103,7823,8311,7607,7883,7757,7541,8681},
	{7487,8783,7451,8237,8447,8039,7963,7109,7537,7187},
	{8293,8009,8629,8363,8663,8849,8087,8689,7481,8059},
	{8839,8737,8609,7549,8467,7603,8501,7691,7177,8053},
	{8831,8269,8017,8779,8273,7283,7937,8231,8369,8707},
	{8461,8731,8297,7873,7523,7841,7309,8233,8713,7927},
	{7817,7507,8419,7703,8887,7673,8219,8627,8573,7229},
	{7639,8623,8641,8747,7669,7591,8581,8669,8111,8387},
	{8167,8807,7993,7717,8867,8263,8539,8191,7219,8161},
	{7561,8423,7393,8693,7583,7417,7621,8719,7333,7949},
	{8069,7753,8209,8761,7727,7331,8117,7919,7253,8821},
	{7789,7307,8563,7349,8243,7907,7951,8287,8179,8741},
    };

    int ntables;		// number of separate hash tables
    int nbits;			// number of bits in each table
    int bytesPerTable;		// number of bytes per table
    byte[] data;		// where the bit data is stored

    /**
     *	Data is not initialized here; before clear()
     *	or load() fills it in, data is null and the
     *	other variables are 0.
     */

    private BitHash() { }

    /**
     *  Creates a BitHash big enough for "size" items.
     */

    public BitHash(int size) {
	clear(10, size*2);
    }

    /**
     *  Creates a BitHash for the given number of tables
     *  and bits in each table
     */

    public BitHash(int ntables, int nbits) {
	clear(ntables, nbits);
    }

    /**
     *  Resets the bit hash, using the same number of tables
     *  and bits in each table
     */

    public void clear() {
	clear(ntables, nbits);
    }

    /**
     *  Creates a BitHash big enough for a number of
     *  items.
     */

    public void clear(int size) {
	clear(10, size*2);
    }

    /**
     *  (Re)creates a hash table with the given number
     *  of tables and bits in each table.
     */

    public void clear(int ntables, int nbits) {
	// The table count is kept between 1 and 10 because each table takes one column of a ten-entry
	// row in primes.
	ntables = Math.max(1, Math.min(10, ntables));
	// The bit count is raised until it has no factor of 2, 3, 5 or 7, so the modulo in add spreads
	// values more evenly; for example 200 becomes 209.
	while ((nbits % 2) == 0 || (nbits % 3) == 0 ||
	       (nbits % 5) == 0 || (nbits % 7) == 0) {
	    nbits += 1;
	}
	this.ntables = ntables;
	this.nbits = nbits;
	// Rounds up to whole bytes, so 209 bits take 27 bytes per table.
	this.bytesPerTable = (nbits + 7)/8;
	data = new byte[ntables * bytesPerTable];
    }

    /**
     *	Adds checksum to the hash table.
     */

    public void add(Checksum checksum) {
	add(checksum.getChecksum1(), checksum.getChecksum2());
    }

    /**
     *  Adds (checksum1, checksum2) to the hash table.
     */

    public void add(long checksum1, long checksum2) {
        // Both row choices depend only on the dimensions, so contains must compute them the same
        // way or lookups would miss entries written by add.
        short[] primes1 = primes[Math.floorMod(ntables * nbits * 13, primes.length)];
        short[] primes2 = primes[Math.floorMod(ntables * nbits * 71, primes.length)];
	int base = 0;
        for (int i = 0; i < ntables; i++, base += bytesPerTable) {
            // The sum may overflow; masking to 31 bits keeps it non-negative so the modulo gives
            // an index from 0 to nbits-1.
            long l = ((primes1[i] * checksum1) +
		      (primes2[i] * checksum2)) & 0x7fffffffL;
            int index = (int)(l % nbits);
	    // Only the low two bits of the index choose the bit, so just bits 0 to 3 of each byte are
	    // ever set; contains tests the same bit, so the two stay consistent.
	    data[base + (index >> 3)] |= (1 << (index & 0x3));
        }
    }

    /**
     *  Returns true if the specified value probably
     *  is in the table.
     */

    public boolean contains(Checksum checksum) {
        short[] primes1 = primes[Math.floorMod(ntables * nbits * 13, primes.length)];
        short[] primes2 = primes[Math.floorMod(ntables * nbits * 71, primes.length)];
	int base = 0;
        for (int i = 0; i < ntables; i++, base += bytesPerTable) {
            long l = ((primes1[i] * checksum.getChecksum1()) +
		      (primes2[i] * checksum.getChecksum2())) & 0x7fffffffL;
            int index = (int)(l % nbits);
	    // A clear bit in any table proves the value was never added; set bits in every table only
	    // mean it probably was.
	    if ((data[base + (index >> 3)] & (1 << (index & 0x3))) == 0) {
		return false;
	    }
        }
        return true;
    }

    /**
     *  Saves the bit hash in an index stream.
     */

    public void save(FastOutputStream out) {
	// Written as nbits then ntables; load and skip read them back in this order.
	out.writeInt(nbits);
	out.writeInt(ntables);
	out.write(data, 0, data.length);
    }

    /**
     *  Loads a bit hash from an index stream.
     */ 

    public static BitHash load(FastInputStream in) {
	BitHash hash = new BitHash();
	hash.nbits = in.readInt();
	hash.ntables = in.readInt();
	// Dimensions from the stream are checked before they size an array, and null is returned
	// instead of allocating from bad values.
	if (!validSize(hash.nbits, hash.ntables)) {
	    return null;
	}
	hash.bytesPerTable = (hash.nbits + 7)/8;
	hash.data = new byte[hash.ntables * hash.bytesPerTable];
	in.readFully(hash.data, 0, hash.data.length);
	// Null is returned if the stream reported an error during any read.
	return (in.getError() ? null : hash);
    }

    /**
     *  Skips over a bit hash when loading an index stream.
     *  result is true only if no error
     */ 

    public static boolean skip(FastInputStream in) {
	int nbits = in.readInt();
	int ntables = in.readInt();
	if (!validSize(nbits, ntables)) {
	    return false;
	}
	int bytesPerTable = (nbits + 7)/8;
	in.skip(bytesPerTable * ntables);
	return !in.getError();
    }

    /**
     *  Returns true if the table dimensions can be used by this class.
     */

    private static boolean validSize(int nbits, int ntables) {
	// The table count cannot exceed the ten entries in each row of primes.
	if (nbits <= 0 || ntables < 1 || ntables > primes[0].length) {
	    return false;
	}
	// Computed in long so a large nbits times ntables cannot overflow before the check.
	long size = (((long)nbits + 7) / 8) * ntables;
	return size <= Integer.MAX_VALUE;
    }

}
