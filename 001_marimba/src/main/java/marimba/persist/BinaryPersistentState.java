/*
 * Writes a frozen PersistentObject tree as a compact binary stream and reads it back. Saving uses
 * the inherited hash and index to number each attribute, name, value and object the first time it
 * is written, and writes a one- or two-byte back reference for each repeat. Loading rebuilds the
 * same numbering by appending items to backReferences in the order the saver numbered them, so a
 * back-reference index resolves to the matching earlier item. Both sides start with a magic number
 * and major and minor version bytes.
 */
package marimba.persist;

import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.SyntaxError;

/**
 * Make a marshalled object tree persistent (binary format).
 */
public class BinaryPersistentState extends PersistentState {
    /**
     * Items read so far, in the saver's numbering order; each attribute's slot is reserved as null
     * and filled once that attribute is complete.
     */
    Vector backReferences = new Vector();

    //
    // Save
    //

    /**
     * Freeze a property object and write it out to a stream.
     */
    public void save(FastOutputStream o, PropertyObject obj) {
        save(o, freezeObject(obj));
    }

    /**
     * Write a frozen object out to a stream.
     */
    public void save(FastOutputStream o, PersistentObject obj) {
        // The header is four bytes of magic, then a major and a minor version byte;
        // loadPersistentObject rejects a wrong magic or major version and ignores the minor.
        o.writeInt(3285282); // magic number
        o.write(1); // major version
        o.write(5); // minor version

        // The root goes through saveNeeded like any other object, so a root that is already
        // numbered is written only as a back reference.
        if (saveNeeded(o, obj, ATT_OBJECT))
            saveObject(o, obj);
    }

    //
    // Save an object to the stream
    //

    boolean saveNeeded(FastOutputStream o, Object obj, int type) {
        // Returns true and assigns the next index the first time obj is seen; otherwise it writes
        // a back reference and returns false. Keys match by equals, so equal strings, equal Long
        // values or equal attributes share one index.
        Integer i = (Integer) hash.get(obj);

        if (i != null) {
            int n = i.intValue();

            // Indices below 256 take one byte with 0x40 set on the type tag; larger ones take two
            // bytes with 0x80 set. For example, index 300 becomes the tag type|0x80 followed by
            // the short 300. The loader recovers the type with & 0x3f.
            if (n < 256) {
                o.write(type | 0x40);
                o.write(n); // 1 byte
            } else {
                o.write(type | 0x80);
                o.writeShort(n); // 2 bytes
            }

            return false;
        } else {
            hash.put(obj, new Integer(index++));
            return true;
        }
    }

    /**
     * The caller must already have numbered obj through saveNeeded. The order used here is
     * attribute, then its name, then its value, with nested objects written in place. loadAttr
     * replays exactly this order.
     */
    void saveObject(FastOutputStream o, PersistentObject obj) {
        o.write(ATT_OBJECT);
        o.writeShort(obj.natts);

        // save the attributes

        for (int i = 0; i < obj.natts; ++i) {
            PersistentAttribute att = obj.atts[i];

            // An attribute seen before collapses to a back reference, so its name and value are
            // not written again.
            if (saveNeeded(o, att, 14)) {
                if (saveNeeded(o, att.name, ATT_STRING)) {
                    o.write(ATT_STRING);
                    o.writeUTF(att.name);
                }

                if (saveNeeded(o, att.value, att.type)) {
                    switch (att.type) {
                      case ATT_NUMBER:
                        long n = ((Long) att.value).longValue();

                        // Picks the smallest of four widths that holds the value. For 300,
                        // (byte)300 is 44, so the byte test fails but the short test passes: tag 9
                        // and two bytes. 5000000000 fails the int test and falls through to tag
                        // 11. For -1, only the low byte 0xFF is written, and the loader's (byte)
                        // cast turns it back into -1.
                        if ((int) n == n) {
                          if ((byte) n == n) {
                            o.write(8);
                            o.write((int) n);
                            break;
                          } else if ((short) n == n) {
                            o.write(9);
                            o.writeShort((int) n);
                            break;
                          } else {
                            o.write(10);
                            o.writeInt((int) n);
                            break;
                          }
                        }

                        o.write(11);
                        o.writeLong(n);
                        break;

                      case ATT_STRING:
                        o.write(ATT_STRING);
                        o.writeUTF((String) att.value);
                        break;

                      case ATT_OBJECT:
                        saveObject(o, (PersistentObject) att.value);
                        break;

                      case ATT_BYTES:
                        byte[] barray = (byte[]) att.value;

                        o.write(ATT_BYTES);
                        // The length goes out as a two-byte short and is read back unsigned.
                        o.writeShort(barray.length);
                        o.write(barray, 0, barray.length);
                        break;

                      case ATT_OBJECTS:
                        PersistentObject[] array = (PersistentObject[]) att.value;
                        int size = array.length;

                        o.write(ATT_OBJECTS);
                        o.writeShort(size);

                        for (int j = 0; j < size; ++j) {
                          PersistentObject elem = array[j];

                          // A null element is written as a single zero byte, and loadObj reads
                          // that byte back as null.
                          if (elem != null) {
                            if (saveNeeded(o, elem, ATT_OBJECT))
                              saveObject(o, elem);
                          } else
                              o.write(0);
                        }
                        break;
                    }
                }
            }
        }
    }

