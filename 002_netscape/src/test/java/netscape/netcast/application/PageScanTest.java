/*
 * Tests PageScan.fetchInfo and RobotExclusion against a local HttpServer on a free port, with a
 * Cache in a new archive directory for each test. The handler routes by path: /old redirects to
 * /new/index.html, and .js paths get a script. /robots.txt gets the robots field, /frames paths
 * the frameset, and paths ending in refresh.html a meta refresh. Every other path gets PAGE, with
 * a 404 status for /missing paths. Each scan runs through an HTMLCrawler from crawler(), which the
 * tests read for validity, removal and total length.
 */
package netscape.netcast.application;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpServer;

import netscape.net.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PageScanTest {
	HttpServer server;
	String base;
	Cache cache;

	/**
	 * The expected results below show what is kept from this page. The link written by
	 * document.write is not among the links, and the far image on another host is not among the
	 * images. "&amp;" is decoded. The base tag placed after the first anchor changes only how
	 * after.html resolves.
	 */
	static final String PAGE = "<html><head><script src='lib.js'></script>"
		+ "<script>document.write('<a href=\"written.html\">x</a>');</script>"
		+ "<link rel=stylesheet type='text/css' href='style.css'></head>"
		+ "<body background=bg.gif><a HREF=\"a.html?x=1&amp;y=2\">a</a><img src=\"pic.gif\">"
		+ "<img src='http://elsewhere.example/far.gif'><layer src=\"layer.html\"></layer>"
		+ "<base href=\"http://127.0.0.1:1/other/\"><a href=\"after.html\">b</a></body></html>";

	static final String FRAMES = "<html><frameset cols='50%,*'><frame src=left.html><frame src='right.html'></frameset></html>";

	static final String REFRESH = "<html><head><meta http-equiv=refresh content='5; URL=next.html'></head></html>";

	// What /robots.txt holds.
	String robots = "";

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, which base then picks up.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/old")) {
				ex.getResponseHeaders().add("Location", "/new/index.html");
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			byte[] body = (path.endsWith(".js") ? "var x;" : path.equals("/robots.txt") ? robots : path.startsWith("/frames") ? FRAMES
				: path.endsWith("refresh.html") ? REFRESH : PAGE).getBytes();
			ex.getResponseHeaders().add("Content-Type", path.endsWith(".js") ? "application/x-javascript" : "text/html; charset=utf-8");
			ex.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 1998 10:00:00 GMT");
			// /missing responses still carry the PAGE body, only with status 404.
			int status = path.startsWith("/missing") ? 404 : 200;
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		File archive = Files.createTempDirectory("archive").toFile();
		Cache.setArchiveDir(archive);
		cache = new Cache("//", "test.db", "Test", 0);
	}

	@After
	public void stop() {
		// The cache is deleted before the server stops, so each test leaves no archive behind.
		cache.delete();
		server.stop(0);
	}

	HTMLCrawler crawler() {
		return new HTMLCrawler(base, cache, null, 2, "test.db", 1000000, true, true);
	}

	@Test
	public void pageLinksAreFoundAfterRedirect() throws Exception {
		HTMLCrawler crawler = crawler();
		// The scan starts at /old, so relative links resolve against the redirect target's
		// directory, /new/.
		PageScan scan = new PageScan(new URL(base), new URL(base + "old"), true);
		scan.fetchInfo(cache, new Hashtable(), 1000000, crawler);

		String dir = base + "new/";
		assertTrue(crawler.isSiteValid);
		assertEquals("[" + dir + "a.html?x=1&y=2, http://127.0.0.1:1/other/after.html]", scan.getLinks().toString());
		assertEquals("[" + dir + "bg.gif, " + dir + "pic.gif]", scan.getImages().toString());
		assertTrue(scan.getResources().toString(), scan.getResources().contains(dir + "style.css"));
		assertEquals("[" + dir + "layer.html]", scan.getLayers().toString());
		assertEquals("Tue, 01 Dec 1998 10:00:00 GMT", scan.getLastModified());
		assertTrue(crawler.getTotalContentLength() >= PAGE.length());
	}

	@Test
	public void frameSetPageGivesItsFrames() throws Exception {
		PageScan scan = new PageScan(new URL(base), new URL(base + "frames.html"), true);
		scan.fetchInfo(cache, new Hashtable(), 1000000, crawler());
		// The unquoted and the quoted frame src are both resolved against base.
		assertEquals("[" + base + "left.html, " + base + "right.html]", scan.getFrames().toString());
	}

	@Test
	public void refreshTargetIsResolved() throws Exception {
		PageScan scan = new PageScan(new URL(base), new URL(base + "sub/refresh.html"), true);
		scan.fetchInfo(cache, new Hashtable(), 1000000, crawler());
		// The refresh content "5; URL=next.html" resolves against /sub/, giving /sub/next.html.
		assertEquals("[" + base + "sub/next.html]", scan.getLinks().toString());
	}

	@Test
	public void missingStartPageMarksSiteInvalid() throws Exception {
		HTMLCrawler crawler = crawler();
		PageScan scan = new PageScan(new URL(base), new URL(base + "missing.html"), true);
		scan.fetchInfo(cache, new Hashtable(), 1000000, crawler);
		// A 404 on the start page marks the whole site invalid, and no links are taken from the
		// body.
		assertFalse(crawler.isSiteValid);
		assertTrue(scan.getLinks().isEmpty());
	}

	@Test
	public void pageOverTheBudgetIsNotParsed() throws Exception {
		HTMLCrawler crawler = crawler();
		PageScan scan = new PageScan(new URL(base), new URL(base + "index.html"), true);
		// A budget of 100 bytes is below PAGE's length, so the URL is marked removed, nothing is
		// counted and nothing is parsed.
		scan.fetchInfo(cache, new Hashtable(), 100, crawler);
		assertTrue(crawler.isURLRemoved);
		assertEquals(0, crawler.getTotalContentLength());
		assertTrue(scan.getLinks().isEmpty());
	}

	boolean robotAllowed(String path) throws Exception {
		return new RobotExclusion(base.substring(0, base.length() - 1)).isRobotAllowed(new URL(base + path), cache);
	}

	@Test
	public void robotsFieldNamesIgnoreCase() throws Exception {
		// The field name is written "User-Agent", unlike the "User-agent" spelling in the next
		// test.
		robots = "User-Agent: *\nDisallow: /private\n";
		assertFalse(robotAllowed("private/p.html"));
	}

	@Test
	public void robotsCommentLineDoesNotEndTheRecord() throws Exception {
		robots = "User-agent: *\n# not for robots\nDisallow: /private\n";
		assertFalse(robotAllowed("private/p.html"));
	}
}
