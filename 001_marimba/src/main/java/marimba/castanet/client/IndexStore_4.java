/*
 * Reads and writes the version 4 index layout, a depth-first tree in which each directory writes
 * its child count and then each child's UTF name followed by that child's record, while each file
 * writes -1, its size, two checksums and an exclude byte. buildHash0 walks the same layout without
 * building Index objects.
 */
package marimba.castanet.client;

import marimba.castanet.util.BitHash;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

//--------------------------------------------------------------------------
// Version 4 index format
//

final class IndexStore_4 extends IndexStore {
    Index readIndex(FastInputStream in) throws CastanetException {
	int nchildren = in.readShort();
	if (nchildren < 0) {
	    if (nchildren < -1) throw new CastanetException(CASTANET_ERROR_CACHE);
	    int size = in.readInt();
	    long cksum1 = in.readLong();
	    long cksum2 = in.readLong();
	    boolean exclude = (in.read() != 0);
	    return new Index(size, cksum1, cksum2, exclude);
        } else {
	    Index index = new Index(nchildren);
	    for ( ; nchildren-- > 0; ) {
		String name = in.readUTF();
		Index chld = readIndex(in);
		// Children keep stream order, which writeIndex produced from the name-sorted children
		// array, so Index's binary searches still hold after loading.
		index.children[index.nchildren++] = chld;
		chld.name = name;
	    }
	    return index;
        }
    }

    void writeIndex(FastOutputStream out, Index index) {
	if (index.isDirectory()) {
	    int nchildren = index.nchildren;
	    out.writeShort(nchildren);
	    for (int i = 0; i < nchildren; i++) {
		Index chld = index.children[i];
		out.writeUTF(chld.name);
		writeIndex(out, chld);
	    }
	} else {
	    out.writeShort(-1);
	    out.writeInt(index.size);
	    out.writeLong(index.getChecksum1());
	    out.writeLong(index.getChecksum2());
	    out.write(index.exclude() ? 1 : 0);
	}
    }

    // accumulates all checksums from the index and enters them into the hash table
    void buildHash(FastInputStream in, BitHash hash) {
	buildHash0(in, hash);
    }

    void buildHash0(FastInputStream in, BitHash hash) {
        int nchildren = in.readShort();
	if (nchildren < 0) {
	    in.readInt(); // size
	    // Only each file's two checksums reach the hash; the size and exclude byte are read just
	    // to advance the stream.
	    hash.add(in.readLong(), in.readLong());
	    in.read(); // exclude
        } else {
	    for ( ; --nchildren >= 0; ) {
		in.skipUTF(); // name
		buildHash0(in, hash);
	    }
        }
    }
}
