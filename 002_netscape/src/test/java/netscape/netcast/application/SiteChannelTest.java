/*
 * Adds web-site channels and checks what their crawls leave behind. Each test serves a TestSite
 * and adds its URL through Browser commands. It then reads prefs, the cached pages from
 * TestSite.cache, the link list file and the site's request log. add makes a new profile and
 * Browser each time, so profile and b always belong to the current test. update runs the menu's
 * update_start and waits until the item is idle.
 */
package netscape.netcast.application;

import static netscape.netcast.application.PageJobsTest.run;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import netscape.Browser;
import netscape.javascript.JSObject;

import org.junit.Test;

// Web-site channels through the browser stand-in, each test against its own small site on
// 127.0.0.1 (src/test/resources/site) and a new profile.
public class SiteChannelTest {
	/**
	 * Error texts are compared with this bundle's strings rather than with literals.
	 */
	static final ResourceBundle TEXT = ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");

	File profile;
	Browser b;
	TestSite site;

	// Adds the site as the page does and waits for the crawl the add schedules.
	SiteData add(String url) throws Exception {
		profile = Files.createTempDirectory("profile").toFile();
		b = TestSite.online(profile);
		// The encoded name is computed first to predict the reply and the prefs key of the add.
		String name = ((ConstPR4) b.applet).getEncodedName(url, "channel");
		assertEquals("added netcaster.channel." + name + "\n", run(b, "add " + url));
		SiteData s = (SiteData) ((ConstPR4) b.applet).findItemByName(name);
		// A nonzero last update shows that the crawl scheduled by the add has been recorded.
		TestSite.waitFor(() -> s.getLastUpdate() != 0 && TestSite.idle(s));
		return s;
	}

	// Runs an update from the item's menu and waits for its end.
	void update(SiteData s) throws Exception {
		run(b, "menu " + s.getPrefsName() + " update_start");
		TestSite.waitFor(() -> TestSite.idle(s));
	}

	Properties cache(SiteData s) throws Exception {
		return TestSite.cache(profile, s);
	}

	File links(SiteData s) {
		// The link list sits in the archive under the cache file name with ".db" replaced by
		// ".dat".
		return new File(profile, "archive/" + s.m_CacheFileName.replace(".db", ".dat"));
	}

	@Test
	public void addCrawlsToDepthInSiteAndByRobots() throws Exception {
		site = new TestSite();
		String u = site.url();
		SiteData s = add(u);
		Properties prefs = b.window.prefs;
		String key = s.getPrefsKey();
		// The added site is channel_2 because the first start seeds the default channel as
		// channel_1.
		assertEquals(s.getPrefsName(), prefs.getProperty("netcaster.channel.channel_2"));
		assertEquals(u, prefs.getProperty(key + ".url"));
		// These are the values an add writes when none are given.
		assertEquals("1", prefs.getProperty(key + ".depth"));
		assertEquals("5120000", prefs.getProperty(key + ".maxSize"));
		assertEquals("1440", prefs.getProperty(key + ".updateFrequency"));
		// Depth 1: the page and what it names; the pages it links are for depth 2.
		assertEquals(new TreeSet<>(Arrays.asList(u, u + "app.js", u + "style.css", u + "logo.gif", u + "layer.html")),
			new TreeSet<>(cache(s).stringPropertyNames()));
		assertEquals(1, s.getState());
		assertNull(s.getError());
		assertEquals(Boolean.FALSE, s.getItemView().state.get("busy"));

		// The properties: two levels, this site only.
		s.setDepth(2);
		s.setCrawlInSite(Boolean.TRUE);
		update(s);
		Properties c = cache(s);
		// Eight entries: the start page, the four files it names, and the three pages one link
		// further down.
		for (String f : new String[] { "", "app.js", "style.css", "logo.gif", "layer.html", "a.html", "frames.html", "left.html" })
			assertTrue(f, c.containsKey(u + f));
		// Not deep.html (depth 3), nor the link off the site.
		assertEquals(8, c.size());
		assertFalse(site.requests.contains("/deep.html"));
		// robots.txt disallows /private for every crawler.
		assertTrue(site.requests.contains("/robots.txt"));
		assertFalse(site.requests.contains("/private/p.html"));
		String list = new String(Files.readAllBytes(links(s).toPath()));
		// One line per entry, ending in "/" and the Last-Modified time. a.html is written with L>,
		// logo.gif with I> and style.css with R>.
		assertTrue(list, list.contains("L>" + u + "a.html/" + TestSite.OLD + "\n"));
		assertTrue(list, list.contains("I>" + u + "logo.gif/" + TestSite.OLD + "\n"));
		assertTrue(list, list.contains("R>" + u + "style.css/" + TestSite.OLD + "\n"));
		// Eight lines, one for each of the eight cached entries.
		assertEquals(8, list.split("\n").length);
		run(b, "close");
		site.stop();
	}

