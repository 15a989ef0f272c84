/*
 * Builds and runs one HTTP/1.0 exchange over a connection borrowed from HTTPManager. The caller
 * calls connect, then get or post (writing any body through getOutputStream), then reply to parse
 * the status line and headers. It then reads the body from getInputStream and finishes with close
 * or cancel. Header fields live in mimeList (names as given, in order) and mimeHash (lower-cased
 * names to values), and reply replaces the request's fields with the response's. The retry flag,
 * set by a failed write, makes reply drop a reused connection and return HTTP_RETRY.
 */
package marimba.castanet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.io.FastOutputStream;

public final
class HTTPRequest implements HTTPConstants {
    HTTPManager mgr;
    URL url;
    HTTPConnection connection;
    String host;
    int port;
    /**
     * When true, host and port name the proxy, and the request line carries the full URL.
     */
    boolean proxy;
    int result;
    String message;
    Vector mimeList;
    Hashtable mimeHash;
    boolean retry;

    HTTPRequest(HTTPManager mgr, URL url) {
	this.mgr = mgr;
	this.url = url;
	this.host = url.getHost();
	this.port = url.getPort();
	if (port < 0) { port = 80; }
	setProxy(mgr.env.getHTTPProxy(host));

    }

    HTTPRequest(HTTPManager mgr, URL url, String proxy) {
	this.mgr = mgr;
	this.url = url;
	this.host = url.getHost();
	this.port = url.getPort();
	if (port < 0) { port = 80; }
	setProxy(proxy);
    }

    /**
     * Parses "host:port", so "cache:8080" gives host "cache" and port 8080. Without a colon only
     * the flag changes, and a non-numeric port keeps the old port but still replaces host.
     */
    public void setProxy(String proxy) {
	if (proxy != null) {
	    this.proxy = true;
	    int index = proxy.indexOf(':');
	    if (index >= 0) {
		try {
		    this.port = Integer.parseInt(proxy.substring(index + 1));
		} catch (NumberFormatException e) {
		}
		this.host = proxy.substring(0, index);
	    }
	}
    }

    public URL getURL() {
	return url;
    }

    /**
     * The list repeats duplicate names while the table keeps only the last value, so get and post
     * write a repeated header twice, both times with its last value.
     */
    public void addField(String key, String value) {
	if (mimeList == null) {
	    mimeList = new Vector();
	    mimeHash = new Hashtable(12);
	}
	mimeList.addElement(key);
	mimeHash.put(key.toLowerCase(), value);
    }

    public String getField(String key) {
	if (mimeHash != null) {
	    return (String)mimeHash.get(key.toLowerCase());
	} else {
	    return null;
	}
    }

    public Enumeration getFields() {
	return (mimeList != null)
	    ? mimeList.elements() 
	    : (new Vector()).elements();
    }

    public int getContentLength() {
	String s = getField("content-length");
	if (s != null) {
	    try {
		return Integer.parseInt(s);
	    } catch (NumberFormatException e) {
	    }
	}
	return -1;
    }

    public String getHost() {
	return host + ":" + port;
    }

    public InputStream getInputStream() {
	return connection;
    }

    public OutputStream getOutputStream() {
	return new HTTPOutputStream(connection.out, this);
    }

    public int getResult() {
	return result;
    }

    public String getMessage() {
	return message;
    }

    public boolean proxy() {
	return proxy;
    }

    public void connect()
	throws UnknownHostException, IOException {
	connection = mgr.connect(host, port, false);
    }

    public void connect(boolean secure)
	throws UnknownHostException, IOException {
	connection = mgr.connect(host, port, secure);
    }

    public void setRetry() {
	retry = true;
    }

    public void get() {
	FastOutputStream fast = new FastOutputStream(connection.out, 1024);
	try {			    
	    fast.print("GET ");
	    // A proxy needs the absolute URL, while a direct server gets only the path and query from
	    // getFile.
	    fast.print(proxy ? url.toExternalForm() : url.getFile());
	    fast.print(" HTTP/1.0\r\n");
	    if (getField("user-agent") == null) {
		fast.print("User-Agent: ");
		fast.print(mgr.env.getHTTPUserAgent());
		fast.print("\r\n");
	    }
	    fast.print(proxy ? "Proxy-Connection: Keep-Alive\r\n" :
			       "Connection: Keep-Alive\r\n");
	    if (proxy) {
		String value = mgr.env.getHTTPPassword(false);
		if (value != null) {
		    fast.print("Proxy-Authorization: Basic ");
		    fast.print(value);
		    fast.print("\r\n");
		}
	    }
	    for (Enumeration f = getFields(); f.hasMoreElements(); ) {
		String key = (String)f.nextElement();
		fast.print(key);
		fast.print(": ");
		fast.print(getField(key));
		fast.print("\r\n");
	    }
	    fast.print("\r\n");
	    fast.flush();
	    fast = null;
	} catch (IOException e) {
	    // A write failure is not thrown; it marks the request so that reply reports it.
	    setRetry();
	}
    }

