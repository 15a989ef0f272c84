// Stand-in for the browser's principal: who signed the running code. Only
// passed back to the privilege manager, so it carries nothing.
package netscape.security;

public class Principal {
	Principal() {
	}
}
