package marimba.castanet.client;

/**
 * Constants internal to the client.
 */
interface InternalConstants {
    /**
     * Hex digits, indexed by value.
     */
    static final char HEX_CHARS[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
