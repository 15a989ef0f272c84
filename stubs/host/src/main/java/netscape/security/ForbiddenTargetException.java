// Stand-in for the browser's refusal of a privilege: unchecked, and not a
// SecurityException.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
	public ForbiddenTargetException(String msg) {
		super(msg);
	}
}
