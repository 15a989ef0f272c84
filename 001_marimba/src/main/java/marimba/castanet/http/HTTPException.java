/*
 * IOException carrying an HTTPConstants code, such as the 1000-range local errors, which callers
 * read back with getErrorCode.
 */
package marimba.castanet.http;

import java.io.IOException;

public
final class HTTPException extends IOException implements HTTPConstants {
    int error;

    HTTPException(int error) {
	super("HTTP Error");
	this.error = error;
    }

    HTTPException(int error, String message) {
	super(message);
	this.error = error;
    }

    public int getErrorCode() { return error; }
}
