// Stand-in for the browser's netscape.javascript.JSException: an error raised by page script.
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException(String message) {
		super(message);
	}

	public JSException(String message, Throwable cause) {
		super(message, cause);
	}
}
