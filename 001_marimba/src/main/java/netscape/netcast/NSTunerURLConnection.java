/*
 * URLConnection that serves one file from a channel. connect opens the CastanetFile stream and
 * records its length, after which getHeaderField reports the content type and length.
 * getInputStream connects on its first call and returns the same stream after that.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import marimba.castanet.client.CastanetFile;
import marimba.io.FastInputStream;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSTunerURLConnection extends URLConnection {
    boolean connected;
    FastInputStream in;
    CastanetFile file;
    String path;
    long length;
    String mime;

    NSTunerURLConnection(URL url, CastanetFile file, String path, String mime){
        super(url);

	    this.file = file;
	    this.path = path;
      this.mime = mime;
    }

    public String getHeaderField(String key) {
        String retval = null;
        
        if (connected) {
            if ("content-type".equalsIgnoreCase(key)) {
                // An explicit mime takes priority; otherwise the type is guessed from the path's
                // extension, e.g. a.html gives text/html.
                if (mime != null) {
                    retval = mime;
                }
                else {
                    retval = URLConnection.guessContentTypeFromName(path);
                }
            }
            else if ("content-length".equalsIgnoreCase(key)) {
		            retval = String.valueOf(length);
	    	  }
	    }
        return retval;
    }

    public void connect() throws IOException {
        PrivilegeManager pmgr;
        Target target;

        pmgr = PrivilegeManager.getPrivilegeManager();
        if (pmgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                pmgr.enablePrivilege(target);
            }
        }

	    in = new FastInputStream(file.getInputStream());
	    // The length comes from available() on the newly opened stream, so content-length reports
	    // whatever that call returns.
	    length = in.available();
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
