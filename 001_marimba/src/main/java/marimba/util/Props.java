/*
 * Keeps a string property table that lowercases keys unless built case-sensitive, records whether
 * its contents changed, and persists itself to a file. put, remove and clear set the changed flag,
 * and save writes only when it is set, then clears it. While writing, save keeps the previous file
 * as a .bak copy, and load falls back to that copy when the main file cannot be read. As a
 * Runnable it can be handed to a thread to save in the background.
 */
package marimba.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

public
class Props extends Properties implements Cloneable, Runnable
{
    static byte[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				    'A', 'B', 'C', 'D', 'E', 'F' };

    String  hdr;
    String  file;
    /**
     * When false, get, put, remove and getProperty lowercase string keys first, so "Color" and
     * "color" are the same entry.
     */
    boolean sensitive;
    /**
     * Set through touch on each actual change; save writes nothing unless it is true.
     */
    public boolean changed;

    public
    Props( String hdr, String file)
    {
	this( hdr, file, false );
    }

    public 
    Props( String hdr, File file, boolean sensitive) 
    {
        this( hdr, file.getPath(), sensitive);
    }

    public 
    Props( String hdr, String file, boolean sensitive) 
    {
        this.hdr = hdr;
        this.file = file;
	this.sensitive = sensitive;
    }

    public
    Props(Properties defaults, String hdr, String file) {
        super(defaults);
        this.hdr = hdr;
        this.file = file;
    }

    public Object
    clone()
    {
        Props props = (Props)super.clone();
        // The defaults table is cloned too, so entries later put into one copy's defaults do not
        // show in the other's.
        if (defaults != null)
            props.defaults = (Properties)defaults.clone();
        return props;
    }

    private static FileOutputStream
    createFile(File where)
      throws IOException
    {
        SecurityManager sec = System.getSecurityManager();
        if (sec != null)
            sec.checkWrite( where.getPath() );

        try {
            return new FileOutputStream( where );
        } catch ( IOException ex ) {
            File dir = new File( where.getParent() );
            // Missing parent directories are created only after the first open fails, and the open
            // is then retried once; if they cannot be made, the original exception is rethrown.
            if ( !dir.exists() && !dir.mkdirs() )
                throw ex;
            return new FileOutputStream( where );
        }
    }

    final String 
    getBackupName()
    {
	return file + ".bak";
    }

    public synchronized boolean
    save()
    {
        if (changed) {
            File propfile = new File( file );
            File backup = new File( getBackupName() );
            // Order: old backup removed, current file moved to .bak, new file written, backup
            // removed. If writing fails, false is returned and the .bak copy stays, for load to
            // read.
            boolean propsExist = propfile.exists();
            if ( backup.exists() )
                backup.delete();
            if ( propsExist )
                propfile.renameTo( backup );
            
            try {
                FileOutputStream fout = createFile( new File( file ) );
                FastOutputStream sout = new FastOutputStream(fout);
                save( sout, hdr );
                sout.close();
                changed = false;
            } catch (IOException e) {
                return false;
            }

            if ( propsExist )
                backup.delete();
        }
	return true;
    }

    public synchronized void
    save( FastOutputStream stream, String hdr )
    {
        if ( hdr != null ) {
            stream.write( '#' );
            stream.println( hdr );
        }

        int i = 0;
        int n = size();

        String[] keys = new String[n];
        for (Enumeration e = keys(); e.hasMoreElements(); ) {
            keys[i++] = (String)e.nextElement();
        }

        // Keys come from this table only, not its defaults, and are ordered by QuickSort.sort
        // before being written one key=value per line.
        QuickSort.sort( keys, 0, n );

        for (i = 0; i < n; ++i) {
            String key = keys[i];
            stream.print(key);
            stream.write('=');
            // Keys are written without escaping; values must be Strings, and each value character
            // is escaped below.
            String elem = (String)get(key);

        int max = elem.length();
        boolean prevSpace = false;
        for (int j = 0; j < max; ++j) {
            char c = elem.charAt(j);
            switch (c) {
              case '\r':
                stream.write('\\');
                stream.write('r');
                break;
              case '\n':
                stream.write('\\');
                stream.write('n');
                break;
              case '\\':
                stream.write('\\');
                stream.write('\\');
                break;
              case '\t':
                stream.write('\\');
                stream.write('t');
                break;
              default:
                if (c >= ' ' && c < 0x7F && (!prevSpace || (c != ' '))) {
                    stream.write(c);
                } else {
                    stream.write('\\');
                    stream.write('u');
                    int i0 = (c >> 12) & 0xF;
                    stream.write(hex[i0]);
                    int i1 = (c >> 8) & 0xF;
                    stream.write(hex[i1]);
                    int i2 = (c >> 4) & 0xF;
                    stream.write(hex[i2]);
                    int i3 = c & 0xF;
                    stream.write(hex[i3]);
                }
            }
            prevSpace = false;
        }
        stream.println();
        }
    }

