package marimba.persist;

import java.awt.Color;
import java.awt.Font;

/**
 * Named property values of one object, as seen by a PropertyObject.
 * Each setter is given a default value; a value equal to the default
 * need not be stored. Each getter returns its default value when the
 * property is absent.
 */
public abstract class PropertyList {

    //
    // Set property values
    //

    public abstract void setBoolean(String name, boolean value, boolean defaultValue);

    public abstract void setInteger(String name, int value, int defaultValue);

    public abstract void setLong(String name, long value, long defaultValue);

    public abstract void setString(String name, String value, String defaultValue);

    /**
     * options maps between the int value and its name.
     */
    public abstract void setOption(String name, Options options, int value, int defaultValue);

    public abstract void setColor(String name, Color value, Color defaultValue);

    public abstract void setFont(String name, Font value, Font defaultValue);

    public abstract void setURL(String name, String value, String defaultValue);

    public abstract void setObject(String name, Object value, Object defaultValue);

    public abstract void setByteArray(String name, byte[] value, byte[] defaultValue);

    /**
     * Takes no default value but an element count; a null array goes with a count of 0.
     */
    public abstract void setObjectArray(String name, int size, Object[] obj);

    //
    // Get property values
    //

    public abstract boolean getBoolean(String name, boolean defaultValue);

    public abstract int getInteger(String name, int defaultValue);

    public abstract long getLong(String name, long defaultValue);

    public abstract String getString(String name, String defaultValue);

    public abstract int getOption(String name, Options options, int defaultValue);

    public abstract Color getColor(String name, Color defaultValue);

    public abstract Font getFont(String name, Font defaultValue);

    public abstract String getURL(String name, String defaultValue);

    public abstract Object getObject(String name, Object defaultValue);

    public abstract byte[] getByteArray(String name, byte[] defaultValue);

    /**
     * A missing array comes back as defaultValue, which may be null.
     */
    public abstract Object[] getObjectArray(String name, Object[] defaultValue);
}