    //
    // Load
    //

    /**
     * Read an object off a stream and thaw it.
     */
    public Object loadObject(FastInputStream i)
        throws SyntaxError
    {
        return thawObject(loadPersistentObject(i));
    }

    /**
     * Read an object and return it without thawing.
     */
    public PersistentObject loadPersistentObject(FastInputStream i)
        throws SyntaxError
    {
        // Verify the magic number

        int magic = i.readInt(); // 4 bytes

        if (magic != 3285282)
            throw new SyntaxError
                ("bad magic number: " + magic);

        // Verify the major version

        int major = i.read(); // 1 byte

        if (major != 1)
            throw new SyntaxError
                ("incompatible major version: " + major);

        // Skip the minor version

        i.read(); // 1 byte

        // Load the object

        return loadObj(i);
    }

    //
    // Load an object from a stream without thawing
    //

    PersistentObject loadObj(FastInputStream i)
        throws SyntaxError
    {
        // A PersistentObject slot holds a full object, an object back reference or a zero byte for
        // null.
        int type = i.read(); // 1 byte

        switch (type) {
          case ATT_OBJECT:
            int natts = i.readUnsignedShort(); // 2 bytes
            PersistentObject obj = new PersistentObject(natts);

            // The object is added before its attributes are read, so references to it from inside
            // its own attributes already resolve. This matches the saver, which numbers an object
            // before recursing into it.
            backReferences.addElement(obj);

            for (int u = 0; u < natts; ++u)
                obj.add(loadAttr(i));

            return obj;

          // These tags are the object type with 0x40 or 0x80 set, as saveNeeded writes them.
          case 67: // object back reference
            return (PersistentObject) backReferences.elementAt(i.read()); // 1 byte

          case 131: // object back reference
            return (PersistentObject) backReferences.elementAt(i.readUnsignedShort()); // 2 bytes

          case 0: // null
            return null;

          default:
            throw new SyntaxError("unexpected: " + type);
        }
    }

    //
    // Load an attribute from a stream
    //

