package marimba.persist;

/**
 * An object that can be frozen into, and thawed from, a persistent state.
 * Implementations need a public default constructor, because a thawed
 * object is created with newInstance() before its properties are set.
 */
public interface PropertyObject {
    /**
     * Store this object's properties in the list (when freezing).
     */
    void getProperties(PropertyList list);

    /**
     * Restore this object's properties from the list (when thawing).
     */
    void setProperties(PropertyList list);
}
