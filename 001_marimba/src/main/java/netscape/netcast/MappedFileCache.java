/*
 * A file cache that names files by number and keeps a checksum-to-number map in a byte array
 * mirrored to cache.map. The array holds 20-byte entries sorted by checksum, followed by a 4-byte
 * trailer with the next unused file number. Lookup, insert and remove binary-search these entries.
 * Files are made through create or getPending and found through get. The map is written back three
 * seconds after a change, and on close or sync. Public methods enable a named privilege before
 * touching the disk.
 */
package netscape.netcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFOutputStream;
import marimba.util.Timer;
import marimba.util.TimerClient;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

public final class MappedFileCache extends FileCache implements TimerClient {
    /**
     * Files per numbered subdirectory; makeName and currentDirectory divide by it.
     */
    static final int FILES_PER_DIRECTORY = 128;
    static final int WRITE_DELAY = 3000;
    /**
     * Bytes per map entry: a 16-byte checksum followed by a 4-byte file number.
     */
    static final int ENTRY_SIZE = 20;

    File map;
    FastInputStream in;
    FastOutputStream out;
    byte[] data;
    /**
     * n is the byte length of the entries without the trailer and equals count * ENTRY_SIZE.
     * nextFile is the next number to hand out. currentDirectory is the directory of the last
     * number handed out, or count / 128 after load.
     */
    int n, count, nextFile, currentDirectory;
    boolean dirty;

    public MappedFileCache(File dir) {
	super(dir);
	map = new File(dir, "cache.map");
	load();
    }

    synchronized void load() { 
    	
	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	Target t = null;
	
	if (pm != null) {
		t = Target.findTarget("MarimbaAppContextTarget");
		if (t != null)
			pm.enablePrivilege(t);
        	}
        
	nextFile = -1;
	
	if (map.exists()) {
	    n = (int)map.length();
	    // The buffer keeps 1000 spare bytes so inserts can grow in place. E.g. a 204-byte map
	    // gives n = 200 once the trailer is dropped, count 10 and currentDirectory 0.
	    data = new byte[n + 1000];
	    try {
		FileInputStream din = new FileInputStream(map);
		try {
		    din.read(data, 0, n);
		}
		finally {
		    din.close();
		}
		n -= 4;
		if ((n % ENTRY_SIZE) != 0) {
		    System.out.println("Database length screw up!");
		}
		count = n / ENTRY_SIZE;
		currentDirectory = count / FILES_PER_DIRECTORY;
		in = new FastInputStream(data);
		out = new FastOutputStream(data);
		in.seek(n);
		nextFile = in.readInt();
	    }
	    catch (IOException e) { }
	}
	// A missing map, or a read failure before the trailer is read, leaves nextFile at -1 and
	// starts an empty map numbered from 1.
	if (nextFile == -1) {
	    n = count = currentDirectory = 0;
	    nextFile = 1;
	    data = new byte[1000];
	    in = new FastInputStream(data);
	    out = new FastOutputStream(data);
	}
    }

    synchronized boolean save() { 
    
	if (dirty) {
	    PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	    Target t = null;
	
	    if (pm != null) {
		t = Target.findTarget("MarimbaAppContextTarget");
		if (t != null)
			pm.enablePrivilege(t);
	    }
    
	    try {
		// The trailer is written just past the entries, which needs 4 spare bytes after n;
		// insert's growth check keeps them.
		out.seek(n);
		out.writeInt(nextFile);
		FileOutputStream fout = new FileOutputStream(map);
		try {
		    fout.write(data, 0, n + 4);
		    dirty = false;
		}
		finally {
		    fout.close();
		}
	    }
	    catch (IOException e) {
		return false;
	    }
	}
	return true;
    }

    void modify() {
	dirty = true;
	// Each change schedules a save three seconds later; dirty stays set until a save succeeds.
	Timer.master.add(this, System.currentTimeMillis() + WRITE_DELAY, null);
    }

    public long tick(long time, Object closure) {
	if (!save()) {
	    System.out.println("[Couldn't save cache map!]");
	}
	return -1;
    }

