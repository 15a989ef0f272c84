package marimba.castanet.client;

import java.io.File;
import java.io.PrintStream;

import marimba.castanet.util.Checksum;

//--------------------------------------------------------------------------
// Index class
//
// An Index is a Checksum which also has a name, a size and an
// array of child indices. If the nchildren field of the Index is
// negative then it denotes a file (and has no children), otherwise
// it denotes a directory.
//
// The name of an Index is the name of the corresponding file or
// directory within its parent directory.
// The size of an Index is the number of bytes in a file, or
// (recursively) the sum of the number of bytes in all child files in
// a directory subtree. The Checksum data of a file Index is a checksum
// of that file. The Checksum data of a directory Index is a checksum
// of the entire directory subtree below it.

public final 
class Index extends Checksum {
    static final Index[] parents = new Index[32];  // for lookup

    /**
     * Shared sentinel children array; a file Index is marked excluded by identity with this array,
     * so it must never be replaced by an equal empty array.
     */
    static final Index[] EXCLUDE = new Index[0];
    /**
     * Per-child weights for the directory checksum; the child's position among non-excluded
     * siblings picks the weight, so reordering this table changes every directory checksum.
     */
    static final short primes[] = new short[] {
	8803,7159,7121,7127,7129,8093,8389,8647,8819,7699,7829,7723,7687,8123,8291,7237,8677,7213,8537,7573,
	7789,7307,8563,7349,8243,7907,7951,8287,8179,8741,7411,7499,7433,7151,7457,8599,8429,8443,8753,7489,
	7933,7297,8353,8329,7529,8431,7901,7243,8837,7559,7517,8147,7577,7877,7589,8597,7193,8011,7351,7459,
	7643,7477,8513,7247,7681,7649,7369,7207,8221,7211,8171,7867,8377,8543,8527,8317,7321,7793,7741,8521,
	7759,8101,7103,7823,8311,7607,7883,7757,7541,8681,7487,8783,7451,8237,8447,8039,7963,7109,7537,7187,
	8293,8009,8629,8363,8663,8849,8087,8689,7481,8059,8839,8737,8609,7549,8467,7603,8501,7691,7177,8053,
	8831,8269,8017,8779,8273,7283,7937,8231,8369,8707,8461,8731,8297,7873,7523,7841,7309,8233,8713,7927,
	7817,7507,8419,7703,8887,7673,8219,8627,8573,7229,7639,8623,8641,8747,7669,7591,8581,8669,8111,8387,
	8167,8807,7993,7717,8867,8263,8539,8191,7219,8161,7561,8423,7393,8693,7583,7417,7621,8719,7333,7949,
	8069,7753,8209,8761,7727,7331,8117,7919,7253,8821,7547,7853,8699,7879,8861,8863,8089,8081
    };

    String name;        // name of file or directory in parent (null if root)
    int size;           // size of this file, or total size of the subtree
    int nchildren;      // number of children, or -1 (if this is a file)
    /**
     * Only the first nchildren slots are in use; binary search in lookup, insert and delete
     * depends on ascending name order.
     */
    Index[] children;   // list of children, sorted by name

    Index() {
	children = new Index[8];
    }

    Index(int n) {
	children = new Index[n];
    }

    Index(String name) {
	this.name = name;
	this.children = new Index[4];
    }

    /**
     * Builds a file Index (nchildren -1) from an existing checksum.
     */
    Index(int size, Checksum info, boolean exclude) {
	this(size, info.getChecksum1(), info.getChecksum2(), exclude);
    }

    Index(int size, long cksum1, long cksum2, boolean exclude) {
	this.size = size;
	this.checksum1 = cksum1;
	this.checksum2 = cksum2;
	this.nchildren = -1;
	this.children = exclude ? EXCLUDE : null;
    }

    /**
     * Copy of a directory node with room for at least n children; the child entries are shared,
     * not copied, so insert and delete can change the copy without touching this node.
     */
    Index(Index that, int n) {
	this.name = that.name;
	this.size = that.size;
	this.nchildren = that.nchildren;
	// Math.max keeps the copy from being smaller than the children it must hold.
	this.children = new Index[Math.max(n, that.nchildren)];
	System.arraycopy(that.children, 0, this.children, 0, that.nchildren);
    }

    boolean isDirectory() {
	return nchildren >= 0;
    }

    boolean exclude() {
	return children == EXCLUDE;
    }

    public int getSize() {
	validate(); // make sure the checksum has been computed
	return size;
    }

    // recursively compute the checksum of this index
    void validate() {
	if (!valid()) {
	    int n = nchildren;
	    // An empty directory gets a fixed marker checksum and a size of zero.
	    if (n == 0) {
		size = 0;
		checksum1 = 0xdeadbeef;
		checksum2 = 0xdeadbeef;
		return;
	    }
	    Index chld[] = children;
	    long cksum1 = 0L;
	    long cksum2 = 0L;
	    int size = 0;
	    short primes[] = Index.primes;
	    int nprimes = primes.length;
            // Counts only included children, so an excluded entry does not shift the weights of
            // the entries after it.
            int nchildren = 0;
	    for (int i = 0; i < n; i++) {
		Index ch = chld[i];
		ch.validate();
		size += ch.size;
		if (ch.children != EXCLUDE) {
		    // Multiplication wraps silently in int; the checksum only needs to be repeatable, not
		    // free of overflow.
		    int w = ch.name.hashCode()*primes[nchildren%nprimes];
		    // Past the end of the table a second factor is applied, so positions that share an
		    // index modulo the table length still get different weights.
		    if (nchildren > primes.length) {
			w *= primes[nchildren/nprimes];
		    }
		    cksum1 += w*ch.checksum1;
		    cksum2 += w*ch.checksum2;
		    nchildren++;
		}
	    }
	    this.size = size;
	    this.checksum1 = cksum1;
	    this.checksum2 = cksum2;
        }
    }

