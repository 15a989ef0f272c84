/*
 * Thread group for a channel application that also acts as its persistent-state class loader,
 * resolving classes through the CastanetChannelInfo in the loader field. loadScriptClass defines a
 * class from class-file bytes, reading its name from those bytes when none is given, and close
 * drops the loader and stops the group's threads.
 */
package netscape.netcast;

import marimba.persist.PersistentStateClassLoader;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * A thread group which keeps track of useful extra application data like class loaders
 */
final class ApplicationThreadGroup extends ThreadGroup implements PersistentStateClassLoader
{
	ApplicationThreadGroup(String str) { super(str); }
	/**
	 * Must be set before either load method is called; close sets it back to null.
	 */
	CastanetChannelInfo loader;
	public Class loadPersistentClass(String name) throws ClassNotFoundException {
		return loader.loadClass(name);
	}
	public Class loadScriptClass(String name, byte buf[]) {
		if (name == null) {
			name = getClassNameFromScript(buf);
		}

		// Enable Marimba internal priviledge if available.
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) {
				pm.enablePrivilege(t);
			}
		}
		
		return loader.classFromBytes(buf, name);
	}
	public void close() {
		loader = null;
		stop();
	}
	
	/**
	 * Walks the class-file constant pool, recording where each Utf8 and Class entry starts. The
	 * pool count sits at bytes 8-9 and the entries begin at offset 10. It then follows this_class
	 * to its Utf8 name, so "com/x/Foo" becomes "com.x.Foo". Input that runs past the array end
	 * gives null.
	 */
	private String getClassNameFromScript(byte buf[]) {
		String result = null;
		int constantPoolCount = ((buf[8] & 0xFF) << 8) + (buf[9] & 0xFF);
		try {
			int cpMap[] = new int[constantPoolCount];
			int pos = 10;
			for (int i=1; i<constantPoolCount; i++) {
				switch (buf[pos]) {
					case 1: 	// CONSTANT_UTF8
						cpMap[i] = pos;
						pos += ((buf[pos+1] & 0xFF) << 8) + (buf[pos+2] & 0xFF) + 3;
						break;
					case 3: 	// CONSTANT_INTEGER
					case 4: 	// CONSTANT_FLOAT
					case 9: 	// CONSTANT_FIELDREF
					case 10: 	// CONSTANT_METHODREF
					case 11: 	// CONSTANT_INTERFACEMETHODREF
					case 12: 	// CONSTANT_NAMEANDTYPE
						pos += 5;
						break;
					case 5: 	// CONSTANT_LONG
					case 6: 	// CONSTANT_DOUBLE
						pos += 9;
						// Long and double constants take two pool slots, so the index skips one.
						i++;
						break;
					case 7: 	// CONSTANT_CLASS
						cpMap[i] = pos;
					case 8: 	// CONSTANT_STRING
						pos += 3;
						break;
				}
			}
			// Skips access_flags to reach the this_class index.
			pos += 2;
			int idx = ((buf[pos] & 0xFF) << 8) + (buf[pos + 1] & 0xFF);
			idx = cpMap[idx];
			if (buf[idx] == 7) {	// CONSTANT_CLASS
				idx = ((buf[idx + 1] & 0xFF) << 8) + (buf[idx + 2] & 0xFF);
				idx = cpMap[idx];
				if (buf[idx] == 1) { // CONSTANT_UTF8
					int utflen = ((buf[idx + 1] & 0xFF) << 8) + (buf[idx + 2] & 0xFF);
					// This String constructor uses 0 as the high byte, so each byte becomes one
					// char.
					result = new String(buf, 0, idx + 3, utflen);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		if (result != null) {
			result = result.replace('/', '.');
		}
		return result;
	}
}
