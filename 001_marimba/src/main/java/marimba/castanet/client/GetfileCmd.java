package marimba.castanet.client;

import marimba.castanet.util.Checksum;

/**
 * A get-file command for an index node. <P>
 */
final class GetfileCmd implements InternalConstants {
    static final Checksum nullChecksum = new Checksum(0, 0);

    /**
     * The index node this command refers to.
     */
    Index node;

    /**
     * The original index node.
     */
    Index orig;

    /**
     * Offset into the file.
     */
    int offset;

    /**
     * Add nice printing
     */
    public String toString() {
        return "GetfileCmd[len=" + node.size + ", node=" + node + ", orig=" + orig + ", offset="
                + offset + "]";
    }

    /**
     * Hash on the node.
     */
    public int hashCode() {
        // Only the node takes part in hashing and equality. orig and offset are ignored, so two
        // commands for the same node at different offsets are equal.
        return node.hashCode();
    }

    /**
     * Commands are equal when their nodes are equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof GetfileCmd) {
            GetfileCmd other = (GetfileCmd) obj;
            return other.node.equals(node);
        }
        return false;
    }
}
