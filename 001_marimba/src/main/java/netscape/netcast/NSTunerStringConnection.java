/*
 * URLConnection whose body is a fixed string held in memory, reported as text/html with a length
 * equal to its byte count. Headers are returned only after connect, which getInputStream calls on
 * first use.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import marimba.io.FastInputStream;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSTunerStringConnection extends URLConnection {
    boolean connected;
    FastInputStream in;
    byte buf[];

    NSTunerStringConnection(URL url, String content) {
        super(url);
        // getBytes uses the platform default charset, so content-length counts bytes, not
        // characters.
        this.buf = content.getBytes();
    }

    /**
     * Any other key, or any key asked before connect, gives null.
     */
    public String getHeaderField(String key) {
        String retval = null;

        if (connected) {
            if ("content-type".equalsIgnoreCase(key)) {
                retval = "text/html";
            }
            else if ("content-length".equalsIgnoreCase(key)) {
                retval = String.valueOf(buf.length);
            }
	}
        return(retval);
    }

    public void connect() throws IOException {
        PrivilegeManager pmgr;
        Target target;

        // Enables the UniversalFileRead privilege when a privilege manager exists.
        pmgr = PrivilegeManager.getPrivilegeManager();
        if (pmgr != null) {
            target = Target.findTarget("UniversalFileRead");
            if (target != null) {
                pmgr.enablePrivilege(target);
            }
        }

    in = new FastInputStream(buf);
        connected = true;
    }

    synchronized public InputStream getInputStream()
      throws IOException {
        if (!connected) {
            connect();
        }
        return in;
    }
}
