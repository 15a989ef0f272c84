/*
 * IOException whose message reports a tuner command that openConnection carried out.
 */
package netscape.netcast;

import java.io.IOException;

class NSStatusException extends IOException {
	NSStatusException(String message) {
		super(message);
	}
}
