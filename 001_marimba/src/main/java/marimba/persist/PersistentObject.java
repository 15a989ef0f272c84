package marimba.persist;

import java.util.Hashtable;

/**
 *  Set of attribute name/value pairs though it also maps
 *  name like a hash table for convenience.
 */
public class PersistentObject
    extends Hashtable
    implements PersistentConstants {

    /**
     * Number of persistent attributes.
     */
    int natts;

    /**
     * Persistent attributes.
     */
    PersistentAttribute atts[];

    /**
     * Create the object with an attribute array of specific initial capacity.
     */
    PersistentObject(int size) {
        // The size is capacity only; natts starts at 0 and counts attributes as they are added.
        // The reader passes the exact count, so its array never grows.
        super(size);
        this.atts = new PersistentAttribute[size];
    }

    /**
     * Create a frozen object from a property object.
     */
    PersistentObject(PropertyObject obj) {
        super(8);
        this.atts = new PersistentAttribute[8];

        // Save the real class

        Class c1 = obj.getClass();
        Class c2 = c1;

        // Classes for scripted behaviors are named 'script.<name>';
        // store the first superclass that is not such a class.

        for (;;) {
            // Walks up past every class whose name starts with "script.". The loop stops at the
            // first class that does not match, at the latest Object.
            if (!c2.getName().startsWith("script."))
                break;

            c2 = c2.getSuperclass();
        }

        add("class", ATT_STRING, c2.getName());

        // 'sclass' is present only for a scripted class. Thawing passes it, together with the
        // 'clazz' bytes, to loadScriptClass.
        if (c1 != c2)
            add("sclass", ATT_STRING, c1.getName());
    }

    void add(String name, int type, Object value) {
        // value must not be null, because the Hashtable put in add(PersistentAttribute) throws
        // NullPointerException for it; the trace here is printed first.
        if (value == null)
        {
            (new Exception()).printStackTrace();
        }
        add(new PersistentAttribute(name, type, value));
    }

    void add(PersistentAttribute att) {
        // Ignore missing attributes
        if (att == null) {
            (new Exception()).printStackTrace();
            return;
        }

        // Also map the name to the value for lookups

        this.put(att.name, att.value);

        // The table keeps only the latest value for each name, while atts keeps every attribute in
        // order. A repeated name is written twice but reads back as the last value. The array
        // doubles when full, for example from 8 to 16.
        if (atts != null) {
            if (natts == atts.length) {
                PersistentAttribute newatts[] = new PersistentAttribute[atts.length * 2];

                System.arraycopy(atts, 0, newatts, 0, natts);

                atts = newatts;
            }

            atts[natts++] = att;
        }
    }

    /**
     * Add an integer attribute.
     */
    public void add(String name, int value) {
        add(name, ATT_NUMBER, new Long(value));
    }

    /**
     * Add a string attribute.
     */
    public void add(String name, String value) {
        if (value != null)
            add(name, ATT_STRING, value);
    }

    /**
     * Frozen objects are told apart by identity, as the state's tables that key by them need;
     * a Hashtable would take two with equal attributes for one.
     */
    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String toString() {
        return (getClass().getName() + "[natts=" + natts + "]");
    }
}
