/*
 * Checked exception thrown by Const.addItem when no container matches the name; the static strings
 * hold ready-made messages.
 */
package netscape.netcast.application;

public class ConstException extends Exception {
    public static String MALFORMED_URL_STRING = "The URL was not valid";
    public static String NO_NAME_SUPPLIED_STRING = "There was no name specified";
    public static String INVALID_DATA_STRING = "The data supplied was not valid";

    public ConstException() {
	super();
    }

    public ConstException(String s) {
	super(s);
    }
}
