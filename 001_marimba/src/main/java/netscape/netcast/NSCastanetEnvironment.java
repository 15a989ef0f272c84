/*
 * Supplies the Castanet workspace with its host settings and also serves as an applet context.
 * Network, proxy-trust, cookie, logging and profile switches come from native methods, while
 * update counts, user agent and password are fixed answers. Images and audio clips are cached per
 * URL in synchronized tables until flush drops the entries under a URL prefix, and named input
 * streams live in a separate table. Browser actions such as showDocument go through the NSNetcast
 * held by NSCastanetWorkspace, so they do nothing until init has registered one. The static
 * getApplicationContext maps an applet on a castanet: page to its channel's ApplicationContext.
 */
package netscape.netcast;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

import netscape.applet.AppletAudioClip;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

import sun.awt.image.URLImageSource;

public class NSCastanetEnvironment implements CastanetEnvironment,
		CastanetConstants, AppletContext
{
	/**
	 * One toolkit shared by all instances, used by getImage to build images from URL sources.
	 */
	static final Toolkit tk = Toolkit.getDefaultToolkit();
	/**
	 * Caches keyed by URL: one Image or AudioClip per URL, kept until flush removes it.
	 */
	Hashtable imgHash = new Hashtable();
	Hashtable audioHash = new Hashtable();
	/**
	 * Named streams keyed by string, filled and emptied only through setStream.
	 */
	Hashtable streamHash = new Hashtable();

	public boolean networkEnabled()
	{
		return _networkEnabled();
	}

	native private boolean _networkEnabled();

	public boolean enableNetwork()
	{
		return true;
	}

	public int getUpdateTimes()
	{
		return 5;
	}

	public int getUpdateFrequency()
	{
		return 1;
	}

	/**
	 * Answers only once init has stored a browser NSNetcast; the native host and port are joined
	 * as "host:port", and a null or empty host yields null.
	 */
	public String getHTTPProxy(String dstHost)
	{
		if (NSCastanetWorkspace.nc != null) {
			String host = getHTTPProxyHost();
			int port = getHTTPProxyPort();
			return ((host == null) || (host.length() == 0)) ?
			    null : host + ":" + port;
		} else {
			return null;
		}
	}

	native private String getHTTPProxyHost();
	native private int getHTTPProxyPort();

	// This determines whether an HTTP proxy connection is to be used for
	// a particular HTTP destination host.

	public boolean trustHTTPProxy(String dstHost) {
		System.out.println("trustHTTPProxy() called with:" + dstHost);
		return _trustHTTPProxy();
	}

	native private boolean _trustHTTPProxy();

	// This fetches the cookie for a particular URL.

	public String getHTTPCookie(String url, String thirdPartyFlag) {
		System.out.println("getHTTPCookie() called with:" + url + ", " +
				thirdPartyFlag);
		return null;
	}

	public boolean cookiesEnabled() {
		return _cookiesEnabled();
	}

	native private boolean _cookiesEnabled();

	public boolean loggingEnabled() {
		return _loggingEnabled();
	}

	native private boolean _loggingEnabled();

	public boolean profileEnabled()
	{
		return _profileEnabled();
	}

	native private boolean _profileEnabled();

	public String getHTTPPassword(boolean invalid)
	{
		return null;
	}

	native String getWorkspaceDir();

	public String getHTTPUserAgent()
	{
		return "Netcaster 1.0";
	}

	// Use the local vanilla environment to convert id to address.
	public String DNSLookup(String id)
	{
		try {
			InetAddress addr = InetAddress.getByName(id);
			return addr.getHostAddress();
		} catch (UnknownHostException e) {
		}
		return null;
	}

	/**
	 * Deletes the given directory.
	 */
	 public boolean rmdir(File dir)
	 {
		// File.delete removes a directory only when it is empty, so a directory with contents is
		// left in place and false is returned.
		return dir.delete();
	}

	/**
	 * Synchronized so two callers asking for the same URL get one shared clip; the clip stays
	 * cached until flush drops its URL.
	 */
	public synchronized AudioClip getAudioClip(URL url) {
		AudioClip clip = (AudioClip)audioHash.get(url);
		if (clip == null) {
			clip = new AppletAudioClip(url);
			audioHash.put(url, clip);
		}
		return clip;
	}

	/**
	 * Images are created lazily from a URL image source and reused for later requests for the same
	 * URL.
	 */
	public synchronized java.awt.Image getImage(URL url) {
		java.awt.Image im = (java.awt.Image)imgHash.get(url);
		if (im == null) {
			URLImageSource src = new URLImageSource(url);
			im = tk.createImage(src);
			imgHash.put(url, im);
		}
		return im;
	}

	/**
	 * False when no browser is registered yet or the browser declines the request.
	 */
	public boolean showDocument(String url, String target) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			if (nc.showDocument(url, target)) {
				return true;
			}
		}
		return false;
	}

	public void showStatus(String message) {
	}

	/**
	 * Drops every cached entry whose URL text starts with the given URL, e.g. flushing ".../chan/"
	 * also drops ".../chan/img/a.gif". Matches are collected first and removed in a second pass so
	 * neither table changes while its keys are enumerated; images are also flushed to release
	 * their data, audio clips are just forgotten.
	 */
	public synchronized void flush(URL url) {
		String surl = url.toExternalForm();
		Vector v = new Vector();
		for (Enumeration e = imgHash.keys(); e.hasMoreElements(); ) {
			URL cu = (URL)e.nextElement();
			if (cu.toExternalForm().startsWith(surl)) {
				v.addElement(cu);
			}
		}
		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			URL cu = (URL)e.nextElement();
			Image img = (Image)imgHash.remove(cu);
			img.flush();
		}
		v = new Vector();
		for (Enumeration e = audioHash.keys(); e.hasMoreElements(); ) {
			URL cu = (URL)e.nextElement();
			if (cu.toExternalForm().startsWith(surl)) {
				v.addElement(cu);
			}
		}
		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			URL cu = (URL)e.nextElement();
			audioHash.remove(cu);
		}
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		return null;
	}

	/**
	 * A null target is passed on to the browser as is.
	 */
	public void showDocument(URL url) {
		showDocument(url.toExternalForm(), null);
	}

	public void showDocument(URL url, String target) {
		showDocument(url.toExternalForm(), target);
	}

	// a null stream removes the key
	public void setStream(String key, InputStream stream) {
		if (stream == null)
			streamHash.remove(key);
		else
			streamHash.put(key, stream);
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	public InputStream getStream(String key) {
		return (InputStream)streamHash.get(key);
	}

	/**
	 * The key set is a live view, so calling setStream while iterating makes the iterator throw
	 * ConcurrentModificationException.
	 */
	public Iterator getStreamKeys() {
		return streamHash.keySet().iterator();
	}

	public static marimba.channel.ApplicationContext getApplicationContext(Applet app) {
		System.out.println("getApplicationContext: " + app);
		if (NSCastanetWorkspace.ws != null) {
			PrivilegeManager privmgr = 
				PrivilegeManager.getPrivilegeManager();
			if (privmgr != null) {
				Target t = Target.findTarget(
					"MarimbaInternalTarget");
				if (t != null) {
					privmgr.enablePrivilege(t);
				}
			}
			CastanetWorkspace ws =
				NSCastanetWorkspace.getCastanetWorkspace();
			URL url = app.getDocumentBase();
			if ("castanet".equals(url.getProtocol())) {
				String host = url.getHost();
				int port = url.getPort();
				// Without an explicit port the key defaults to 80, matching the "host:port" form
				// used for transmitter lookups.
				if (port < 0) {
					port = 80;
				}
				String transmitter = host + ":" + port;
				String path = url.getFile();
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				// Keep only the channel name before any further "/"
				int k = path.indexOf('/');
				if (k >= 0) {
					path = path.substring(0, k);
				}
				CastanetTransmitter tx = 
					ws.getTransmitter(transmitter);
				if (tx != null) {
					CastanetChannel ch = tx.getChannel(path);			
					if (ch != null) {
						return (new ApplicationContext(ch));
					}
				}
			}
		}
		return null;
	}
}
