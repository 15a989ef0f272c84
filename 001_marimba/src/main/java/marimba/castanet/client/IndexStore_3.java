/*
 * Reads the version 3 index layout, which matches version 4 except for one leading int before the
 * tree and one int after each directory's child count, both read and discarded. Writing and hash
 * building throw, so this format can only be loaded.
 */
package marimba.castanet.client;

import marimba.castanet.util.BitHash;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

//--------------------------------------------------------------------------
// Version 3 index format (read only)
//

final class IndexStore_3 extends IndexStore {
    static final int INDEX_CHECKSUMS = 0x01;
    static final int INDEX_MODTIMES  = 0x02;
    static final int INDEX_SIZE  = 0x04;

    Index readIndex(FastInputStream in) throws CastanetException {
	in.readInt();
	return readIndex0(in);
    }

    // reads an index recursively
    Index readIndex0(FastInputStream in) throws CastanetException {
	// A count of -1 marks a file record holding a size, two checksums and an exclude byte; any
	// lower count is rejected as a corrupt index.
	int nchildren = in.readShort();
	if (nchildren < 0) {
	    if (nchildren < -1) throw new CastanetException(CASTANET_ERROR_CACHE);
	    int size = in.readInt();
	    long cksum1 = in.readLong();
	    long cksum2 = in.readLong();
	    boolean exclude = (in.read() != 0);
	    return new Index(size, cksum1, cksum2, exclude);
        } else {
	    in.readInt();
	    Index index = new Index(nchildren);
	    for ( ; nchildren-- > 0; ) {
		String name = in.readUTF();
		Index chld = readIndex0(in);
		index.children[index.nchildren++] = chld;
		chld.name = name;
	    }
	    return index;
        }
    }

    void writeIndex(FastOutputStream out, Index index) {
	throw new RuntimeException();
    }

    void buildHash(FastInputStream in, BitHash hash) {
	throw new RuntimeException();
    }
}
