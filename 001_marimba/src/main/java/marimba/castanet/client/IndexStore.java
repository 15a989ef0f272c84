package marimba.castanet.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import marimba.castanet.util.BitHash;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

//--------------------------------------------------------------------------
// IndexStore class
//

public abstract 
class IndexStore implements CastanetConstants, InternalConstants {
    static final int INDEX_VERSION = 4;
    /**
     * Cache of format readers, indexed by version number.
     */
    static final IndexStore[] stores = new IndexStore[INDEX_VERSION+1];

    abstract Index readIndex(FastInputStream in) throws CastanetException;
    abstract void writeIndex(FastOutputStream out, Index index);
    abstract void buildHash(FastInputStream in, BitHash hash);

    static IndexStore getIndexStore(int version) {
	// Negative versions are not checked here; they fail with an array index exception.
	if (version > INDEX_VERSION) return null;
	if (stores[version] == null) {
	    try {
                // The reader for each version is the class named IndexStore_ with that version
                // appended, loaded on first use.
                Class clazz = Class.forName("marimba.castanet.client.IndexStore_"+version);
		stores[version] = (IndexStore)clazz.newInstance();
	    } catch (Exception ex) {
		return null;
	    }
	}
	return stores[version];
    }

    // tries to load the index; on failure moves name.old back to name and retries
    public static Index load(File file) {
	String path = file.getPath();
	try {
	    FastInputStream in = new FastInputStream(file);
	    try {
		return load(in);
	    } finally {
		in.close();
	    }
	} catch (IOException ex) {
	    // Assumes the file name ends in a 4-character extension. Puts back the .old copy that an
	    // interrupted save may have left behind in place of the file and retries; the rename means
	    // the retry cannot repeat this step forever.
	    File oldFile = new File(path.substring(0, path.length()-4) + ".old");
	    if (oldFile.exists()) {
		file.delete();
		oldFile.renameTo(file);
		return load(file);
	    }
	}
	return null;
    }

    // loads an index store
    static Index load(FastInputStream in) {
	// Format: magic int, version int, then the body of that version.
	if (in.readInt() != 0xcafebeef) return null;
	IndexStore store = getIndexStore(in.readInt());
	if (store == null) return null;
	try {
	    Index index = store.readIndex(in);
	    if (index != null) {
		index.validate();
	    }
	    return index;
	} catch (CastanetException ex) {
	    return null;
	}
    }

    // accumulates all file checksums into the BitHash table
    static void buildHash(File file, BitHash hash) throws CastanetException {
	try {
	    FastInputStream in = new FastInputStream(file);
	    try {
		// Error code CASTANET_ERROR_CACHE is used for every index I/O or format failure.
		if (in.readInt() != 0xcafebeef) throw new CastanetException(CASTANET_ERROR_CACHE);
		IndexStore store = getIndexStore(in.readInt());
		if (store == null) throw new CastanetException(CASTANET_ERROR_CACHE);
		store.buildHash(in, hash);
	    } finally {
		in.close();
	    }
	} catch (FileNotFoundException ex) {
	    // ignore if index does not exist
	} catch (IOException ex) {
	    throw new CastanetException(CASTANET_ERROR_CACHE);
	}
    }

    // save an index store
    static void save(FastOutputStream out, Index index) throws CastanetException {
	IndexStore store = getIndexStore(INDEX_VERSION);
	if (store == null) throw new CastanetException(CASTANET_ERROR_CACHE);
	out.writeInt(0xcafebeef);
	out.writeInt(INDEX_VERSION);
	store.writeIndex(out, index);
    }

    public static void save(File file, Index index) throws CastanetException {
	String path = file.getPath();
	File oldFile = new File(path.substring(0, path.length()-4) + ".old");
	File newFile = new File(path.substring(0, path.length()-4) + ".new");
	try {
	    FastOutputStream out = new FastOutputStream(newFile);
	    try {
		save(out, index);
	    } finally {
		out.close();
	    }
	} catch (IOException ex) {
	    throw new CastanetException(CASTANET_ERROR_CACHE);
	}
	file.renameTo(oldFile);
	if (!newFile.renameTo(file)) {
	    throw new CastanetException(CASTANET_ERROR_CACHE);
	}
	oldFile.delete();
    }
}
