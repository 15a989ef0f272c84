package marimba.persist;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import netscape.security.AppletSecurity;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * Freezes and thaws marshalled object trees.
 */
public class PersistentState
    extends PropertyList
    implements PersistentConstants {

    /**
     * Taken from the thread group at construction when the group implements the interface. When
     * null, thawObject finds classes through Class.forName or the applet's class loader.
     */
    PersistentStateClassLoader loader;

    /**
     * One table serves several purposes: frozen objects keyed by property object, thawed objects
     * keyed by frozen object, the binary writer's indices, and parsed colors and fonts keyed by
     * their string.
     */
    Hashtable hash = new Hashtable();
    /**
     * The object whose attributes the set and get methods write or read. Freeze and thaw point it
     * at each object in turn and restore the previous one afterwards.
     */
    PersistentObject current;
    /**
     * Next back-reference index for BinaryPersistentState; it counts from 0 on a new instance.
     */
    int index;
    /**
     * Set by every reported exception and never cleared here, so check it after freeze or thaw.
     */
    public boolean error;

    //
    // Public
    //

    /**
     * Create a persistent state instance.
     * If the current thread group is a PersistentStateClassLoader
     * it is used as the class loader.
     */
    public PersistentState() {
        // Use the current thread to setup the class loader.

        ThreadGroup grp = Thread.currentThread().getThreadGroup();

        // The loader is chosen once, from the thread that creates this state; setClassLoader
        // replaces it.
        if (grp instanceof PersistentStateClassLoader)
            loader = (PersistentStateClassLoader) grp;
    }

    /**
     * Specify a customized class loader.
     * This should be called before loading.
     */
    public void setClassLoader(PersistentStateClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Get the persistent state class loader.
     */
    public PersistentStateClassLoader getPersistentStateClassLoader() {
        return loader;
    }

    /**
     * Set the class loader to use when instantiating classes.
     * This should be called before loading.
     */
    public void setClassLoader(URLClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Get the class loader.
     */
    public URLClassLoader getClassLoader() {
        try {
            // A PersistentStateClassLoader that is neither of these kinds gives null.
            if (loader instanceof URLClassLoader)
                return (URLClassLoader) loader;
            else if (loader instanceof ClassLoaderThreadGroup)
                return ((ClassLoaderThreadGroup) loader).getURLClassLoader();
        }
        catch (Throwable x) {
            // ignore
        }

        return null;
    }

    //
    // Internal exception handlers
    //

    void reportException(Throwable x, String msg) {
        error = true;

        System.out.println(x.getClass().getName() + " " + msg);
    }

    void reportException(Throwable x) {
        error = true;

        x.printStackTrace();
    }

    //
    // Freeze
    //

    /**
     * Freeze an object and the objects it points to into one cached object.
     */
    public synchronized PersistentObject freeze(PropertyObject obj) {
        return freezeObject(obj);
    }

    PersistentObject freezeObject(PropertyObject obj) {
        // Return the exsting object it was already seen.

        PersistentObject _this = (PersistentObject) hash.get(obj);

        // The frozen object is cached before getProperties runs, so an object reachable from
        // itself maps back to this same frozen object instead of recursing without end.
        if (_this == null) {
            // Save the current context

            PersistentObject save = current;

            // Create the frozen object and add it to the cache
            // before getting its properties.

            hash.put(obj, _this = new PersistentObject(obj));
            // getProperties adds its attributes to current through the set methods. A nested
            // freezeObject switches current and then puts it back.
            current = _this;

            // Save the object's properties

            // Take care of exceptions like 'java.lang.NoSuchMethodError'
            // getting the properties.
            try {
                obj.getProperties(this);
            } catch (ThreadDeath x) {
                // Make sure we don't catch ThreadDeath here.
                throw x;
            } catch (Throwable x) {
                // When getProperties fails, the frozen object keeps whatever attributes were added
                // before the failure.
                reportException(x, "while getting properties.");
            }

            // Restore the current context

            current = save;
        }

        return _this;
    }

    //
    // Set primitive property values
    //

    /**
     * Set a boolean.
     */
    public void setBoolean(String name, boolean value, boolean defaultValue) {
        // Only values that differ from the default are stored, so a reader must pass the same
        // default to get the value back. Booleans are stored as the strings "true" and "false".
        if (value != defaultValue)
            current.add(name, ATT_STRING, value ? "true" : "false");
    }

    /**
     * Set an integer.
     */
    public void setInteger(String name, int value, int defaultValue) {
        // The int is widened to a Long; getInteger narrows it back with intValue.
        if (value != defaultValue)
            current.add(name, ATT_NUMBER, new Long(value));
    }

    /**
     * Set a long.
     */
    public void setLong(String name, long value, long defaultValue) {
        if (value != defaultValue)
            current.add(name, ATT_NUMBER, new Long(value));
    }

    /**
     * Set a string.
     */
    public void setString(String name, String value, String defaultValue) {
        if ((value != null) && (!value.equals(defaultValue)))
            current.add(name, ATT_STRING, value);
    }

    /**
     * Set an option.
     */
    public void setOption(String name, Options options, int value, int defaultValue) {
        // The option's name is stored, not its number, and a value with no name in options is not
        // stored at all.
        if ((value != defaultValue) && (options.get(value) != null))
            current.add(name, ATT_STRING, options.get(value));
    }

    /**
     * Set a color.
     */
    public void setColor(String name, Color value, Color defaultValue) {
        if ((value != null) && (!value.equals(defaultValue))) {
            String s;

            // Stored as "r/g/b", for example "255/128/0"; getColor splits it at the first and last
            // slash.
            s = value.getRed() + "/" + value.getGreen() + "/" + value.getBlue();

            current.add(name, ATT_STRING, s);
        }
    }

    /**
     * Set a font.
     */
    public void setFont(String name, Font value, Font defaultValue) {
        if ((value != null) && (!value.equals(defaultValue))) {
            String s;

            // Stored as "name/style/size", for example "Serif/1/12" for a bold 12 point font.
            s = value.getName() + "/" + value.getStyle() + "/" + value.getSize();

            current.add(name, ATT_STRING, s);
        }
    }

    /**
     * Set an URL.
     */
    public void setURL(String name, String value, String defaultValue) {
        if ((value != null) && (!value.equals(defaultValue)))
            current.add(name, ATT_STRING, value);
    }

    //
    // Set marshalled object values
    //

    /**
     * Set an object.
     */
    public void setObject(String name, Object value, Object defaultValue) {
        // Only property objects are stored. A null or any other value adds nothing, and
        // defaultValue is not consulted.
        if (value instanceof PropertyObject)
            current.add(name, ATT_OBJECT, freezeObject((PropertyObject) value));
    }

    /**
     * Set a byte array.
     */
    public void setByteArray(String name, byte[] value, byte[] defaultValue) {
        // Compared by reference: an array equal in content to the default but a different instance
        // is still stored.
        if ((value != null) && (value != defaultValue))
            current.add(name, ATT_BYTES, value);
    }

    /**
     * Set an object array.
     */
    public void setObjectArray(String name, int size, Object[] obj) {
        // size must not exceed obj.length. Elements that are not property objects become null
        // slots, which the binary writer writes as 0.
        if (obj != null) {
            PersistentObject[] array = new PersistentObject[size];

            for (int u = 0; u < size; ++u)
                if (obj[u] instanceof PropertyObject)
                    array[u] = freezeObject((PropertyObject) obj[u]);

            current.add(name, ATT_OBJECTS, array);
        }
    }

    //
    // Thaw
    //

    /**
     * Thaw a persistent object and the marshalled objects it points to.
     */
    public synchronized PropertyObject thaw(PersistentObject obj) {
        return thawObject(obj);
    }

    PropertyObject thawObject(PersistentObject obj) {
        if (hash == null)
            hash = new Hashtable();

        // Check if this object was already thawed once.

        PropertyObject _this = (PropertyObject) hash.get(obj);

        if (_this == null) {
            // Save the current context.

            PersistentObject save = current;

            // Read the object properties

            current = obj;

            // current must point at obj before these lookups. A frozen object with no 'class'
            // attribute leads to loading a class named "unknown".
            String cName = getString("class", "unknown"); // non-null default

            byte[] array = getByteArray("clazz", null);

            try {
                // Now thaw the object

                Class cls = null;

                // Classes are looked up in this order: script bytes through the loader, then the
                // loader by name, then Class.forName when this class has its own class loader, and
                // otherwise the applet's class loader obtained under a privilege.
                if (array != null && loader != null) {
                    String sclass = getString("sclass", null);

                    cls = loader.loadScriptClass(sclass, array);
                }

                if (cls == null) {
                    if (loader != null)
                        cls = loader.loadPersistentClass(cName);
                    else if (getClass().getClassLoader() != null)
                        cls = Class.forName(cName);
                    else {
                        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
                        Target target = Target.findTarget("MarimbaAppContextTarget");

                        SecurityManager sm = System.getSecurityManager();

                        ClassLoader applLoader = null;

                        try {
                            pm.enablePrivilege(target);

                            // Throws ClassCastException when the security manager is not an
                            // AppletSecurity; applLoader then stays null.
                            applLoader = ((AppletSecurity) sm).getCurrentClassLoader();
                        }
                        catch(ClassCastException x) {
                            // fall back to Class.forName below
                        }
                        finally {
                            pm.revertPrivilege(target);
                        }

                        if (applLoader != null)
                            cls = applLoader.loadClass(cName);
                        else
                            cls = Class.forName(cName);
                    }
                }

                // The new instance is cached before setProperties runs, so a property that leads
                // back to this frozen object gets this same instance.
                _this = (PropertyObject) cls.newInstance();

                // Add the object to the cache.

                hash.put(obj, _this);
            }
            catch (NoClassDefFoundError x) {
                // A failed load leaves _this null: nothing is cached, setProperties is skipped,
                // null is returned and error is set.
                reportException(x, "while loading " +
                                (array != null ? "scripted " : "") + cName +
                                ", make sure the class is accessible or in the CLASSPATH.");
            }
            catch (NoSuchMethodError x) {
                reportException(x, "while loading " +
                                (array != null ? "scripted " : "") + cName +
                                ", make sure there is a public default constructor.");
            }
            catch (ClassNotFoundException x) {
                reportException(x, "while loading " +
                                (array != null ? "scripted " : "") + cName +
                                ", make sure the class is accessible or in the CLASSPATH.");
            }
            catch (IllegalAccessException x) {
                reportException(x, "while loading " +
                                (array != null ? "scripted " : "") + cName +
                                ", make sure the class is public.");
            }
            catch (InstantiationException x) {
                reportException(x, "while loading " +
                                (array != null ? "scripted " : "") + cName +
                                ", make sure the class is public and has a public default constructor.");
            }

            try {
                // Set the object's property when we are done creating
                // all the objects

                if (_this != null)
                    _this.setProperties(this);
            } catch (ThreadDeath x) {
                // Make sure we don't catch ThreadDeath here.
                throw x;
            } catch (Throwable x) {
                reportException(x);
            }

            current = save;
        }

        return _this;
    }

    //
    // Get primitive property values
    //

    /**
     * Get a boolean.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        Object v = current.get(name);

        // Any stored string other than "true" reads as false.
        return (v != null ? v.equals("true") : defaultValue);
    }

    /**
     * Get an integer.
     */
    public int getInteger(String name, int defaultValue) {
        Long v = (Long) current.get(name);

        // intValue keeps the low 32 bits, so a value stored with setLong as 2^32 + 5 reads back
        // here as 5.
        return (v != null ? v.intValue() : defaultValue);
    }

    /**
     * Get a long.
     */
    public long getLong(String name, long defaultValue) {
        Long v = (Long) current.get(name);

        return (v != null ? v.longValue() : defaultValue);
    }

    /**
     * Get a string (representing an enumerated value like "true").
     */
    public String getString(String name, String defaultValue) {
        String v = (String) current.get(name);

        return (v != null ? v : defaultValue);
    }

    /**
     * Get an option.
     */
    public int getOption(String name, Options options, int defaultValue) {
        String v = (String) current.get(name);

        // An unknown stored name gives 0 from Options.get, not defaultValue.
        return (v != null ? options.get(v) : defaultValue);
    }

    /**
     * Get a color.
     */
    public Color getColor(String name, Color defaultValue) {
        String v;

        if ((v = (String) current.get(name)) != null) {
            Color c;

            // Parsed colors are cached by their string, so equal strings return the same Color
            // instance.
            if ((c = (Color) hash.get(v)) == null) {
                int i1 = v.indexOf('/');
                int i2 = v.lastIndexOf('/');

                try {
                    c = new Color(Integer.parseInt(v.substring(0, i1)),
                                  Integer.parseInt(v.substring(i1 + 1, i2)),
                                  Integer.parseInt(v.substring(i2 + 1)));
                } catch (java.lang.NumberFormatException x) {
                    // A malformed number leaves c null, so null is returned rather than
                    // defaultValue.
                    reportException(x);
                }

                if (c != null)
                    hash.put(v, c);
            }

            return c;
        }

        return defaultValue;
    }

    /**
     * Get a font.
     */
    public Font getFont(String name, Font defaultValue) {
        String v;

        if ((v = (String) current.get(name)) != null) {
            Font f;

            if ((f = (Font) hash.get(v)) == null) {
                int i1 = v.indexOf('/');
                int i2 = v.lastIndexOf('/');

                try {
                    f = new Font(v.substring(0, i1),
                                 Integer.parseInt(v.substring(i1 + 1, i2)),
                                 Integer.parseInt(v.substring(i2 + 1)));
                } catch (java.lang.NumberFormatException x) {
                    // As in getColor, a malformed style or size returns null rather than
                    // defaultValue.
                    reportException(x);
                }

                if (f != null)
                    hash.put(v, f);
            }

            return f;
        }

        return defaultValue;
    }

    /**
     * Get an URL.
     */
    public String getURL(String name, String defaultValue) {
        String v = (String) current.get(name);

        return (v != null ? v : defaultValue);
    }

    //
    // Get marshalled object values
    //

    /**
     * Get an object.
     */
    public Object getObject(String name, Object defaultValue) {
        PersistentObject v = (PersistentObject) current.get(name);

        // Thawing goes through the cache, so a frozen object referenced twice yields one instance.
        return (v != null ? thawObject(v) : defaultValue);
    }

    /**
     * Get an byte array.
     */
    public byte[] getByteArray(String name, byte[] defaultValue) {
        byte[] v = (byte[]) current.get(name);

        return (v != null ? v : defaultValue);
    }

    /**
     * Get an object array.
     */
    public Object[] getObjectArray(String name, Object[] defaultValue) {
        PersistentObject[] a = (PersistentObject[]) current.get(name);

        if (a != null) {
            Object[] v = new Object[a.length];

            // Null slots stay null, and the result has the same length as the stored array.
            for (int u = 0; u < a.length; ++u)
                if (a[u] != null)
                    v[u] = thawObject(a[u]);

            return v;
        }

        return defaultValue;
    }
}