    public void post(int length) throws IOException {
	FastOutputStream fast = new FastOutputStream(connection.out, 1024);
	try {			    
	    fast.print("POST ");
	    fast.print(proxy ? url.toExternalForm() : url.getFile());
	    fast.print(" HTTP/1.0\r\n");
	    if (getField("user-agent") == null) {
		fast.print("User-Agent: ");
		fast.print(mgr.env.getHTTPUserAgent());
		fast.print("\r\n");
	    }
	    fast.print(proxy ? "Proxy-Connection: Keep-Alive\r\n" :
			       "Connection: Keep-Alive\r\n");
	    fast.print("Content-length: ");
	    fast.print(length);
	    fast.print("\r\n");
	    if (proxy) {
		String value = mgr.env.getHTTPPassword(false);
		if (value != null) {
		    fast.print("Proxy-Authorization: Basic ");
		    fast.print(value);
		    fast.print("\r\n");
		}
	    }
	    for (Enumeration f = getFields(); f.hasMoreElements(); ) {
		String key = (String)f.nextElement();
		fast.print(key);
		fast.print(": ");
		fast.print(getField(key));
		fast.print("\r\n");
	    }
	    fast.print("\r\n");
	    fast.flush();
	} catch (IOException e) {
	    setRetry();
	}
    }

    /**
     * Reads up to CRLF and drops it, returning null only if the stream ends before any character.
     * A bare carriage return stays in the line.
     */
    String readLine(InputStream in) throws IOException {
	StringBuffer buf = new StringBuffer();
	try {
	    while (true) {
		int c = in.read();
		if (c < 0) {
		    return buf.length() > 0 ? buf.toString() : null;
		} else if (c == '\r') {
		    c = in.read();
		    if (c == '\n') {
			break;
		    } else {
			buf.append('\r');
		    }
		}
		buf.append((char)c);
	    }
	    return buf.toString();
	} catch (NullPointerException e) {
	    if (in == null) {
		throw new HTTPException(HTTP_ERROR_CONNECTION_CLOSED);
	    } else {
		throw e;
	    }
	}
    }

    public int reply() throws IOException {
	try {
	    InputStream in = connection;
	    String line = null;
	    // After a failed write no status line is read, so the request is handled like an empty
	    // reply.
	    if (!retry) {
		line = readLine(in);
	    }
	    if (line == null) {
		// time is nonzero only for a connection that HTTPManager.keep has pooled. Such a
		// connection is closed and HTTP_RETRY is returned, while a fresh one with no reply throws
		// an error.
		if (connection.time != 0) {
		    cancel();
		    return HTTP_RETRY;
		} else {
		    throw new HTTPException(HTTP_ERROR_EOF_REPLY);
		}
	    }
	    // For "HTTP/1.0 404 Not Found", space is 8 and space2 is 12, giving result 404 and message
	    // "Not Found". A status line without a reason phrase has no second space and is rejected.
	    int space = line.indexOf(' ');
	    int space2 = line.indexOf(' ', space + 1);
	    if ((space < 0) || (space2 < 0)) {
		throw new HTTPException(HTTP_ERROR_MALFORMED_HEADER, 
					"Malformed HTTP result string");
	    }
	    try {
		result = Integer.parseInt(line.substring(space + 1, space2));
	    } catch (NumberFormatException e) {
		throw new HTTPException(HTTP_ERROR_MALFORMED_HEADER, 
					"Malformed HTTP result code");
	    }
	    message = line.substring(space2 + 1).trim();

	    // Clears the request's own fields so that lookups below and in close see only response
	    // headers.
	    mimeList = null;
	    mimeHash = null;
	    line = readLine(in);
	    while ((line != null) && (line.length() > 0)) {
		int colon;
		if ((colon = line.indexOf(':')) >= 0) {
		    addField(line.substring(0, colon).trim(), 
			     line.substring(colon + 1).trim());
		}
		line = readLine(in);
	    }
	    int contentLength = getContentLength();
	    if (contentLength >= 0) {
		// Setting 0 first makes the connection's available() return 0, so the limit becomes
		// exactly the Content-Length: 500 gives 500.
		connection.setAvailable(0);
		connection.setAvailable(contentLength - in.available());
	    }
	} catch (NullPointerException e) {
	    if (connection == null) {
		throw new HTTPException(HTTP_ERROR_CONNECTION_CLOSED);
	    } else {
		throw e;
	    }
	}
	return result;
    }

    public void cancel() {
	if (connection != null) {
	    connection.close();
	    connection = null;
	}
    }

    /**
     * The socket is pooled only when the header matching the proxy mode says Keep-Alive. The
     * body's remainder is drained first so the next reply starts at its status line.
     */
    public void close() {
	if (connection != null) {
	    String conn = getField(proxy ? "proxy-connection" : "connection");
	    if ("Keep-Alive".equalsIgnoreCase(conn)) {
		try {
		    connection.drain();
		    connection.setAvailable(-1);
		    mgr.keep(connection);
		} catch (IOException e) {
		    e.printStackTrace();
		    connection.close();
		}
	    } else {
		connection.close();
	    }
	    connection = null;
	}
    }

    public String toString() {
	return getClass().getName() + "[" +
	    "result=" + result + "," +
	    "message=" + message + "]";
    }
}
