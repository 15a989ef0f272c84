// Stand-in for the browser that hosted the applet: it loads the native side, installs the URL
// handlers, keeps the profile (prefs file, archive/ and workspace/ folders), runs the applet from
// the install folder as the page's applet tag did, and then does the page's calls, one command a
// line from standard input:
//   java <flags> -cp <classpath> netscape.Browser [profile-folder]
// Settings: netcaster.profile (profile folder, default "profile"), netcaster.install (install
// folder, default "002_netscape/target/install").
package netscape;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import netscape.javascript.JSObject;
import netscape.net.Cache;

public class Browser implements AppletStub, AppletContext {
	public final JSObject window;
	public final Applet applet;
	final URL codeBase;
	final Frame frame;

	public static void main(String[] args) throws Exception {
		Browser b = new Browser(new File(args.length > 0 ? args[0] : System.getProperty("netcaster.profile", "profile")),
			new File(System.getProperty("netcaster.install", "002_netscape/target/install")));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && b.command(line, System.out))
			;
		// Holding the window's lock, no prefs write of the applet's threads is cut short.
		synchronized (b.window) {
			System.exit(0);
		}
	}

	// Starts the applet over the profile folder, which is set up on first use.
	public Browser(File profile, File install) throws Exception {
		System.loadLibrary("nshost");
		Class.forName("netscape.net.URLStreamHandlerFactory");
		profile = profile.getAbsoluteFile();
		File archive = new File(profile, "archive");
		archive.mkdirs();
		Cache.setArchiveDir(archive);
		System.setProperty("netcaster.workspace", new File(profile, "workspace").getPath());
		window = new JSObject(new File(profile, "prefs.properties"));
		if (window.prefs.getProperty("profile.directory") == null)
			window.call("setNavigatorPrefStr", new Object[] { "profile.directory", profile.getPath() });

		codeBase = new URL("file:" + install.getAbsolutePath() + "/");
		applet = (Applet) Class.forName("netscape.netcast.application.ConstPR4").getDeclaredConstructor().newInstance();
		applet.setStub(this);
		JSObject.register(applet, window);
		frame = new Frame("Channels");
		frame.add(applet);
		frame.setSize(320, 240);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	// Does one command; false after close.
	public boolean command(String line, PrintStream out) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
			case "add":
				String container = w.length > 2 ? w[2] : "channel";
				Object item = call(applet, "newDataItem", w[1]);
				if (item == null) {
					out.println("not a URL: " + w[1]);
					break;
				}
				call(item, "setItemName", call(applet, "getEncodedName", w[1], container));
				// A web site gets what the page's add dialog set: crawl depth, size budget in bytes
				// and update frequency in minutes, as the default channel has them.
				if (item.getClass().getSimpleName().equals("SiteData")) {
					call(item, "setDepth", 1);
					call(item, "setMaxSize", 5120000);
					call(item, "setFrequency", 1440);
				}
				call(applet, "addItem", item, container);
				out.println("added " + call(item, "getPrefsKey"));
				break;
			case "list":
				list(w.length > 1 ? w[1] : "Top_Level", "", w.length == 1, out);
				break;
			case "menu":
				Object found = call(applet, "findItemByName", w[1]);
				if (found == null)
					out.println("no item " + w[1]);
				else
					call(found, "processMenuItem", w[2]);
				break;
			case "open":
				call(applet, "openCastanetURL", w[1]);
				break;
			case "load":
				Constructor k = Class.forName("netscape.netcast.NSTunerConnection").getDeclaredConstructor(int.class, String.class);
				k.setAccessible(true);
				((Thread) k.newInstance(1, w[1])).join();
				break;
			case "launch":
				// The native side handed a launch document (the tuner's type) to NSMimeConnection.
				Constructor mime = Class.forName("netscape.netcast.NSMimeConnection").getDeclaredConstructor(String.class);
				mime.setAccessible(true);
				mime.newInstance(new String(Files.readAllBytes(new File(w[1]).toPath()), "ISO-8859-1"));
				break;
			case "online":
				window.online = w[1].equals("on");
				System.setProperty("netcaster.online", String.valueOf(window.online));
				out.println("online " + call(applet, "isOnline"));
				break;
			case "close":
				out.println("close " + call(applet, "close"));
				frame.dispose();
				return false;
			default:
				out.println("commands: add <url> [container], list [container], menu <item> <command>, "
					+ "open <castanet-url>, load <castanet-url>, launch <file>, online on|off, close");
			}
		}
		catch (Exception e) {
			out.println("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
		}
		return true;
	}

	// One line per item: name, URL, status, last update, error; with deep set, each container's
	// items follow it, indented.
	void list(String container, String indent, boolean deep, PrintStream out) throws Exception {
		Object[] items = (Object[]) call(applet, "getData", container);
		for (int i = 0; items != null && i < items.length; i++) {
			out.println(indent + call(items[i], "getItemName") + "\t" + call(items[i], "getURL") + "\t"
				+ call(items[i], "getStatus") + "\t" + call(items[i], "getLastUpdate") + "\t" + call(items[i], "getError"));
			if (deep)
				list((String) call(items[i], "getItemName"), indent + "  ", false, out);
		}
	}

	// The page's script reached public methods of package-private classes too (a channel item's
	// processMenuItem), hence setAccessible.
	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new URL(codeBase, "ncstart/ncstart.htm");
		}
		catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return codeBase;
	}

	/**
	 * Every parameter gives null, as from an applet tag with no param elements.
	 */
	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext: documents and status are printed as the browser would show them.
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("browser: show " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("browser: status " + status);
	}

	/**
	 * The stream is dropped, so getStream gives null for every key.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
