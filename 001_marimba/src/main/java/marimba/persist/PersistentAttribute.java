/*
 * Holds one attribute's name, type code and value. Its equality and hashing let hash tables, such
 * as the binary saver's numbering table, treat equal attributes as one. Byte arrays compare by
 * content, object and object-array values by identity, and other values with equals.
 */
package marimba.persist;

/**
 * Attribute name, type, and value.
 */
class PersistentAttribute implements PersistentConstants {
    String name;
    int type;
    Object value;

    PersistentAttribute(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * Computes a hashcode based on the name, type, and value.
     */
    public int hashCode() {
        // name must be non-null, or this throws a NullPointerException.
        int code = name.hashCode() ^ type;

        if (value == null)
            return code;

        switch (type) {
          case ATT_BYTES:
            // Only the array length feeds the hash. This stays consistent with content equality,
            // because equal arrays always have equal lengths.
            return code ^ ((byte[]) value).length * 31;

          default:
            return code ^ value.hashCode();
        }
    }

    /**
     * Compares this attribute for equality. Object values are compared
     * by identity, byte arrays by content and other values with equals.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PersistentAttribute) {
            PersistentAttribute att = (PersistentAttribute) obj;

            if ((this.type == att.type) && this.name.equals(att.name)) {
                // When either value is null, the two are equal only if both are null.
                if ((this.value == null) || (att.value == null)) {
                    if (this.value != att.value)
                        return false;

                    return true;
                }

                switch (this.type) {
                  case ATT_OBJECTS:
                  case ATT_OBJECT:
                    if (this.value != att.value)
                        return false;

                    return true;

                  case ATT_BYTES:
                    byte[] b1 = (byte[]) this.value;
                    byte[] b2 = (byte[]) att.value;

                    if (b1.length != b2.length)
                        return false;

                    // Compares bytes from the last index down to the first and stops at the first
                    // difference.
                    for (int u = b1.length; u-- > 0;)
                        if (b1[u] != b2[u])
                            return false;

                    return true;

                  default:
                    return this.value.equals(att.value);
                }
            }
        }

        return false;
    }

    public String toString() {
        return (getClass().getName() + "[name=" + name + ",value=" + value + "]");
    }
}
