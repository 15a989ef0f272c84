package marimba.castanet.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.util.QuickSort;

/**
 * Hashtable for holding a list of properties. It also has the ability
 * to load and save its elements to a file.
 *
 */
public class Props extends Hashtable implements Runnable {
	/** The cached copy of hex digits **/
	final static byte[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/** The file to save to **/
	File file;

	boolean changed;

	Props parent;

	static Hashtable internHash = new Hashtable();

	/**
	 * Shares one String instance per distinct key across all Props; the table only grows.
	 */
	static String intern(String s) {
		String _s = (String) internHash.get(s);

		if (_s == null) {
			internHash.put(s, s);
			_s = s;
		}
		return _s;
	}

	/**
	 * Create a new properties registry. Registry will hold properties from
	 * specified file. No background thread will manage the file.
	 * 
	 * @param file
	 */
	public Props(File file) {
		// Load factor 1.0 lets the table fill completely before rehashing.
		super(10, 1.0f);
		this.file = file;
	}

	public Props(Props parent, File file) {
		this(file);
		this.parent = parent;
	}

	/**
	 * @return Return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Flag the property store as changed
	 */
	public void touch() {
		changed = true;
	}

	/**
	 * Flag the property store as unchanged
	 */
	public void clean() {
		changed = false;
	}

	/**
	 * @return true if the props has been marked as changed
	 */
	public boolean touched() {
		return (changed);
	}

	/**
	 * Gets a property
	 * 
	 * @param key
	 * @return Property value, null of no value
	 */
	public String getProperty(String key) {
		String s = (String) get(key);

		// Lookups fall back to the parent chain when this table has no value.
		if ((s == null) && (parent != null)) {
			s = parent.getProperty(key);
		}
		return (s);
	}

	/**
	 * Gets a property
	 * 
	 * @param key
	 * @param def
	 * @return Property value, def if no value
	 */
	public String getProperty(String key, String def) {
		String s = (String) get(key);

		if (s == null) {
			if (parent != null)
				s = parent.getProperty(key, def);
			else
				s = def;
		}
		return (s);
	}

	public long getLong(String key, long value) {
		String s = getProperty(key);

		if (s != null) {
			try {
				value = Long.parseLong(s);
			} catch (NumberFormatException e) {
			}
		}
		return (value);
	}

	public int getInteger(String key, int value) {
		String s = getProperty(key);

		if (s != null) {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		}
		return (value);
	}

	public boolean getBoolean(String key, boolean value) {
		String s = getProperty(key);

		if (s != null) {
			// Any value other than "true", ignoring case, reads as false.
			value = s.toLowerCase().equals("true");
		}
		return (value);
	}

	/**
	 * Sets a property
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void setProperty(String key, String value) {
		setProperty(key, value, false);
	}

	/**
	 * Sets a property
	 * 
	 * @param key
	 * @param value
	 * @param force
	 *            If true, set the property even if the value is empty
	 */
	public synchronized void setProperty(String key, String value, boolean force) {
		// Null, or empty without force, removes the key, so empty values are not stored by
		// default.
		if ((value == null) || ((value.length() <= 0) && !force)) {
			remove(key);
		} else {
			String oldValue = (String) put(intern(key), value);

			// Only a real change marks the store dirty, so save() skips rewriting unchanged data.
			if (!value.equals(oldValue))
				touch();
		}
	}

	/**
	 * Removes a property
	 * 
	 * @param key
	 */
	public synchronized Object remove(Object key) {
		Object o = super.remove(key);

		if (o != null) {
			touch();
		}
		return (o);
	}

	/**
	 * Loads the specified file.
	 * 
	 * @return True if successful
	 */
	public synchronized boolean load() {
		if (file == null) {
			return (false);
		}

		FastInputStream infs;
		String origFileName = file.getPath();
		// The path is assumed to end in a 4-character extension, which is replaced with ".new" and
		// ".old".
		String newFileName = origFileName.substring(0,
				origFileName.length() - 4)
				+ ".new";
		String oldFileName = origFileName.substring(0,
				origFileName.length() - 4)
				+ ".old";
		File newFile = new File(newFileName);
		File oldFile = new File(oldFileName);

		// Recovers from an interrupted save: with the main file gone but both .new and .old
		// present, the finished .new is promoted; a lone .new may be incomplete and is dropped.
		if (file.exists()) {
			newFile.delete();
			oldFile.delete();
		} else {
			if (newFile.exists()) {
				if (oldFile.exists()) {
					newFile.renameTo(file);
					oldFile.delete();
				} else {
					newFile.delete();
				}
			} else {
				oldFile.delete();
			}
		}

		try {
			infs = new FastInputStream(file);
			try {
				return (load(infs));
			} finally {
				infs.close();
			}
		} catch (IOException e1) {
			return (false);
		}
	}

	public synchronized boolean load(FastInputStream is) {
		int c;

		// Loading replaces all entries and leaves the store unchanged.
		changed = false;
		clear();
		c = is.read();
		while (c >= 0) {
			/*
			 * Skip blank lines and commented out lines
			 */

			switch (c) {
			case '#':
				// comment lines
				while ((c >= 0) && (c != 10) && (c != 13)) {
					c = is.read();
				}
				continue;
			case 10:
			case 13:
				// new line - ignore
				c = is.read();
				continue;
			}

			/*
			 * Looking for the first non-whitespace char
			 */

			while ((c == ' ') || (c == '\t')) {
				c = is.read();
			}

			/*
			 * Get the property name
			 */

			StringBuffer prop = new StringBuffer();

			while ((c >= 0) && (c != (int) ' ') && (c != (int) '\t')
					&& (c != (int) '=')) {
				prop.append((char) c);
				c = is.read();
			}

			/*
			 * Skip whitespace and '=' separators between name and value
			 */

			while ((c == ' ') || (c == '\t') || (c == '=')) {
				c = is.read();
			}

			/*
			 * Get the value, unescaping as we go
			 */

			StringBuffer value = new StringBuffer();
			while ((c >= 0) && (c != '\n') && (c != '\r')) {
				if (c == '\\') {
					c = is.read();
					switch (c) {
					case 'n':
						c = '\n';
						break; // linefeed
					case 'r':
						c = '\r';
						break; // carriage return

					case 't':
						c = '\t';
						break; // tab

					// Any number of 'u' letters may follow the backslash; parsing stops at the
					// first non-hex character or after 4 digits.
					case 'u': {
						/*
						 * Unicode char, ignore extra 'u' leaders
						 */
						while ((c = is.read()) == 'u') {
						}

						/*
						 * Up to 4 hex digits
						 */
						int uc = 0;
						int i = 0;
						width: while (i < 4) {
							switch (c) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								uc = (uc << 4) + c - '0';
								break;
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								uc = (uc << 4) + 10 + c - 'A';
								break;
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								uc = (uc << 4) + 10 + c - 'a';
								break;
							default:
								break width;
							}
							i++;
							c = is.read();
						}
						value.append((char) uc);
						continue;
					}

					// Backslash before a line end continues the value on the next line, with that
					// line's leading blanks skipped.
					case '\r':
						/*
						 * A lone carriage return not followed by a newline or
						 * whitespace ends the continuation right here.
						 */
						c = is.read();
						if ((c != '\n') && (c != ' ') && (c != '\t')) {
							continue;
						}
						// fall through
					case '\n':
						/*
						 * A trailing backslash and newline means continue on
						 * the next line in a wraparound fashion.
						 */
						do {
							c = is.read();
						} while ((c == ' ') || (c == '\t'));
						continue;
					}
				}
				value.append((char) c);
				c = is.read();
			}
			// Duplicate keys keep the last value read.
			put(intern(prop.toString()), value.toString());
		}
		return (!is.getError());
	}

