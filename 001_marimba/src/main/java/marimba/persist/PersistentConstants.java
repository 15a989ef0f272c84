package marimba.persist;

/**
 * Constants of the persistent format.
 */
public interface PersistentConstants {
    /**
     * Attribute types.
     */
    static final int ATT_NUMBER = 1;
    /**
     * These values are part of the persistent format, so existing ones must stay.
     */
    static final int ATT_STRING = 2;
    static final int ATT_OBJECT = 3;
    static final int ATT_BYTES = 4;
    static final int ATT_OBJECTS = 5;
}