    public synchronized boolean
    load()
    {
	boolean load = true;
        // i is 1 while reading the main file and 0 while reading the backup, which is tried only
        // after an IOException on the main file.
        int i = 1;
	String f = file;


	while ( load ) {
            try { 
		InputStream sin = new FastInputStream( f );
		try {
		    load( sin ); 
		    changed = false;
		    
		    // A backup that loads is renamed back to the main file name, undoing the rename left
		    // by a failed save.
		    if ( i == 0 )
		        (new File( f )).renameTo( new File( file ) );
		} finally {
		    sin.close();
		}
		return true;
            } catch ( IOException ex ) { 
		if ( i == 1 ) {
		    f = getBackupName();
		    i = 0;
		} else {
		    load = false;
		    break;
		}
            }
	}
        
        // Reached only when the backup read also failed; changed is left as it was.
        return false;
    }

    public synchronized void
    touch()
    {
        changed = true;
    }

    public synchronized void
    clear() 
    {
        super.clear();
        changed = true;
    }

    public synchronized void
    clean() 
    {
        changed = false;
    }

    public synchronized Object
    remove(Object key)
    {
	// The changed flag is set only when the key was present; a missing key returns null and leaves
	// the flag alone.
	if ( ! sensitive && key instanceof String ) {
	    key = ((String) key).toLowerCase();
	}
        if ( super.get(key) != null ) {
	    touch();
	    return super.remove( key );
        } else
            return null;
    }

    public Object
    get(Object key)
    {
	if ( ! sensitive && key instanceof String ) {
	    key = ((String) key).toLowerCase();
	}
	return super.get( key );
    }

    public String
    getProperty(String key)
    {
	return super.getProperty( sensitive? key : key.toLowerCase() );
    }

    public String
    getProperty(String key, String defaultValue)
    {
	return super.getProperty( sensitive? key : key.toLowerCase(), defaultValue );
    }

    public synchronized Object
    put(Object key, Object value)
    {
	if ( ! sensitive && key instanceof String ) {
	    key = ((String) key).toLowerCase();
	}
	    
        Object old = super.get(key);
        // Storing a value equal to the current one neither marks the table changed nor replaces
        // it, and the existing value is returned.
        if (old == null || !old.equals(value)) {
            touch();
            return super.put(key, value);
        }
	return old;
    }

    public synchronized void
    addPropsFrom(Props other)
    {
	Enumeration keys = other.keys();
	while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Each key is read through other's own get and written through this put, so it is
            // lowercased here if this table is not sensitive; only other's own entries are copied,
            // not its defaults.
            Object value = other.get(key);
            put(key, value);
	}
    }

    public synchronized Object
    setProp(Object key, Object value)
    {
	// A null or empty value deletes the key: setProp("x", "") behaves as remove("x").
	if ( value == null || "".equals(value) )
	    return remove(key);
	else
	    return put(key, value);
    }

    public synchronized void
    putProperty(String key, String value)
    {
        put(key, value);
    }

    public String getFile() {
	return file;
    }

    public long getLong(String key, long dflt)
    {
        // An absent or unparseable value yields dflt: "12x" gives dflt, "12" gives 12.
        long result = dflt;
        String s = getProperty(key);
        if (s != null) {
            try {
                result = Long.parseLong(s);
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public int getInteger(String key, int dflt)
    {
        int result = dflt;
        String s = getProperty(key);
        if (s != null) {
            try {
                result = Integer.parseInt(s);
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public boolean getBoolean(String key, boolean dflt)
    {
        boolean result = dflt;
        String s = getProperty(key);
        if (s != null) {
            // Any present value other than "true", in any letter case, gives false, not dflt.
            result = s.toLowerCase().equals("true");
        }
        return result;
    }

    //------------------------------------------------------------------------
    // Threaded save

    public void
    run()
    {
        save();
    }

    public String
    toString()
    {
	return getClass().getName() + "[hdr=" + hdr + ",file=" + file + 
	       ", props=" + super.toString() + "]";
    }
}