	/**
	 * Saves the specified file.
	 * 
	 * @return True if successful
	 */
	public synchronized boolean save() {
		FastOutputStream outfs;

		// Nothing is written when unchanged; this counts as success.
		if (!changed) {
			return (true);
		}
		if (file == null) {
			return (false);
		}

		String origFileName = file.getPath();
		String newFileName = origFileName.substring(0,
				origFileName.length() - 4)
				+ ".new";
		File newFile = new File(newFileName);

		try {
			// Create the directory that the file / props is in
			File directory = newFile.getAbsoluteFile().getParentFile();
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return false;
				}
			}

			// Writing goes to the .new file first so a failed write never replaces the existing
			// file.
			outfs = new FastOutputStream(newFile);
			try {
				if (!save(outfs)) {
					newFile.delete();
					return (false);
				}
			} finally {
				outfs.close();
			}
		} catch (IOException e1) {
			return (false);
		}

		String oldFileName = origFileName.substring(0,
				origFileName.length() - 4)
				+ ".old";
		File oldFile = new File(oldFileName);

		// The old file is moved aside before renaming, matching the recovery order load() expects.
		file.renameTo(oldFile);
		newFile.renameTo(file);
		oldFile.delete();

		return (true);
	}

	public synchronized boolean save(FastOutputStream os) {
		boolean escapeSpace = false;
		String[] key = new String[size()];
		String propKey, val;
		int i = 0, j, n;
		char c;

		for (Enumeration e = keys(); e.hasMoreElements();) {
			key[i++] = (String) e.nextElement();
		}
		// Keys are sorted so the output order is stable between saves.
		QuickSort.sort(key, 0, key.length);

		for (i = 0; i < key.length; i++) {
			os.print(propKey = key[i]);
			os.write('=');
			val = (String) get(propKey);
			// A leading space is escaped, as load() skips blanks before the value.
			escapeSpace = true;
			for (j = 0, n = val.length(); j < n; j++) {
				switch (c = val.charAt(j)) {
				case '\n':
					os.write('\\');
					os.write('n');
					break; // linefeed
				case '\r':
					os.write('\\');
					os.write('r');
					break; // carriage return

				case '\\':
					os.write('\\');
					os.write('\\');
					break;
				case '\t':
					os.write('\\');
					os.write('t');
					break; // tab

				default:
					if ((c >= ' ') && (c < 0x7f) && (!escapeSpace || (c != ' '))) {
						os.write(c);
					} else {
						// non-printable chars are written as unicode escapes
						os.write('\\');
						os.write('u');
						os.write(hex[(c >> 12) & 0xf]);
						os.write(hex[(c >> 8) & 0xf]);
						os.write(hex[(c >> 4) & 0xf]);
						os.write(hex[(c) & 0xf]);
					}
				}
				escapeSpace = false;
			}
			os.println();
		}
		changed = false;
		return !os.getError();
	}

	public void run() {
		save();
	}
}
