/*
 * Turns castanettuner: URLs into connections to files held in Castanet channels, or into tuner
 * actions. openConnection splits the URL into a "host:port" transmitter, a channel (first path
 * segment), a file within it and an optional command after the last '?'. Commands build a
 * TunerCommand and end by throwing NSStatusException, whose message reports the action; plain
 * requests notify the channel, follow a "../" jump to a sibling channel if present, and return an
 * NSTunerURLConnection over the channel file with a MIME type taken from channel properties. All
 * lookups go through the workspace returned by NSCastanetWorkspace.
 */
package netscape.netcast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * Stream handler for the castanettuner protocol, which lets an applet
 * talk to the tuner.
 */


public class NSCastanetTunerURLStreamHandler extends URLStreamHandler
{
	/**
	 * Building the handler also creates and starts the shared workspace if that has not happened
	 * yet.
	 */
	public NSCastanetTunerURLStreamHandler()
	{
		NSCastanetWorkspace.getCastanetWorkspace();
	}

	/**
	 * Builds a tiny HTML page: the title is the channel's display name, or the raw channel string
	 * when transmitter or channel is unknown, and the heading is m; both pass through escapeHtml.
	 */
	NSTunerStringConnection status(URL url, String transmitter, 
				     String channel, String m)
	{
		CastanetWorkspace ws =
			NSCastanetWorkspace.getCastanetWorkspace();
		CastanetTransmitter ct =
			ws.getTransmitter(transmitter);
		String title = channel;
		if (ct != null) {			
			CastanetChannel cc = ct.getChannel(channel);
			if (cc != null) {
				title = cc.getName();
			}
		}
		String reply = "<title>" + escapeHtml(title) + "</title><h1>" +
			escapeHtml(m) + "</h1>";
		return (new NSTunerStringConnection(url, reply));
	}

