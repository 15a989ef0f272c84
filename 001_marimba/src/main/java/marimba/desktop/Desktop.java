/*
 * Holds the most recently built Desktop in a static field, so getDesktop returns null until one
 * exists. Each showURL overload passes a string URL, with a null name when none is given, to the
 * NSNetcast's showDocument.
 */
package marimba.desktop;

import java.net.URL;

import netscape.netcast.NSNetcast;

public class Desktop {
    static Desktop desktop;
    NSNetcast nc;
    Object clip;

    public Desktop(NSNetcast nc) {
	this.nc = nc;
	desktop = this;
    }

    public static Desktop getDesktop() {
	return desktop;
    }

    public boolean showURL(URL url) {
	return showURL(url.toExternalForm(), null);
    }

    public boolean showURL(URL url, String name) {
	return showURL(url.toExternalForm(), name);
    }

    public boolean showURL(String url) {
	return showURL(url, null);
    }

    public boolean showURL(String url, String name) {
	return nc.showDocument(url, name);
    }

    public void setClipboard(Object o) {
	clip = o;
    }

    public Object getClipboard() {
	return clip;
    }
}
