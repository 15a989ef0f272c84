/*
 * Drives ConstPR4 through netscape.Browser, which runs the applet on a profile built from
 * target/install. Browser records each window call in window.calls and each pref in window.prefs.
 * The tests cover: first start against second start, a denied privilege, the applet's input
 * helpers, list queries and page calls, and a close that saves the list and detaches the
 * scheduler. Commands go through run, which joins any NCPrefsManager threads so that saves finish
 * before prefs are read.
 */
package netscape.netcast.application;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import netscape.Browser;
import netscape.javascript.JSObject;
import netscape.netcast.infostream.ISMgr;

import org.junit.BeforeClass;
import org.junit.Test;

// The page's jobs, through the browser stand-in started in this JVM on a new profile (offline, so
// the default channel and the admin item fetch nothing).
public class PageJobsTest {
	/**
	 * A relative path, so it is resolved from the JVM's working directory.
	 */
	static final File INSTALL = new File("target/install");

	@BeforeClass
	public static void offline() {
		// Never cleared, so every Browser built in this class starts offline.
		System.setProperty("netcaster.online", "false");
	}

	static File profile() throws Exception {
		return Files.createTempDirectory("profile").toFile();
	}

	static ConstPR4 applet(Browser b) {
		// Assumes the Browser's applet is a ConstPR4; anything else throws ClassCastException.
		return (ConstPR4) b.applet;
	}

