package marimba.castanet.util;

import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

//=====================================================================
public
class DiffReader
{
    /**
     * Byte constants used to construct diff files.
     */

    public static final int DIFF_EOF = 255;

    /**
     * In a copy command the first word of the name sizes the base offset and the second sizes the
     * length.
     */
    public static final int DIFF_COPY_BYTE_BYTE = 254;
    public static final int DIFF_COPY_BYTE_SHORT = 253;
    public static final int DIFF_COPY_BYTE_INT = 252;

    public static final int DIFF_COPY_SHORT_BYTE = 249;
    public static final int DIFF_COPY_SHORT_SHORT = 248;
    public static final int DIFF_COPY_SHORT_INT = 247;

    public static final int DIFF_COPY_INT_BYTE = 246;
    public static final int DIFF_COPY_INT_SHORT = 245;
    public static final int DIFF_COPY_INT_INT = 244;

    public static final int DIFF_DATA_SHORT = 243;
    public static final int DIFF_DATA_INT = 242;
    public static final int DIFF_DATA_BYTE = 241;

    /**
     * Copy "len" bytes of data from "in" starting at
     * "offset" to the "out" stream
     */

    static boolean copy(byte[] data, FastInputStream in, int offset, int len,
			FastOutputStream out) {
	try {
	    // Each copy seeks to an absolute offset, so copies may come from the base in any order.
	    in.seek(offset);
	    while (len > 0) {
		int n = in.read(data, 0, Math.min(data.length, len));
		if (n < 0) {
		    return false;
		}
		out.write(data, 0, n);
		len -= n;
	    }
	    return true;
	} catch (IOException ex) {
	    // A failed copy is reported through the return value so apply can continue and report
	    // false at the end.
	    return false;
	}
    }

    /**
     * Read "len" bytes of data from "in" and
     * output the data to the "out" stream.
     */

    static boolean read(byte[] data, FastInputStream in, int len,
			FastOutputStream out) throws IOException {
	while (len > 0) {
	    int n = in.read(data, 0, Math.min(data.length, len));
	    if (n < 0) {
		// Unlike copy, a short literal is an error, because the rest of the diff stream would be
		// misread.
		throw new IOException("premature EOF in input");
	    }
	    out.write(data, 0, n);
	    len -= n;
	}
	return true;
    }

    /**
     * Applies the changes in the diff stream to the base stream
     * and writes the result to the patch stream.<p>
     *
     * @param base The original base data to be patched
     * @param diff The set of changes
     * @param patch Where the patched data is written
     * @return true if all data could be copied and flushed.
     */

    public static boolean apply(FastInputStream base, FastInputStream diff,
			     FastOutputStream patch) throws IOException {
	boolean result = true;
	byte[] buf = new byte[4096];
	for (;; ) {
	    // Command values 241 and 250 and 251 have no case here, so they fall to the default and
	    // are read as literal lengths.
	    int cmd = diff.read();
	    switch (cmd) {
	      case -1:
		// The diff must end with an explicit DIFF_EOF command; a stream that simply stops is an
		// error.
		throw new IOException("premature eof");

	      // copy from base

	      case DIFF_COPY_BYTE_BYTE:
		result &= copy(buf,
			       base,
			       diff.readUnsignedByte(),
			       diff.readUnsignedByte(),
			       patch);
		break;
	
	      case DIFF_COPY_BYTE_SHORT:
		result &= copy(buf,
			       base,
			       diff.readUnsignedByte(),
			       diff.readUnsignedShort(),
			       patch);
		break;
	
	      case DIFF_COPY_BYTE_INT:
		result &= copy(buf,
			       base,
			       diff.readUnsignedByte(),
			       diff.readInt(),
			       patch);
		break;
	
	      case DIFF_COPY_SHORT_BYTE:
		result &= copy(buf,
			       base,
			       diff.readUnsignedShort(),
			       diff.readUnsignedByte(),
			       patch);
		break;
	
	      case DIFF_COPY_SHORT_SHORT:
		result &= copy(buf,
			       base,
			       diff.readUnsignedShort(),
			       diff.readUnsignedShort(),
			       patch);
		break;
	
	      case DIFF_COPY_SHORT_INT:
		result &= copy(buf,
			       base,
			       diff.readUnsignedShort(),
			       diff.readInt(),
			       patch);
		break;
	
	      case DIFF_COPY_INT_BYTE:
		result &= copy(buf,
			       base,
			       diff.readInt(),
			       diff.readUnsignedByte(),
			       patch);
		break;
	
	      case DIFF_COPY_INT_SHORT:
		result &= copy(buf,
			       base,
			       diff.readInt(),
			       diff.readUnsignedShort(),
			       patch);
		break;
	
	      case DIFF_COPY_INT_INT:
		result &= copy(buf,
			       base,
			       diff.readInt(),
			       diff.readInt(),
			       patch);
		break;

	      // copy from delta

	      case DIFF_DATA_SHORT:
		result &= read(buf,
			       diff,
			       diff.readUnsignedShort(),
			       patch);
		break;
	
	      case DIFF_DATA_INT:
		result &= read(buf,
			       diff,
			       diff.readInt(),
			       patch);
		break;
	
	      case DIFF_EOF:
		try {
		    // A flush failure gives a false result instead of throwing.
		    patch.flush();
		} catch (IOException ex) {
		    result = false;
		}
		return result;
	
	      default:
		// the command byte itself is the length of the literal data
		result &= read(buf,
			       diff,
			       cmd,
			       patch);
		break;
	    }
	}
    }
}
