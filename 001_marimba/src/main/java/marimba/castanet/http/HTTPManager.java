package marimba.castanet.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Caches connections, creates requests.
 */
public
class HTTPManager implements HTTPConstants {
    HTTPEnvironment env;
    /**
     * Head of a singly linked list of idle connections, newest first, linked through
     * HTTPConnection.next.
     */
    HTTPConnection first;

    /**
     * Construct an HTTPRequest manager.
     */
    public HTTPManager(HTTPEnvironment env) {
	this.env = env;
    }

    /**
     * Create a new HTTP request for the given url.
     */
    public HTTPRequest create(URL url) {
	return new HTTPRequest(this, url);
    }

    /**
     * Create a new HTTP request for the given url with a specified
     * proxy.
     */
    public HTTPRequest create(URL url, String proxy) {
	return new HTTPRequest(this, url, proxy);
    }

    /**
     * Create a new HTTP request.
     */
    public HTTPRequest create(String host, int port, String file) {
	try {
	    // Strip all leading slashes so exactly one is placed between host and path.
	    while (file.startsWith("/")) {
		file = file.substring(1);
	    }
	    // Port 80 is left out of the URL; URL.getPort() then gives -1, which HTTPRequest maps back
	    // to 80.
	    return (port == 80) ?
		new HTTPRequest(this, new URL("http://" + host + "/" + file)) :
		new HTTPRequest(this, new URL("http://" + host + ":" + port + "/" + file));
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Open a connection to a server.
     */
    synchronized HTTPConnection connect(String host, int port, boolean secure)
	throws UnknownHostException, IOException {
	if (!env.enableNetwork()) {
	    throw new HTTPException(HTTP_ERROR_NETWORK_DISABLED);
	}

	// Secure connections are never pooled, so they always get a fresh socket.
	if (!secure && (first != null)) {
	    HTTPConnection con = first;
	    if (con.host.equals(host) && (con.port == port)) {
		// The match is unlinked before the stale test, so a stale entry is dropped from the pool
		// and the search repeats.
		first = con.next;
		return con.stale() ? connect(host, port, secure) : con;
	    }
	    HTTPConnection last = con;
	    for (con = con.next; con != null; con = con.next) {
		if (con.host.equals(host) && (con.port == port)) {
		    last.next = con.next;
		    return con.stale() ? connect(host, port, secure) : con;
		}
		last = con;
	    }
	}
	HTTPConnection con = new HTTPConnection(host, port, secure);
	openConnection(con, secure);
	return con;
    }

    /**
     * Open the socket for a connection. Subclasses may override this
     * to create secure sockets.
     */
    protected void openConnection(HTTPConnection con, boolean secure)
	throws UnknownHostException, IOException {
	if (secure) {
	    throw new IOException("secure sockets not supported");
	}
	con.socket = new Socket(con.host, con.port);
	con.in = con.socket.getInputStream();
	con.out = con.socket.getOutputStream();
    }

    /**
     * Keep an open connection.
     */
    synchronized void keep(HTTPConnection con) {
	if (!con.secure) {
	    con.next = first;
	    con.time = System.currentTimeMillis();
	    first = con;
	}
    }
}