	// Runs one command and returns what it printed; background list saves are waited for.
	static String run(Browser b, String command) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.command(command, new PrintStream(out, true));
		// getAllStackTraces lists only live threads, so each save still running is joined and one
		// already finished is skipped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NCPrefsManager)
				t.join();
		return out.toString();
	}

	// The list with names and URLs only (status and update times move with the scheduler).
	static String names(Browser b) throws Exception {
		// Multiline regex that keeps the first two tab-separated fields of each line. "  Netscape
		// Channel\turl\tstatus..." becomes "  Netscape Channel\turl", and "channel\t\t..." becomes
		// "channel\t".
		return run(b, "list").replaceAll("(?m)^([^\t]*\t[^\t]*)\t.*$", "$1");
	}

	@Test
	public void firstAndSecondStart() throws Exception {
		File p = profile();
		Browser b = new Browser(p, INSTALL);
		Properties prefs = b.window.prefs;
		// A first start on an empty profile writes these default prefs and the finder archive
		// page.
		assertEquals("1.0", prefs.getProperty("netcaster.version"));
		assertEquals("2", prefs.getProperty("netcaster.containers.count"));
		assertEquals("-3;finder;Channel Finder;'http://channels.example/finder/9708/container/index.html'",
			prefs.getProperty("netcaster.containers.container_1"));
		assertEquals("1;channel;My Channels;", prefs.getProperty("netcaster.containers.container_2"));
		assertEquals("Netscape_Channel", prefs.getProperty("netcaster.channel.channel_1"));
		assertEquals("http://channels.example/channel/index.html", prefs.getProperty("netcaster.channel.Netscape_Channel.url"));
		assertEquals("admin.db", prefs.getProperty("netcaster.NetcasterAdmin.cacheFilename"));
		assertTrue(new File(p, "archive/finder.htm").isFile());
		// The splash text with 4 appears on the first start only; the second start below checks
		// that it is absent.
		assertTrue(b.window.calls.contains("showSplashText(4)"));
		assertTrue(b.window.calls.contains("setAppletReady()"));
		String list = names(b);
		assertEquals("finder\thttp://channels.example/finder/9708/container/index.html\n"
			+ "  \thttp://channels.example/finder/9708/container/index.html\n"
			+ "channel\t\n"
			+ "  Netscape Channel\thttp://channels.example/channel/index.html\n", list);
		run(b, "close");

		// Same profile p, so this start reads the prefs the first Browser saved on close.
		b = new Browser(p, INSTALL);
		assertFalse(b.window.calls.contains("showSplashText(4)"));
		assertTrue(b.window.calls.contains("setAppletReady()"));
		assertEquals(list, names(b));
		// Only calls made after createSelectorView are counted, by slicing from the size taken
		// before it.
		int layers = b.window.calls.size();
		applet(b).createSelectorView();
		assertEquals(3, b.window.calls.subList(layers, b.window.calls.size()).stream()
			.filter(c -> c.startsWith("createItemLayer(")).count());
		assertTrue(applet(b).isSelectorReady());
		run(b, "close");
	}

	@Test
	public void deniedPrivilege() throws Exception {
		// The deny property is set only around the constructor, and finally clears it even if
		// construction throws, so later tests run with full privilege.
		System.setProperty("netscape.security.deny", "MarimbaInternalTarget");
		Browser b;
		try {
			b = new Browser(profile(), INSTALL);
		}
		finally {
			System.clearProperty("netscape.security.deny");
		}
		assertTrue(b.window.calls.contains("handleSecurityException()"));
		assertFalse(b.window.calls.contains("setAppletReady()"));
		// With the privilege denied the manager is never set, yet openAllCaches and close still
		// complete.
		assertNull(applet(b).constManager);
		applet(b).openAllCaches();
		assertEquals("close true\n", run(b, "close"));
	}

	@Test
	public void inputHelpers() throws Exception {
		Browser b = new Browser(profile(), INSTALL);
		ConstPR4 a = applet(b);
		assertEquals("http://localhost/page", a.getValidURL(" localhost/page "));
		assertEquals("castanet://127.0.0.1:9/chan", a.getValidURL("castanet://127.0.0.1:9/chan"));
		assertEquals("about:blank", a.getValidURL("about:blank"));
		assertEquals("castanet://127.0.0.1:9/chan?start", a.getValidURL("http://127.0.0.1:9/chan?start"));
		assertNull(a.getValidURL("  "));

		// Characters outside letters and digits become "_": "My Site!" gives "My_Site_".
		assertEquals("My_Site_", a.getEncodedName("My Site!"));
		assertEquals("added netcaster.channel.http___127_0_0_1_9_a_\n", run(b, "add http://127.0.0.1:9/a/"));
		// Adding the same URL again appends 1 to its encoded name. The two-argument form then
		// gives the next free suffix, 2, in that container.
		assertEquals("added netcaster.channel.http___127_0_0_1_9_a_1\n", run(b, "add http://127.0.0.1:9/a/"));
		assertEquals("http___127_0_0_1_9_a_2", a.getEncodedName("http://127.0.0.1:9/a/", "channel"));
		assertEquals("New_Site", a.getEncodedName("New Site", "channel"));
		// unEncodeName turns each "_" back into a space, so "My_Site_" ends with a space and the
		// "!" is not restored.
		assertEquals("My Site ", a.unEncodeName("My_Site_"));

		assertTrue(a.validateTimeString("9:30"));
		assertFalse(a.validateTimeString("9h30"));
		assertEquals("9", a.getHour("9:05"));
		// Minutes lose their leading zero ("05" gives "5"), and a time without a colon gives "0".
		assertEquals("5", a.getMinute("9:05"));
		assertEquals("0", a.getMinute("9"));
		assertEquals("Connection failed", a.getLocalString("Connection failed"));
		assertNull(a.getLocalString("no such text"));
		assertEquals("1.0", a.getNetcasterVersion());
		assertFalse(a.isInDebug());
		// Offline because of the class's netcaster.online setting; the online command then flips
		// it and echoes the new state.
		assertEquals(Boolean.FALSE, a.isOnline());
		assertEquals("online true\n", run(b, "online on"));
		assertEquals("online false\n", run(b, "online off"));
		run(b, "close");
	}

	@Test
	public void listQueries() throws Exception {
		Browser b = new Browser(profile(), INSTALL);
		ConstPR4 a = applet(b);
		DataItem[] items = a.getData("channel");
		assertEquals(1, items.length);
		assertEquals("Netscape Channel", items[0].getItemName());
		assertNull(a.getData("nowhere"));
		assertEquals("My Channels", a.findContainerByName("channel").getDescription());
		assertNull(a.findContainerByName("nowhere"));
		assertSame(items[0], a.FindItemByPrefKey("netcaster.channel.Netscape_Channel"));
		assertSame(items[0], a.findItemByName("Netscape Channel"));
		// Both the display name and the encoded prefs name find the same item.
		assertSame(items[0], a.findItemByName("Netscape_Channel"));

		a.openAllCaches();
		a.OpenWebtop("on");
		// Windows without a backing file; their toString is what the recorded calls contain.
		JSObject channel = new JSObject(null), block = new JSObject(null);
		a.AddChannel(channel);
		a.AddInfoblock(block);
		a.AddNewCastanetChannel("castanet://127.0.0.1:9/unknown?start", new String[0]);
		assertTrue(b.window.calls.contains("OpenWebtop(on)"));
		assertTrue(b.window.calls.contains("AddChannel(" + channel + ")"));
		assertTrue(b.window.calls.contains("AddInfoblock(" + block + ")"));
		assertTrue(b.window.calls.contains("AddNewCastanetChannel(castanet://127.0.0.1:9/unknown?start)"));

		// Menu commands take the form "menu <prefs name> <action>".
		run(b, "menu Netscape_Channel props");
		assertTrue(b.window.calls.contains("handleProperties(DataItem: Netscape Channel)"));
		run(b, "close");
	}

	@Test
	public void closeSavesAndStartsAgain() throws Exception {
		File p = profile();
		Browser b = new Browser(p, INSTALL);
		run(b, "add http://127.0.0.1:9/b/");
		DataItem site = applet(b).FindItemByPrefKey("netcaster.channel.http___127_0_0_1_9_b_");
		// Set before close so that the saved prefs carry the new frequency.
		site.setFrequency(60);
		String list = names(b);
		assertEquals("close true\n", run(b, "close"));

		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(p, "prefs.properties"))) {
			saved.load(in);
		}
		// The default container count of 2 is unchanged, and the channel count grows to 2 with the
		// added site as channel_2.
		assertEquals("2", saved.getProperty("netcaster.containers.count"));
		assertEquals("2", saved.getProperty("netcaster.channel.count"));
		assertEquals("http___127_0_0_1_9_b_", saved.getProperty("netcaster.channel.channel_2"));
		assertEquals("http://127.0.0.1:9/b/", saved.getProperty("netcaster.channel.http___127_0_0_1_9_b_.url"));
		assertEquals("60", saved.getProperty("netcaster.channel.http___127_0_0_1_9_b_.updateFrequency"));
		// Close drops the item's view, empties the scheduler, and leaves no timer entry whose
		// client is the scheduler.
		assertNull(site.getItemView());
		assertTrue(Const.scheduler.items.isEmpty());
		for (TimerEntry e = NSTimer.master.first; e != null; e = e.next)
			assertNotSame(Const.scheduler, e.client);

		b = new Browser(p, INSTALL);
		assertEquals(list, names(b));
		assertEquals(60, applet(b).FindItemByPrefKey("netcaster.channel.http___127_0_0_1_9_b_").getFrequency());

		JSObject stream = new JSObject(null);
		Const.setInfoStreamObject(stream);
		// The private static field is read through reflection to confirm that
		// Const.setInfoStreamObject hands the object to ISMgr.
		Field kept = ISMgr.class.getDeclaredField("infoStreamObject");
		kept.setAccessible(true);
		assertSame(stream, kept.get(null));
		run(b, "close");
	}
}
