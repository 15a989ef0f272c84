package marimba.io;

/**
 * Thrown when input does not have the expected syntax.
 */
public class SyntaxError extends Exception {
    /**
     * The message is the only detail; no position or cause is kept.
     */
    public SyntaxError(String msg) {
        super(msg);
    }
}