    public Index lookup(String path) {
	return lookup(this, path);
    }

    static synchronized
    Index lookup(Index index, String path) {
	int last = path.length();
	int depth = 0;
	int plen = 0;
	outer:
	while (plen < last) {
	    int next = path.indexOf('/', plen);
	    // Skips repeated, leading and trailing slashes.
	    if (next == plen) { plen++; continue; }
	    String name = (next < 0) ? path.substring(plen) : path.substring(plen, next);
	    for (int off=0, len=index.nchildren; off < len; ) {
		int i = (off + len)/2;
		Index chld = index.children[i];
		int cmp = chld.name.compareTo(name);
		if (cmp == 0) {
		    if (next < 0) return chld;
		    plen = next+1;
		    // The parents stack holds 32 entries, so paths deeper than 32 directories run past its
		    // end.
		    parents[depth++] = index;
		    index = chld;
		    continue outer;
		} else if (cmp < 0) {
		    off = (i + 1);
		} else {
		    len = i;
		}
	    }
	    if (name.equals(".")) { plen = (next < 0) ? last : next+1; continue; }
	    // ".." above the starting index does not resolve, so the result is null.
	    if (!name.equals("..") || depth <= 0) {
		index = null;
		break;
	    }
	    index = parents[--depth];
	    plen = (next < 0) ? last : next+1;
	    continue;
	}
	return index;
    }

    Index insert(String path, Index index) {
	while (path.charAt(0) == '/') path = path.substring(1);
	int next = path.indexOf('/');
	String name = (next < 0) ? path : path.substring(0, next);
	// The two extra slots leave room for the insertion without growing the array at once.
	Index parent = valid() ? new Index(this, nchildren+2) : this;
	int off = 0;
	for (int len=nchildren; off < len; ) {
	    int i = (off + len)/2;
	    Index chld = children[i];
	    int cmp = chld.name.compareTo(name);
	    if (cmp == 0) {
		if (next < 0) {
		    index.name = name;
		} else if (chld.isDirectory()) {
		    index = chld.insert(path.substring(next+1), index);
		} else {
		    index = new Index(name).insert(path.substring(next+1), index);
		}
		parent.children[i] = index;
		return parent;
	    } else if (cmp < 0) {
		off = (i + 1);
	    } else {
		len = i;
	    }
	}
	// A full array is doubled, with at least 4 slots, before the shift below.
	if (parent.children.length == parent.nchildren) {
	    Index[] newChildren = new Index[Math.max(4, 2*parent.nchildren)];
	    System.arraycopy(parent.children, 0, newChildren, 0, parent.nchildren);
	    parent.children = newChildren;
	}
	// Shifts the tail right by one to keep the children sorted; nchildren is incremented in the
	// same expression.
	System.arraycopy(parent.children, off, parent.children, off+1, parent.nchildren++-off);
	if (next < 0) {
	    index.name = name;
	} else {
	    index = new Index(name).insert(path.substring(next+1), index);
	}
	parent.children[off] = index;
	return parent;
    }

    Index delete(String path) {
	while (path.charAt(0) == '/') path = path.substring(1);
	int next = path.indexOf('/');
	String name = (next < 0) ? path : path.substring(0, next);
	for (int off=0, len=nchildren; off < len; ) {
	    int i = (off + len)/2;
	    Index chld = children[i];
	    int cmp = chld.name.compareTo(name);
	    if (cmp == 0) {
		Index parent = valid() ? new Index(this, nchildren) : this;
		if (next < 0) {
		    System.arraycopy(parent.children, i+1, parent.children, i, --parent.nchildren-i);
		    // Clears the freed slot so the removed child is no longer referenced.
		    parent.children[parent.nchildren] = null;
		} else {
		    parent.children[i] = chld.delete(path.substring(next+1));
		}
		return parent;
	    } else if (cmp < 0) {
		off = (i + 1);
	    } else {
		len = i;
	    }
	}
	return this;
    }

    public boolean equals(Object obj) {
	// Both checksums must be computed before Checksum.equals compares them.
	if (obj instanceof Index) {
	    ((Index)obj).validate();
	}
	validate();
	return super.equals(obj);
    }

    public void print() {
	validate();
	print(System.out, 0);
    }

    void print(PrintStream out, int indent) {
	for (int i = 0; i < indent; i++) out.print("    ");
	if (name != null) { out.print('"'); out.print(name); out.print('"'); out.print(' '); }
	out.print(size);
        out.print(' ');
        // Prints the low hex digit of each checksum ahead of the full value.
        out.print(InternalConstants.HEX_CHARS[(int)(getChecksum1()&0xf)]);
        out.print(InternalConstants.HEX_CHARS[(int)(getChecksum2()&0xf)]);
	out.print(File.separatorChar);
	out.println(super.toString());
	for (int i = 0; i < nchildren; i++) {
	    children[i].print(out, indent+1);
	}
    }

    public static void main(String[] args) {
	for (int i = 0; i < args.length; i++) {
	    File file = new File(args[i]);
	    Index index = IndexStore.load(file);
	    index.print();
	}
    }
}
