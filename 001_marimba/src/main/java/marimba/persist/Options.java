package marimba.persist;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class for defining enumerated properties.
 */
public class Options {
    Hashtable hash = new Hashtable(10);
    Vector list = new Vector();

    /**
     * Create an empty options object.
     */
    public Options() {
    }

    /**
     * Initialize an options object from an hastable.
     * Keys that are not strings and values that are not integers are ignored.
     */
    public Options(Hashtable table) {
        // Names are listed in the table's enumeration order. No value-to-name entries are made, so
        // get(int) finds none of these names.
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (k instanceof String)
                this.list.addElement(k);
        }

        for (int u = 0; u < this.list.size(); ++u) {
            String k = (String) this.list.elementAt(u);
            Object v = table.get(k);

            if (v instanceof Integer)
                this.hash.put(k, v);
        }
    }

    /**
     * Comparison method.
     */
    public boolean equals(Object obj) {
        boolean status = false;

        // Two options are equal when the same names are listed in the same order; values and
        // synonyms are not compared.
        if (obj instanceof Options)
            status = ((Options) obj).getOptionsString().equals(this.getOptionsString());

        return status;
    }

    /**
     * Clone.
     */
    public Object clone() {
        Options o = new Options();
        o.hash = (Hashtable) hash.clone();
        o.list = (Vector) list.clone();
        return o;
    }

    /**
     * Add an option, value pair
     */
    public void add(String name, int value) {
        Integer v = new Integer(value);

        // Both directions share one table: name to value for get(String) and value to name for
        // get(int). A later add with the same value takes over the reverse entry.
        hash.put(name, v);
        hash.put(v, name);
        list.addElement(name);
    }

    /**
     * Add a synonym, value pair
     */
    public void addSynonym(String name, int value) {
        // This maps name to value only, so a synonym is never listed and never returned by
        // get(int).
        hash.put(name, new Integer(value));
    }

    /**
     * Get the value associated with an enum name (0 to n).
     */
    public int get(String name) {
        return get(name, 0);
    }

    /**
     * Get the value for an option.
     *
     * @param name the option name.
     *
     * @param defaultValue the default value when no name is specified.
     */
    public int get(String name, int defaultValue) {
        // works as Hashtable.get except that it
        // also uses symbolic names
        // null is a unique key, that returns the default value

        if (name != null) {
            // An unknown name gives 0, not defaultValue; only a null name gives the default. With
            // nothing added, get("x", 5) is 0 and get(null, 5) is 5.
            Integer i = (Integer) hash.get(name);

            return (i != null? i.intValue() : 0);
        }

        return defaultValue;
    }

    /**
     * Get the name associated with an enum value (0 to n).
     */
    public String get(int value) {
        return (String) hash.get(new Integer(value));
    }

    /**
     * Get the list of options.
     */
    public Vector getOptions() {
        return list;
    }

    /**
     * Get the list of options in string form (comma separated).
     */
    public String getOptionsString() {
        // Names "a" and "b" give "a,b"; an empty list gives an empty string.
        int n = 0;
        StringBuffer s = new StringBuffer();

        for (Enumeration e = list.elements(); e.hasMoreElements() ; ++n) {
            if (n > 0)
                s.append(',');

            s.append(e.nextElement());
        }

        return s.toString();
    }
}
