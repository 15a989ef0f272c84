package marimba.castanet.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream for a request body that marks the request for retry
 * if a write fails before the stream has been successfully flushed.
 */

public
class HTTPOutputStream extends FilterOutputStream {
    HTTPRequest request;
    /**
     * Retry is set only while nothing has been flushed successfully; after a good flush the body
     * may have reached the server.
     */
    boolean committed;

    public HTTPOutputStream(OutputStream out, HTTPRequest request) {
	super(out);
	this.request = request;
    }

    void setRetry() {
	if (!committed) {
	    request.setRetry();
	}
    }

    /**
     * Write and flush errors are swallowed here and only flag the request for retry.
     */
    public void flush() {
	try {
	    super.flush();
	    committed = true;
	} catch (IOException e) {
	    setRetry();
	}
    }

    public void write(byte b[]) {
	try {
	    out.write(b, 0, b.length);
	} catch (IOException e) {
	    setRetry();
	}
    }

    public void write(byte b[], int off, int len) {
	try {
	    out.write(b, off, len);
	} catch (IOException e) {
	    setRetry();
	}
    }

    public void write(int b) {
	try {
	    out.write(b);
	} catch (IOException e) {
	    setRetry();
	}
    }

    /**
     * Closes the whole request, which may return the socket to the pool, not just this stream.
     */
    public void close() {
	request.close();
    }
}
