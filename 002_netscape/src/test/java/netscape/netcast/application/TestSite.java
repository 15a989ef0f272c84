package netscape.netcast.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import netscape.Browser;

// A small web site on 127.0.0.1 for the crawler: the files of src/test/resources/site, each with a
// Last-Modified date, "/" serving index.html. Tests may change a file, hold one request until
// released, stop the site and start it again on the same port.
class TestSite {
	/**
	 * Changed files report NEW, all others OLD, so a crawler that compares Last-Modified sees a
	 * change only where change() was called.
	 */
	static final String OLD = "Mon, 01 Dec 2025 10:00:00 GMT";
	static final String NEW = "Tue, 02 Dec 2025 10:00:00 GMT";

	final Map<String, byte[]> changed = Collections.synchronizedMap(new HashMap<>());
	final Map<String, String> dates = Collections.synchronizedMap(new HashMap<>());
	// Paths asked for, in order.
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	volatile String holdPath;
	volatile CountDownLatch hold = new CountDownLatch(0);
	/**
	 * 0 until the first start(), so the first bind takes any free port. Later starts reuse the
	 * saved port, so url() stays the same across stop() and start().
	 */
	int port;
	HttpServer server;

	TestSite() throws Exception {
		start();
	}

	String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Reads back the port actually bound, e.g. 0 becomes a free port chosen by the system.
		port = server.getAddress().getPort();
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Recorded before any hold, so asked() already sees a request that is still waiting.
			requests.add(path);
			try {
				// An interrupt ends the wait early and the file is served anyway.
				if (path.equals(holdPath))
					hold.await();
			}
			catch (InterruptedException e) {
			}
			// "/" maps to index.html and other paths lose the leading slash, e.g. "/img/a.gif"
			// becomes "img/a.gif".
			String name = path.equals("/") ? "index.html" : path.substring(1);
			byte[] body = body(name);
			if (body == null) {
				// -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			String type = name.endsWith(".html") ? "text/html" : name.endsWith(".gif") ? "image/gif"
				: name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "application/x-javascript" : "text/plain";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.getResponseHeaders().set("Last-Modified", dates.getOrDefault(name, OLD));
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	byte[] body(String name) throws java.io.IOException {
		// A changed body wins over the resource, even for a name that has no resource.
		if (changed.containsKey(name))
			return changed.get(name);
		try (InputStream in = TestSite.class.getResourceAsStream("/site/" + name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	// Whether the path was asked for after the first n requests.
	boolean asked(int n, String path) {
		// Taking a sublist of the synchronized list needs its lock held. An n past the current
		// size throws.
		synchronized (requests) {
			return requests.subList(n, requests.size()).contains(path);
		}
	}

	// Serves new text for a file, with a later date.
	void change(String name, String text) {
		// ISO-8859-1, the same charset cached() decodes with, so text compares equal.
		changed.put(name, text.getBytes(StandardCharsets.ISO_8859_1));
		dates.put(name, NEW);
	}

	// The next request for the path waits until release().
	void hold(String path) {
		// The latch is set before the path, so a request that sees the new path also sees the new
		// latch and never an already-open one.
		hold = new CountDownLatch(1);
		holdPath = path;
	}

	void release() {
		holdPath = null;
		hold.countDown();
	}

	// The channel's cache index (URL -> "<file> <size>") and one cached body.
	static Properties cache(File profile, SiteData s) throws Exception {
		Properties p = new Properties();
		File index = new File(profile, "archive/" + s.m_CacheFileName + ".d/index");
		if (index.exists()) {
			try (InputStream in = new FileInputStream(index)) {
				p.load(in);
			}
		}
		return p;
	}

	static String cached(File profile, SiteData s, String url) throws Exception {
		String v = cache(profile, s).getProperty(url);
		// The URL must be in the index, or v is null. A value like "3 1204" names the file "3".
		File f = new File(profile, "archive/" + s.m_CacheFileName + ".d/" + v.substring(0, v.indexOf(' ')));
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls every 20 ms and fails after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	// An update has ended once the item is not updating and its layer has stopped animating.
	static boolean idle(SiteData s) {
		return s.getMenuItems()[0][1].equals("update_start")
			&& (s.getItemView() == null || !Boolean.TRUE.equals(s.getItemView().state.get("busy")));
	}

	// Starts the browser offline on a new profile, lets the first alarms of the default channel and
	// the admin item pass (offline, so they fetch nothing), then goes online.
	static Browser online(File profile) throws Exception {
		// Set before the Browser is built, so the applet starts offline.
		System.setProperty("netcaster.online", "false");
		Browser b = new Browser(profile, PageJobsTest.INSTALL);
		ConstPR4 a = (ConstPR4) b.applet;
		DataItem channel = a.findItemByName("Netscape_Channel");
		waitFor(() -> channel.getLastUpdate() != 0 && a.constManager.adminCache.getLastUpdate() != 0);
		PageJobsTest.run(b, "online on");
		return b;
	}
}
