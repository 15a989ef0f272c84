/*
 * Fetches a castanet URL on its own thread and passes the data to native code in chunks. The
 * constructor rewrites the URL, calls initConnection and starts the thread. run opens the
 * connection and reports redirects, headers, errors or status through native callbacks. It then
 * reads in a loop: after each chunk it sets len, calls processInput and waits under the lock until
 * the native side calls doneInput or cancelInput. close sets len to -1 and closes the stream, and
 * cancel also marks the connection as cancelled.
 */
package netscape.netcast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSTunerConnection extends Thread {
    // non-zero while the connection is active; set to 0 when it is cancelled
    int cancelState;

    /**
     * Address actually opened: the castanettuner: form of the input, or an http: URL for a listing
     * or for a path under channels.
     */
    String url;
    InputStream in;
    /**
     * Read buffer shared with the native side; len gives how many bytes of it hold the current
     * chunk.
     */
    byte buf[];
    /**
     * Bytes in buf still waiting for the native side: positive after a read, 0 once doneInput has
     * run, -1 after close.
     */
    int len;

    NSTunerConnection(int clientID, String url) {
        super();

        String rest = url.substring(9);

        this.url = "castanettuner:" + rest;
        this.cancelState = clientID;

        // if the URL starts with //, we have to assume
        // that it is an http:// URL.
        if (rest.startsWith("//")) {
            // host first holds the text after // and then, past the next slash, becomes the path;
            // e.g. //h:80/index.html yields index.html.
            String host = rest.substring(2);
            int index = host.indexOf('/');
            if (index >= 0) {
                host = host.substring(index + 1);
            }

            if ((host.length() == 0) ||
                host.equals("index.html") ||
                host.endsWith("?listing")) {
                this.url =
                    "http:" + rest.substring(0, index + 2) +
                    "/channels?listing";
            }
            else if (host.startsWith("channels/")) {
                this.url = "http:" + rest;
            }
        }

        // initConnection runs before start, so the native side is set up before run makes any
        // callback.
        initConnection();
        start();
    }

    public void run(){
        Target target;
        // Enables the MarimbaInternalTarget privilege when a privilege manager exists; without a
        // manager or target the thread goes on without it.
        PrivilegeManager mgr = PrivilegeManager.getPrivilegeManager();

        if(mgr != null){
            target=Target.findTarget("MarimbaInternalTarget");
            if (target != null) {
                mgr.enablePrivilege(target);
            }
        }

        // The returned workspace is not kept; only the call itself matters here.
        NSCastanetWorkspace.getCastanetWorkspace();

        try{
            URL urlObj = new URL(url);
            URLConnection urlConn;

            urlConn = urlObj.openConnection();
            if (urlConn == null) {
                processError(null);
                return;
            }

            // A final URL that differs from url is reported as a redirect, with a castanettuner:
            // prefix (14 characters) turned back into castanet:.
            String redirect = urlConn.getURL().toExternalForm();
            if (!redirect.equals(url)) {
                if (redirect.startsWith("castanettuner:")) {
                    redirect = "castanet:" + redirect.substring(14);
                }
                processRedirect(redirect);
            }

            in = urlConn.getInputStream();
            if (in == null) {
                processError(null);
                return;
            }

            // chew up the mime header
            processMimeHeader("content-type:",
                              urlConn.getHeaderField("content-type"));
            processMimeHeader("content-length:",
                              urlConn.getHeaderField("content-length"));

        } catch (NSStatusException e) {
            // NSStatusException carries a status message rather than an error, so it goes to
            // processStatus.
            processStatus(e.getMessage());
            return;
        } catch (MalformedURLException e) {
            // Each failure maps to a message from the resource bundle, is reported through
            // processError, and ends the thread before any read.
            ResourceBundle bundle =
                ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources");
            processError(bundle.getString("Invalid URL"));
            return;
        } catch (FileNotFoundException e) {
            ResourceBundle bundle =
                ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources");
            processError(bundle.getString("File not found"));
            return;
        } catch (IOException e) {
            ResourceBundle bundle =
                ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources");
            processError(bundle.getString("Could not connect to server"));
            return;
        } catch (Throwable t) {
            ResourceBundle bundle =
                ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources");
            processError(bundle.getString("Exception: ") + t);
	    return;
        }

        buf = new byte[1024];

        try {
            try {
                // cancelled is checked before and after the blocking read, so a cancel during the
                // read drops that chunk instead of passing it on.
                while (true) {
                    if (cancelled()) {
                        return;
                    }
                    int read = in.read(buf, 0, buf.length);
                    if (cancelled()) {
                        return;
                    }
                    if (read < 0) {
                        processEOF();
                        return;
                    }
                    if (read > 0) {
                        // Handshake with the native side: it gets the chunk, and this thread waits
                        // until len drops to 0 or below, or the connection is cancelled, before it
                        // reuses buf.
                        synchronized (this) {
                            len = read;
                            processInput();
                            while ((len > 0) && !cancelled()) {
                                wait();
                            }
                        }
                    }
                }
            } finally {
                // The stream is closed on every exit from the read loop, including EOF,
                // cancellation and errors.
                close();
            }
        } catch (InterruptedException e) {
            ResourceBundle bundle =
                ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources");
            processError(bundle.getString("Interrupted"));
        }
        catch (IOException e) {
            ResourceBundle bundle =
                ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources");
            processError(bundle.getString("I/O Error"));
        }
    }

    /**
     * True once cancelState has been set to 0.
     */
    boolean cancelled() {
	if (cancelState != 0) {
	    return false;
	}
	return true;
    }

    public void stopThread() {
        stop();
    }

    /**
     * Marks the connection cancelled and closes the stream; close sets len to -1, which ends the
     * wait in run once it is notified.
     */
    synchronized void cancel() {
	cancelState = 0;
	close();
    }

    synchronized void close() {
        InputStream inCopy = in;

        in = null;

        // signal that we are done
        len = -1;

        if (inCopy != null) {
            try {
                inCopy.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    synchronized native void initConnection();
    synchronized native void processMimeHeader(String key, String value);
    synchronized native void processInput();
    synchronized native void processRedirect(String url);
    synchronized native void processError(String error);
    synchronized native void processStatus(String status);
    synchronized native void processEOF();

    /**
     * Called when the native side has used up buf: len 0 and notify let run read the next chunk.
     * It does nothing after a cancel.
     */
    synchronized void doneInput() {
	if (!cancelled()) {
	    len = 0;
	    notify();
	}
    }

    /**
     * Cancels the connection and wakes run so it leaves its wait loop.
     */
    synchronized void cancelInput() {
	   if (!cancelled()) {
		    cancel();
		    notify();
	   }
	}
}