	@Test
	public void secondUpdateAfterTheSiteChanged() throws Exception {
		site = new TestSite();
		String u = site.url();
		SiteData s = add(u);
		s.setDepth(2);
		s.setCrawlInSite(Boolean.TRUE);
		update(s);
		assertTrue(cache(s).containsKey(u + "left.html"));

		site.change("index.html", "<html><body><a href=\"a.html\">A</a></body></html>");
		site.change("a.html", "<html><body>new</body></html>");
		// The state is reset so that the check for 1 below shows this update set it again.
		s.setState(0);
		update(s);
		assertEquals("<html><body>new</body></html>", TestSite.cached(profile, s, u + "a.html"));
		// Entries the new index no longer reaches, such as left.html, are gone from the cache
		// after this update.
		assertEquals(new TreeSet<>(Arrays.asList(u, u + "a.html")),
			new TreeSet<>(cache(s).stringPropertyNames()));
		assertEquals(1, s.getState());
		run(b, "close");
		site.stop();
	}

	@Test
	public void sizeBudget() throws Exception {
		site = new TestSite();
		String u = site.url();
		SiteData s = add(u);
		// A 2100-byte budget keeps the start page but stops before layer.html, which sets the size
		// error and state -1.
		s.setMaxSize(2100);
		update(s);
		assertEquals(TEXT.getString("Cache size error"), s.getError());
		assertEquals(-1, s.getState());
		assertTrue(cache(s).containsKey(u));
		assertFalse(cache(s).containsKey(u + "layer.html"));
		run(b, "close");
		site.stop();
	}

	@Test
	public void siteDownThenUp() throws Exception {
		site = new TestSite();
		// Stopped before the add, so the first crawl fails with the site-down error, yet the
		// channel is still listed.
		site.stop();
		SiteData s = add(site.url());
		assertEquals(TEXT.getString("site down error"), s.getError());
		assertTrue(run(b, "list channel").contains(s.getPrefsName() + "\t" + site.url() + "\t"));

		site.start();
		update(s);
		assertNull(s.getError());
		assertEquals(1, s.getState());
		assertTrue(cache(s).containsKey(site.url()));
		run(b, "close");
		site.stop();
	}

	@Test
	public void itemMenu() throws Exception {
		site = new TestSite();
		String u = site.url();
		SiteData s = add(u);
		String name = s.getPrefsName();
		JSObject layer = s.getItemView();

		run(b, "menu " + name + " props");
		assertTrue(b.window.calls.contains("handleProperties(DataItem: " + name + ")"));

		// Stopped while the start page is on its way, which then fails: the page shows no error.
		site.hold("/");
		site.changed.put("index.html", null);
		// The request count before the update lets the wait below pick out the new request for
		// "/".
		int asked = site.requests.size();
		run(b, "menu " + name + " update_start");
		TestSite.waitFor(() -> site.asked(asked, "/"));
		assertEquals(Boolean.TRUE, layer.state.get("busy"));
		assertEquals("update_stop", s.getMenuItems()[0][1]);
		run(b, "menu " + name + " update_stop");
		// Stopping clears busy at once, while the held request has not yet been answered.
		assertEquals(Boolean.FALSE, layer.state.get("busy"));
		site.release();
		TestSite.waitFor(() -> TestSite.idle(s));
		assertNull(s.getError());
		assertEquals(1, s.getState());

		// The item's stored pages live in a directory named after the cache file plus ".d".
		File store = new File(profile, "archive/" + s.m_CacheFileName + ".d");
		assertTrue(store.isDirectory());
		assertTrue(links(s).isFile());
		// Delete removes the list entry, marks the layer deleted, and clears the item's prefs,
		// page store and link list.
		run(b, "menu " + name + " delete");
		assertFalse(run(b, "list channel").contains(name));
		assertEquals(Boolean.TRUE, layer.state.get("deleted"));
		for (String k : b.window.prefs.stringPropertyNames())
			assertFalse(k, k.startsWith(s.getPrefsKey()));
		assertFalse(store.exists());
		assertFalse(links(s).exists());
		run(b, "close");
		site.stop();
	}
}