	/**
	 * Null in gives null out; otherwise the five HTML-special characters become entities, e.g.
	 * "<a&b>" becomes "&lt;a&amp;b&gt;".
	 */
	static String escapeHtml(String s)
	{
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	// this is where URLConnection objects for all castanet urls are created
	protected URLConnection openConnection(URL url) throws IOException 
	{
		CastanetWorkspace ws =
			NSCastanetWorkspace.getCastanetWorkspace();
		// elevate our privileges
		PrivilegeManager privmgr =
			PrivilegeManager.getPrivilegeManager();
		if (privmgr != null) {
			Target t = Target.findTarget("MarimbaAppContextTarget");
			if (t != null) {
				privmgr.enablePrivilege(t);
			}
		}
		// The workspace path is handed to CastanetChannelInfo on every connection, not only the
		// first.
		CastanetChannelInfo.setWorkspacePath(ws.getDirectory().getAbsolutePath());
		int port = url.getPort();
		// Default port 80 so the key matches transmitters registered as "host:port".
		if (port < 0) {
			port = 80;
		}
		String host = url.getHost();
		String transmitter = host + ":" + port;
		String path = url.getFile();
		String command = null;
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// Only text after the final '?' is the command: "/chan/dir/?stop" gives command "stop" and
		// path "chan/dir/".
		int q = path.lastIndexOf('?');
		if (q >= 0) {
			command = path.substring(q+1);
			path = path.substring(0, q);
		}
		// The channel is the first segment and the file keeps its leading slash here: "chan" gives
		// file "", "chan/dir/" gives "/dir/".
		int i = path.indexOf('/');
		if (i < 0) {
			i = path.length();
		}
		String channel = path.substring(0, i);
		String file = path.substring(i);

		// Empty or directory paths get index.html, so "/dir/" becomes "/dir/index.html" and then
		// "dir/index.html" below.
		if (file.length() == 0) {
			file = "index.html";
		} else if (file.endsWith("/")) {
			file = file + "index.html";
		}
		if (file.startsWith("/")) {
			file = file.substring(1);
		}
		// subscribe and start run before the transmitter and channel lookups, so they work for a
		// channel the workspace does not know yet. Each builds a TunerCommand and then throws
		// NSStatusException with a localized message, so the caller never gets a connection.
		if (command != null) {
			if (command.equals("subscribe")) {
				new TunerCommand(
					TunerCommand.SUBSCRIBE,
					transmitter, channel);
				throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"Subscribing to Castanet Channel: ") + channel);
			} else if (command.equals("start")) {
				new TunerCommand(
					TunerCommand.START,
					transmitter, channel);
				throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"Starting Castanet channel: ") + channel);
			}
		}
		// Unknown transmitter or channel ends the request with FileNotFoundException, so every
		// command below needs an existing channel.
		CastanetTransmitter ct = ws.getTransmitter(transmitter);
		if (ct == null) {
			throw new FileNotFoundException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
				"Transmitter not found: '") + transmitter + "'");
		}
		CastanetChannel cc = ct.getChannel(channel);
		if (cc == null) {
			throw new FileNotFoundException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
				"Channel not found: '") + channel + "'");
		}
		// Removes any remaining leading slashes, e.g. from "chan//x" the file "//x" ends up as
		// "x".
		while (file.startsWith("/")) {
			file = file.substring(1);
		}
		if (command != null) {
			if (command.equals("stop")) {
				new TunerCommand(
					TunerCommand.STOP, 
					transmitter, channel);
				throw new NSStatusException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"Stopping Castanet channel: ") + channel);
			} else if (command.equals("update")) {
				new TunerCommand(
					TunerCommand.UPDATE, 
					transmitter, channel);
				throw new NSStatusException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"Updating Castanet channel: ") + channel);
			} else if (command.startsWith("log=")) {
				String suffix = command.substring(4);
				int n = suffix.indexOf(',');
				String comment;
				String linkurl;
				if (n < 0) {
					comment = suffix;
					linkurl = suffix;
				} else {
					comment = suffix.substring(0, n);
					linkurl = suffix.substring(n + 1);
				}
				URL link;
				try {
					// A "castanet:" link keeps its remainder but takes this URL's protocol; a link
					// with no ':' is relative to the current file's directory in the same channel,
					// with ":80" dropped from the host, e.g. file "a/b.html" and link "c.html"
					// give "<protocol>://host/chan/a/c.html"; anything else is used as an absolute
					// URL.
					if (linkurl.startsWith("castanet:")) {
						link = new URL(url.getProtocol() + ":" + linkurl.substring(9));
					} else if (linkurl.indexOf(':') < 0) {
						// relative URL
						String base = 
							(transmitter.endsWith(":80") ?
							 (host) : (transmitter));
						String dir = file;
						int slash = dir.lastIndexOf('/');
						if (slash >= 0) {
							dir = dir.substring(0, slash);
							linkurl = dir + "/" + linkurl;
						}
						link = new URL(url.getProtocol() + "://" +
								 base + "/" + 
								 channel + "/" +
								 linkurl);
					} else {
						link = new URL(linkurl);
					}
					// This getBytes form keeps only the low eight bits of each char before the
					// bytes are appended to the channel log.
					int len=comment.length();
					byte bytes[]=new byte[len];
					comment.getBytes(0, len, bytes, 0);
					cc.appendLog(bytes);
					return link.openConnection();
				} catch (MalformedURLException e) {
					throw new FileNotFoundException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
						"Malformed URL: ") + linkurl);
				}
			} else if (command.startsWith("start,")) {
				// "start,-x,y" passes arguments {"-x", "y"}; StringTokenizer drops empty fields,
				// so "start,,y" gives just {"y"}.
				String argsTmp = command.substring(6);
				Vector vargs = new Vector();
				StringTokenizer tokens = new StringTokenizer(argsTmp, ",");
				while (tokens.hasMoreTokens()) {
					vargs.addElement(tokens.nextToken());
				}
				String args[] = new String[vargs.size()];
				vargs.copyInto(args);
				new TunerCommand(
					TunerCommand.START,
					transmitter, channel, args);
					throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
						"Starting Castanet channel: ") + channel);
			} else {
				throw new FileNotFoundException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"No such command: '") + command + "'");
			}
		}
		// notify the channel of the requested file
		cc.notify(CastanetConstants.CASTANET_HTTP_GET,
			  file);

		// check for ../ to trigger a jump to another channel
		if (file.startsWith("../")) {
			String tmp = file.substring(3);
			int idx = tmp.indexOf('/');
			String cname;
			if (idx < 0) {
				cname = tmp;
			} else {
				cname = tmp.substring(0, idx);
			}
			file = (idx < 0) ? "index.html" : tmp.substring(idx + 1);
			cc = ct.getChannel(cname);
			if (cc == null) {
				throw new FileNotFoundException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"Channel not found: '") + cname + "'"); 
			}
		}
		CastanetFile cf = cc.getFile(file);
		if (cf == null) {
			// got windows style path, make it unix
			file = file.replace('\\', '/');
			cf = cc.getFile(file);
			if (cf == null) {
				throw new FileNotFoundException( ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString(
					"File not found: '") + file + "'");
			}
		}

		String mimeType = null;
		// An extension counts only when the last '.' follows the last '/': "dir/page.html" looks
		// up "mime.type.html", while "v1.0/readme" has none.
		int i1 = file.lastIndexOf('/');
		int i2 = file.lastIndexOf('.');
		if (i2 > i1) {
			String extension = file.substring(i2+1);
			mimeType = cc.getChannelProperty("mime.type." + 
				extension);
		}
		// mimeType stays null when there is no extension or the channel has no matching property.
		return 	new NSTunerURLConnection(url, cf, file, mimeType);
	}
}
