/*
 * Wraps one socket to an HTTP server as an InputStream whose reads stop at the end of the current
 * response body. HTTPManager opens these and chains idle ones through next. HTTPRequest.reply sets
 * the byte limit from Content-Length, and HTTPRequest.close drains the rest and lifts the limit
 * before HTTPManager.keep pools the connection for reuse.
 */
package marimba.castanet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

final public
class HTTPConnection extends InputStream implements HTTPConstants {
    /**
     * Idle limit in milliseconds; stale compares it against time, which stays 0 until
     * HTTPManager.keep stamps it.
     */
    static final int HTTP_TIME_OUT = 20000;
    long time;
    public String host;
    public int port;
    public Socket socket;
    public OutputStream out;
    public InputStream in;
    boolean secure;
    /**
     * Bytes of the current body left to read: -1 means no limit, and 0 means the body is used up.
     */
    int available = -1;
    HTTPConnection next;

    HTTPConnection(String host, int port, boolean secure)
	throws UnknownHostException, IOException {
	this.host = host;
	this.port = port;
	this.secure = secure;
    }

    void setAvailable(int available) { this.available = available; }

    boolean stale() {
	// Secure connections always count as stale, and so do others idle longer than the limit.
	return secure || ((System.currentTimeMillis() - time) > HTTP_TIME_OUT);
    }

    public int read() throws IOException {
	if (available < 0) {
	    return in.read();
	}
	if (available == 0) {
	    return -1;
	} else {
	    available -= 1;
	    return in.read();
	}
    }

    public int read(byte[] dest, int off, int len)
	throws IOException {
	if (available < 0) {
	    return in.read(dest, off, len);
	}

	if (available == 0) {
	    return -1;
	} else {
	    // Clamps the request so the read stops at the body's end: with 10 bytes left, a request
	    // for 4096 reads at most 10.
	    if (len > available) {
		len = available;
	    }
	    int nread = in.read(dest, off, len);
	    if (nread > 0) {
		available -= nread;
	    }
	    return nread;
	}
    }

    public long skip(long count) throws IOException {
	if (available < 0) {
	    return in.skip(count);
	}
	if (available == 0) {
	    return -1;
	} else {
	    if (count > available) {
		count = available;
	    }
	    count = in.skip(count);
	    if (count > 0) {
		available -= count;
	    }
	    return count;
	}
    }

    /** Bytes left to read before exhausting the known content length,
     *  or 0 if the content length is unknown or already consumed. */
    public int available() {
	return (available <= 0) ? 0 : available;
    }

    void drain() throws IOException {
	int rem = available();
	if (rem > 0) {
	    byte buf[] = new byte[Math.min(4096, rem)];
	    while (rem > 0) {
		int n = read(buf, 0, Math.min(rem, buf.length));
		if (n <= 0) {
		    break;
		} else {
		    rem -= n;
		}
	    }
	}
    }

    public void close() {
	if (socket != null) {
	    try {
		socket.close();
	    } catch (IOException e) {
	    }
	}
	available = 0;
	socket = null;
    }

    public String toString() {
	return getClass().getName() + "[" +
	    "host=" + host + "," +
	    "port=" + port + "," +
	    "available=" + available + "," +
	    "time=" + time + "]";
    }
}