    PersistentAttribute loadAttr(FastInputStream i)
        throws SyntaxError
    {
        // Load the attribute name

        String name;
        // index stays -1 only on the attribute back-reference paths, and those return early. Every
        // other path reserves a slot here, and setElementAt fills it with att at the end.
        int index = -1;
        int type = i.read(); // 1 byte

        switch (type) {
          case ATT_STRING:
            name = i.readUTF();

            // Add a placeholder for the attribute, followed by the name

            index = backReferences.size();

            // The attribute's slot comes before its name because the saver numbered the attribute
            // before the name.
            backReferences.addElement(null);
            backReferences.addElement(name);
            break;

          case 66: // string back reference
            name = (String) backReferences.elementAt(i.read()); // 1 byte

            // We will add a placeholder for the attribute

            index = backReferences.size();
            // The name already has a number, so only the attribute's slot is reserved.
            backReferences.addElement(null);
            break;

          case 130: // string back reference
            name = (String) backReferences.elementAt(i.readUnsignedShort()); // 2 bytes

            // We will add a placeholder for the attribute

            index = backReferences.size();
            backReferences.addElement(null);
            break;

          // A repeated attribute comes back as the same instance that was already built.
          case 78: // attribute back reference
            return (PersistentAttribute) backReferences.elementAt(i.read()); // 1 byte

          case 142: // attribute back reference
            return (PersistentAttribute) backReferences.elementAt(i.readUnsignedShort()); // 2 bytes

          default:
            throw new SyntaxError("invalid attribute name: " + type);
        }

        // Load the attribute value

        PersistentAttribute att;

        // Each new value is appended right after its name, matching the saver's numbering order; a
        // value back reference appends nothing.
        type = i.read(); // 1 byte

        switch (type) {
          case ATT_STRING:
            att = new PersistentAttribute(name, ATT_STRING, i.readUTF());
            backReferences.addElement(att.value);
            break;

          case ATT_OBJECT:
            int natts = i.readUnsignedShort(); // 2 bytes
            PersistentObject obj = new PersistentObject(natts);

            // Same order as loadObj: the nested object is numbered before its attributes.
            backReferences.addElement(obj);

            for (int u = 0; u < natts; ++u)
                obj.add(loadAttr(i));

            att = new PersistentAttribute(name, ATT_OBJECT, obj);
            break;

          case ATT_BYTES:
            byte[] barray = new byte[i.readUnsignedShort()]; // 2 bytes

            backReferences.addElement(barray);

            // Read until we fill the array

            for (int p = 0; p < barray.length;) {
                // read may return fewer bytes than asked, so the loop continues from p until the
                // array is full; a negative count means the stream ended.
                int n = i.read(barray, p, barray.length - p);

                if (n >= 0)
                    p += n;
                else
                    throw new SyntaxError("unexpected EOF");
            }

            att = new PersistentAttribute(name, ATT_BYTES, barray);
            break;

          case ATT_OBJECTS:
            PersistentObject[] array = new PersistentObject[i.readUnsignedShort()]; // 2 bytes

            backReferences.addElement(array);

            for (int u = 0; u < array.length; ++u)
                array[u] = loadObj(i);

            att = new PersistentAttribute(name, ATT_OBJECTS, array);
            break;

          // These tags mirror the widths chosen in saveObject, and every width is widened back to
          // a Long.
          case 8: // byte
            att = new PersistentAttribute(name, ATT_NUMBER, new Long((byte) i.read())); // 1 byte
            backReferences.addElement(att.value);
            break;

          case 9: // short
            att = new PersistentAttribute(name, ATT_NUMBER, new Long(i.readShort())); // 2 bytes
            backReferences.addElement(att.value);
            break;

          case 10: // int
            att = new PersistentAttribute(name, ATT_NUMBER, new Long(i.readInt())); // 4 bytes
            backReferences.addElement(att.value);
            break;

          case 11: // long
            att = new PersistentAttribute(name, ATT_NUMBER, new Long(i.readLong())); // 8 bytes
            backReferences.addElement(att.value);
            break;

          // Value back references keep the type in the low six bits, so & 0x3f recovers it; the
          // earlier value object is reused as is.
          case 65:
          case 66:
          case 67:
          case 68:
          case 69:
            // back reference with a 1 byte index
            att = new PersistentAttribute
                (name, type & 0x3f, backReferences.elementAt(i.read())); // 1 byte
            break;

          case 129:
          case 130:
          case 131:
          case 132:
          case 133:
            // back reference with a 2 byte index
            att = new PersistentAttribute
                (name, type & 0x3f, backReferences.elementAt(i.readUnsignedShort())); // 2 bytes
            break;

          default:
            throw new SyntaxError("invalid attribute value: " + type);
        }

        // set placeholder
        if (index >= 0)
            backReferences.setElementAt(att, index);

        return att;
    }
}