    Checksum getChecksum(int index) {
	try {
	    in.seek(index * ENTRY_SIZE);
	    return new Checksum(in);
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
	return null;
    }

    int getFileNumber(int index) {
	try {
	    in.seek(index * ENTRY_SIZE + 16);
	    return in.readInt();
	}
	catch (IOException e) {
	    return -1;
	}
    }

    /**
     * Compares the key with the entry's first 16 bytes as two longs, most significant byte first,
     * unsigned. -1 means the key sorts before the entry.
     */
    int compare(long n0, long n1, int index) {
	int offset = index * ENTRY_SIZE;
	byte[] data = this.data;
	for (int i = 56; i >= 0; i -= 8) {
	    long n = ((n0 >> i) & 0xff) - (data[offset++] & 0xff);
	    if (n < 0) {
		return -1;
	    }
	    else if (n > 0) {
		return 1;
	    }
	}
	for (int i = 56; i >= 0; i -= 8) {
	    long n = ((n1 >> i) & 0xff) - (data[offset++] & 0xff);
	    if (n < 0) {
		return -1;
	    }
	    else if (n > 0) {
		return 1;
	    }
	}
	return 0; // found
    }
    
    /**
     * Returns the file number stored with the key, not its slot, or -1.
     */
    int lookup(Checksum key) {
	int low = 0, high = count, middle;
        long n0 = key.getChecksum1();
        long n1 = key.getChecksum2();
	while (low < high) {
            middle = (low + high) / 2;
	    switch (compare(n0, n1, middle)) {
	      case -1: high = middle; break;
	      case 1: low = middle + 1; break;
	      case 0: 
	      default:
		return getFileNumber(middle);
	    }
	}
	return -1; // not found
    }

    /**
     * E.g. number 300 lies in directory 300 / 128 = 2 and is named 8c in base 36, giving 2/8c.
     */
    String makeName(int number) {
	return new StringBuffer(Integer.toString(number / FILES_PER_DIRECTORY, 36)).append(File.separatorChar).append(Integer.toString(number, 36)).toString();
    }

    /**
     * Hands out numbers in increasing order and tracks which directory is now being filled.
     */
    int nextFile() {
	currentDirectory = nextFile / FILES_PER_DIRECTORY;
	return nextFile++;
    }

    void insert(Checksum key) {
	insert(key, nextFile());
    }

    void insert(Checksum key, int value) {
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		Target t = null;
		
		if (pm != null) {
			t = Target.findTarget("MarimbaAppContextTarget");
			if (t != null)
				pm.enablePrivilege(t);
        }
    
	int low = 0, high = count, middle;
        long n0 = key.getChecksum1();
        long n1 = key.getChecksum2();
	while (low < high) {
            middle = (low + high) / 2;
	    switch (compare(n0, n1, middle)) {
	      case -1: high = middle; break;
	      case 1: low = middle + 1; break;
	      case 0: 
	      default:
		System.out.println("Cache error: already in cache");
		return;
	    }
	}
	// Grows by half when fewer than 24 bytes remain, keeping room for one entry plus the trailer;
	// 1000 becomes 1500. The streams are rebuilt over the new array.
	if ((n + ENTRY_SIZE) >= (data.length - 4)) {
	    byte[] temp = new byte[data.length * 3 / 2];
	    System.arraycopy(data, 0, temp, 0, data.length);
	    data = temp;
	    in = new FastInputStream(data);
	    out = new FastOutputStream(data);
	}
	// low is the slot that keeps the order; later entries shift one slot right.
	int offset = low * ENTRY_SIZE;
	if (low < count) {
	    System.arraycopy(data, offset, data, offset + ENTRY_SIZE, n - offset);
	}
	try {
	    out.seek(offset);
	    key.writeChecksum(out);
	    out.writeInt(value);
	    count += 1;
	    n += ENTRY_SIZE;
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
    }

    int remove(Checksum key) {
	int low = 0, high = count, middle;
        long n0 = key.getChecksum1();
        long n1 = key.getChecksum2();
	while (low < high) {
            middle = (low + high) / 2;
	    switch (compare(n0, n1, middle)) {
	      case -1: high = middle; break;
	      case 1: low = middle + 1; break;
	      case 0: 
	      default:
		int number = getFileNumber(middle);
		count -= 1;
		n -= ENTRY_SIZE;
		// Shifts later entries one slot left. Since count is already decremented, count - middle
		// entries move.
		System.arraycopy(data, (middle + 1) * ENTRY_SIZE, data, middle * ENTRY_SIZE, (count - middle) * ENTRY_SIZE);
		modify();
		return number;
	    }
	}
	return -1; // not found
    }

    public synchronized CastanetFile get(Checksum key) {
	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	Target t = null;
	
	if (pm != null) {
		t = Target.findTarget("MarimbaAppContextTarget");
		if (t != null)
			pm.enablePrivilege(t);
        	}
        
	int index = lookup(key);
	if (index != -1) {
	    // -2 marks the file as complete, so only a file that exists is returned.
	    FileCacheFile file = new MappedFileCacheFile(this, dir, makeName(index), -2, key);
	    if (file.exists()) {
		return file;
	    }
	}
	return null;
    }

    public synchronized CastanetFile getPending(Checksum key, long size) {

	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	Target t = null;
	
	if (pm != null) {
		t = Target.findTarget("MarimbaAppContextTarget");
		if (t != null)
			pm.enablePrivilege(t);
        	}
        
	int index = lookup(key);
	if (index == -1) {
	    // Reserves the number and records the entry at once, so a later request for the same key
	    // maps to the same file.
	    index = nextFile();
	    insert(key, index);
	}
	return new MappedFileCacheFile(this, dir, makeName(index), size, key);
    }

    public synchronized boolean delete(Checksum key) {
	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	Target t = null;
	
	if (pm != null) {
		t = Target.findTarget("MarimbaAppContextTarget");
		if (t != null)
			pm.enablePrivilege(t);
        	}
        	
	int index = lookup(key);
	if (index != -1) {
	    File file = new File(dir, makeName(index));
	    if (file.delete()) {
		remove(key);
		// A file in a directory older than the one being filled may leave that directory empty.
		// File.delete removes a directory only when it is empty. E.g. number 130 lies in directory
		// 1.
		if ((index / FILES_PER_DIRECTORY) < currentDirectory) {
		    new File(file.getParent()).delete();
		}
		return true;
	    }
	}
	return false;
    }

    synchronized void deleted(MappedFileCacheFile file) {
	remove(file.getChecksum());
    }

    public synchronized RAFOutputStream create(Checksum key, long size) {
    
	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	Target t = null;
	
	if (pm != null) {
		t = Target.findTarget("MarimbaAppContextTarget");
		if (t != null)
			pm.enablePrivilege(t);
        	}
    
	FileCacheOutputStream out;
	int index = lookup(key);
	// The entry is inserted only after its file opens, so a failed open leaves no entry, though
	// the number stays used.
	boolean insert = (index == -1);
	if (insert) {
	    index = nextFile();
	}
	FileCacheFile file = new MappedFileCacheFile(this, dir, makeName(index), size, key);
	try {
	    out = new FileCacheOutputStream(file);
	}
	catch (IOException e) {
	    File parent = new File(file.getParent());
	    if (parent.exists() || parent.mkdirs()) {
		try {
		    out = new FileCacheOutputStream(file);
		}
		catch (IOException e1) {
		    return null;
		}
	    }
	    else {
		return null;
	    }
	}
	if (insert) {
	    insert(key, index);
	}
	return out;
    }

    public Enumeration enumerate() {
	return new MappedFileCacheEnumeration(this);
    }

    public int estimateFileCount() {
	return count;
    }

    public synchronized void close() {
	if (dirty && !save()) {
	    System.out.println("Couldn't close cache!");
	}
    }

    public synchronized void notifyComplete(Checksum key) {
	super.notifyComplete(key);
	// Completion of a written file schedules a map save.
	modify();
    }

    public void sync()
    {
        save();
    }
}
