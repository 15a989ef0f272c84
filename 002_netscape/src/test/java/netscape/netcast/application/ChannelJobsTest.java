/*
 * Drives the channel code end to end. One transmitter thread, started once for the class on a free
 * loopback port, serves the channels folder. Each test publishes renamed copies, starts a browser
 * on a fresh profile, sends it commands with run, and polls channel status values, the item view's
 * state and ChannelLog. Tests share folder and addr. ChannelLog is emptied before each test and
 * the browser is closed after it.
 */
package netscape.netcast.application;

import static netscape.netcast.application.PageJobsTest.profile;
import static netscape.netcast.application.PageJobsTest.run;
import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.client.Transmitter;
import marimba.channel.AppletViewer;

import netscape.Browser;
import netscape.applet.CastanetChannelInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

// Channel items and channel applications, through the browser stand-in and the transmitter
// replacement, both in this JVM. The transmitter serves a copy of target/channels (the test
// channels the build made); each test publishes copies of them under names of its own.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelJobsTest {
	/**
	 * Two minutes per test, well above the 30 seconds of a single await, so a test with several
	 * waits can still report which wait failed.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * The copy that the transmitter serves and that publish writes into.
	 */
	static File folder;
	static String addr;
	/**
	 * The current test's browser. close() shuts it only when it is non-null, so a test that closes
	 * it itself sets it to null.
	 */
	Browser b;

	@BeforeClass
	public static void transmitter() throws Exception {
		folder = Files.createTempDirectory("channels").toFile();
		copy(new File("target/channels"), folder);
		// Port 0 lets the system choose a free port. The socket is closed again so that
		// Transmitter.main can bind the same port number.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		addr = "127.0.0.1:" + port;
		Thread t = new Thread(() -> {
			try {
				Transmitter.main(new String[] { String.valueOf(port), folder.getPath() });
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}, "transmitter");
		// A daemon thread, so the transmitter loop does not keep the JVM alive after the tests
		// end.
		t.setDaemon(true);
		t.start();
		// The transmitter counts as ready once a connection to its port succeeds.
		await("transmitter", () -> {
			try (Socket c = new Socket("127.0.0.1", port)) {
				return true;
			}
			catch (IOException e) {
				return false;
			}
		});
	}

	@Before
	public void clear() {
		// ChannelLog is static and is written by the channel code loaded in this JVM, so stale
		// lines and things from an earlier test would break the comparisons.
		ChannelLog.lines.clear();
		ChannelLog.things.clear();
	}

	@After
	public void close() throws Exception {
		if (b != null)
			run(b, "close");
	}

	// The browser on a profile, started offline so that the default site items fetch nothing;
	// online once the scheduler has been through them (their next turn is a day later).
	static Browser start(File profile) throws Exception {
		// A new start of the applet in the browser loaded its classes afresh.
		ConstPR4.bClosing = false;
		return TestSite.online(profile);
	}

	static CastanetDataItem item(Browser b, String channel) {
		// Items are found by their preference key netcaster.channel.<name>. After a delete this
		// returns null, which menuAndSchedule checks.
		return (CastanetDataItem) ((ConstPR4) b.applet).FindItemByPrefKey("netcaster.channel." + channel);
	}

	static Map<String, Object> layer(DataItem item) {
		// The same map is read again and again by await, so changes to keys such as percent,
		// status, busy and deleted show up without fetching it again.
		return item.getItemView().state;
	}

	// A copy of a test channel named after its folder; each "key=value" replaces the property
	// (an empty value drops it).
	static void publish(String from, String to, String... props) throws IOException {
		File dir = new File(folder, to);
		copy(new File(folder, from), dir);
		File p = new File(dir, "properties.txt");
		String text = new String(Files.readAllBytes(p.toPath()), "ISO-8859-1");
		// name=<to> always comes first, so every copy is renamed. Properties are split on spaces,
		// so a value cannot contain one. publish("app", "nomain5", "main=") handles name=nomain5
		// and then main=.
		for (String prop : ("name=" + to + " " + String.join(" ", props)).trim().split(" ")) {
			// The key keeps its '=', so "main=" matches only lines that begin with exactly main=,
			// not a longer key that starts with main.
			String key = prop.substring(0, prop.indexOf('=') + 1);
			// Each matching line is removed along with its newline. The new line is then appended
			// unless the value is empty, so "main=demo.NoSuchApp" replaces main while "main=" only
			// removes it.
			text = text.replaceAll("(?m)^" + key + ".*\n", "") + (prop.equals(key) ? "" : prop + "\n");
		}
		Files.write(p.toPath(), text.getBytes("ISO-8859-1"));
	}

	static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			// Files.copy without options throws if the target already exists, so each publish has
			// to use a new name. That is why the tests number their channel names.
			for (String name : from.list())
				copy(new File(from, name), new File(to, name));
		}
		else
			Files.copy(from.toPath(), to.toPath());
	}

	interface Check {
		/**
		 * A thrown exception ends the wait and propagates it out of await.
		 */
		boolean ok() throws Exception;
	}

	// Waits up to 30 seconds for check.
	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The check runs before any sleep, so a condition that already holds returns at once. The
		// assertion fails only after a check that is still false past the deadline.
		while (!check.ok()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void addShowsAndKeeps() throws Exception {
		publish("app", "app1");
		File p = profile();
		b = start(p);
		String url = "castanet://" + addr + "/app1";
		assertEquals("added netcaster.channel.app1\n", run(b, "add " + url));
		CastanetDataItem item = item(b, "app1");
		CastanetChannel ch = item.channel;
		assertSame(ws(b).getTransmitter(addr).getChannel("app1"), ch);
		// Waits for the two status values that this test treats as a finished subscribe.
		await("subscribed", () -> ch.getChannelStatus() >= 403 && ch.getRequestStatus() == 507);
		assertTrue(new File(p, "workspace/" + addr.replace(':', '@') + "/app1/index.mrb").isFile());
		Map<String, Object> layer = layer(item);
		await("shown", () -> Integer.valueOf(100).equals(layer.get("percent")) && Integer.valueOf(1).equals(layer.get("status"))
			&& Boolean.FALSE.equals(layer.get("busy")));
		assertEquals("castanet___127_0_0_1_" + addr.substring(10) + "_app1", item.getItemName());
		run(b, "close");
		// Cleared so that the @After close does not close the already closed browser if the
		// restart below fails.
		b = null;

		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(p, "prefs.properties"))) {
			saved.load(in);
		}
		// The list entry is saved under a numbered key. The URL and type are saved under keys
		// named after the channel.
		assertEquals("app1", saved.getProperty("netcaster.channel.channel_2"));
		assertEquals(url, saved.getProperty("netcaster.channel.app1.url"));
		assertEquals("2", saved.getProperty("netcaster.channel.app1.type"));

		// A second start on the same profile has to rebuild the item from the saved preferences
		// and bind it to the channel object of the reloaded workspace.
		b = start(p);
		CastanetDataItem again = item(b, "app1");
		assertEquals(url, again.getURL());
		assertEquals(item.getItemName(), again.getItemName());
		assertSame(ws(b).getTransmitter(addr).getChannel("app1"), again.channel);
		assertEquals(403, again.channel.getChannelStatus());
		assertNotNull(again.getItemView());
	}

	@Test
	public void openRunsTheApplication() throws Exception {
		publish("app", "app2");
		File p = profile();
		b = start(p);
		String url = "castanet://" + addr + "/app2";
		run(b, "add " + url);
		CastanetChannel ch = item(b, "app2").channel;
		await("running", () -> ch.getChannelStatus() == 406);
		// Adding already started the application. It is stopped here so that the open below
		// performs a fresh start, and the log is cleared so that only that start's lines are
		// compared.
		ch.stop();
		await("stopped", () -> ch.getChannelStatus() == 403);
		ChannelLog.lines.clear();

		// After the '?' comes the command and then comma-separated arguments. The arguments arrive
		// in handleEvent and are logged as "a,b".
		run(b, "open " + url + "?start,a,b");
		await("started", () -> ChannelLog.lines.size() >= 6);
		assertEquals(Arrays.asList("context app2", "start", "doc a document of the channel",
			"greeting hello from the parameters", "data true", "event 32212c a,b"), ChannelLog.lines);
		assertEquals(406, ch.getChannelStatus());
		// The loader is the channel's own, and the class cannot be found from the test class path,
		// so the application code was loaded from the channel.
		assertTrue(ChannelLog.things.get("loader") instanceof CastanetChannelInfo);
		try {
			Class.forName("demo.ChannelApp");
			fail("the application's class is on the class path");
		}
		catch (ClassNotFoundException e) {
		}
		assertTrue(new File(p, "workspace/" + addr.replace(':', '@') + "/app2/data/seen.txt").isFile());
		// showDocument on the context shows up as a window open of the document with the target
		// channel.
		assertTrue(b.window.calls.contains("open(" + url + "/doc.txt,channel)"));

		// A transmitter that takes the connection and never answers: the first download lasts. The
		// page's add in its steps, as slow as the page was: the item joins the list once the new
		// channel's first events have gone by (402, which ends the first download for an item
		// already listed, and the 500 of the request after it).
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String later = "castanet://127.0.0.1:" + silent.getLocalPort() + "/later";
			List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
			// Registering on the channel before the item exists records every event number from
			// the first download.
			ws(b).getTransmitterCreate("127.0.0.1:" + silent.getLocalPort()).getChannelCreate("later")
				.addObserver((o, evt, arg) -> events.add(evt));
			ConstPR4 a = (ConstPR4) b.applet;
			DataItem item = a.newDataItem(later);
			// Waits for event 500 so that addItem happens at the same point in the sequence as the
			// page's add.
			await("first events", () -> events.contains(500));
			a.addItem(item, "channel");
			run(b, "open " + later + "?start");
			assertTrue(b.window.calls.contains("showError(This channel can not be opened during the initial update.)"));
		}
	}

	@Test
	public void stopAndDataEvents() throws Exception {
		publish("app", "app3");
		b = start(profile());
		run(b, "add castanet://" + addr + "/app3");
		CastanetChannel ch = item(b, "app3").channel;
		await("running", () -> ch.getChannelStatus() == 406 && ChannelLog.lines.contains("event 32212c "));
		// The application's thread group is captured while it runs. After the stop below, the test
		// expects it to be destroyed.
		ThreadGroup group = (ThreadGroup) ChannelLog.things.get("group");
		assertFalse(group.isDestroyed());

		// an update of the running channel, and a start with arguments, reach the application
		menu(b, "app3", "update_start");
		// An update of a running channel reaches handleEvent with a null argument.
		await("update event", () -> ChannelLog.lines.contains("event 322127 null"));
		ch.start(new String[] { "more" });
		await("arguments", () -> ChannelLog.lines.contains("event 32212c more"));

		read("tuner://" + addr + "/app3?stop");
		await("stopped", () -> ch.getChannelStatus() == 403 && ChannelLog.lines.contains("stop"));
		await("group torn down", () -> group.isDestroyed());
	}

	@Test
	public void appletAndPage() throws Exception {
		publish("applet", "applet4");
		publish("html", "html4");
		b = start(profile());
		run(b, "add castanet://" + addr + "/applet4");
		await("applet", () -> ChannelLog.lines.contains("applet start 200x100"));
		assertTrue(ChannelLog.lines.contains("applet init hello applet"));
		Applet applet = (Applet) ChannelLog.things.get("applet");
		assertTrue(applet.getClass().getClassLoader() instanceof CastanetChannelInfo);
		// The applet's parent is its AppletViewer, titled with the channel name. After a stop it
		// is no longer displayable.
		AppletViewer viewer = (AppletViewer) applet.getParent();
		assertTrue(viewer.isShowing());
		assertEquals("applet4", viewer.getTitle());
		CastanetChannel ch = item(b, "applet4").channel;
		await("running", () -> ch.getChannelStatus() == 406);
		ch.stop();
		await("stopped", () -> ch.getChannelStatus() == 403 && ChannelLog.lines.contains("applet stop"));
		assertFalse(viewer.isDisplayable());

		ChannelLog.lines.clear();
		// An HTML channel is opened as a site URL that points at its index.html.
		String page = "openSiteURL(false,castanet://" + addr + "/html4/index.html)";
		run(b, "add castanet://" + addr + "/html4");
		await("page", () -> b.window.calls.contains(page));
		CastanetChannel html = item(b, "html4").channel;
		await("shown", () -> html.getChannelStatus() == 403);
		assertTrue(b.window.calls.contains("AutoHide()"));
		assertEquals(text(new File(folder, "html4/index.html")), read("tuner://" + addr + "/html4/index.html"));
		// Neither the page channel nor the stopped applet channel logged anything.
		assertEquals(Collections.emptyList(), ChannelLog.lines);

		// the page put on the desktop (as the page's properties dialog does) and opened again
		item(b, "html4").setMode("webtop");
		run(b, "open castanet://" + addr + "/html4");
		await("webtop", () -> b.window.calls.contains("openWebtopURL(castanet://" + addr + "/html4/index.html," + item(b, "html4") + ")"));
	}

	@Test
	public void errors() throws Exception {
		// Each copy breaks the start differently: no main property, a missing class, a class that
		// is not an Application, and a class without a no-argument constructor.
		publish("app", "nomain5", "main=");
		publish("app", "noclass5", "main=demo.NoSuchApp");
		publish("applet", "notapp5", "main=demo.ChannelApplet");
		publish("app", "noctor5", "main=java.lang.Integer");
		b = start(profile());
		String[][] cases = {
			{ "nomain5", "No 'main' property defined in channel" },
			{ "noclass5", "Class not found: demo.NoSuchApp" },
			{ "notapp5", "Main class does not implement Application: demo.ChannelApplet" },
			{ "noctor5", "No default constructor in class: java.lang.Integer" },
		};
		for (String[] c : cases) {
			run(b, "add castanet://" + addr + "/" + c[0]);
			CastanetDataItem item = item(b, c[0]);
			// Waits until the item records the error and the channel reaches status 403.
			await(c[0], () -> item.getError() != null && item.channel.getChannelStatus() == 403);
			assertEquals(c[1], item.getError());
			assertEquals(Integer.valueOf(-2), layer(item).get("status"));
			// The failed item must not stay in the opening state, or later opens could be refused.
			assertFalse(item.opening());
			assertTrue(b.window.calls.contains("showError(" + c[1] + ")"));
		}
		// None of the broken channels ran any application code.
		assertEquals(Collections.emptyList(), ChannelLog.lines);
	}

	@Test
	public void menuAndSchedule() throws Exception {
		publish("app", "app6");
		b = start(profile());
		run(b, "add castanet://" + addr + "/app6");
		CastanetDataItem item = item(b, "app6");
		CastanetChannel ch = item.channel;
		await("running", () -> ch.getChannelStatus() == 406);
		ch.stop();
		await("stopped", () -> ch.getChannelStatus() == 403 && ch.getRequestStatus() == 507);
		// The first menu entry offers update_start while no download is running. It switches to
		// update_stop during one, as the later channel shows.
		assertEquals("update_start", item.getMenuItems()[0][1]);

		// A new file on the transmitter side. Its appearance in the channel proves that an update
		// took place.
		Files.write(new File(folder, "app6/news.txt").toPath(), "news\n".getBytes());
		menu(b, "app6", "update_start");
		await("updated", () -> ch.fileExists("news.txt"));

		// scheduled: every minute, so due now
		Files.write(new File(folder, "app6/more.txt").toPath(), "more\n".getBytes());
		// With a frequency of 1 minute and a last update at least a minute ago, the scheduler's
		// due time is not after now. For example, lastUpdate 0 gives due 60000, so it runs the
		// update if the time windows allow.
		item.setFrequency(1);
		// updateProps registers the item with the timer again, so the new frequency takes effect.
		item.updateProps();
		await("scheduled update", () -> ch.fileExists("more.txt"));
		assertTrue(item.getLastUpdate() > 0);

		// a download that does not end, stopped from the menu
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			run(b, "add castanet://127.0.0.1:" + silent.getLocalPort() + "/later");
			CastanetDataItem later = item(b, "later");
			menu(b, "later", "update_start");
			assertEquals("update_stop", later.getMenuItems()[0][1]);
			menu(b, "later", "update_stop");
			// Waits for the request status that this test treats as cancelled. The menu then
			// offers update_start again.
			await("cancelled", () -> later.channel.getRequestStatus() == 509);
			assertEquals("update_start", later.getMenuItems()[0][1]);
		}

		// A delete removes the item, the workspace channel and its preference, and marks the
		// view's state as deleted.
		menu(b, "app6", "delete");
		await("removed", () -> ch.getChannelStatus() == 409);
		assertNull(item(b, "app6"));
		CastanetTransmitter t = ws(b).getTransmitter(addr);
		assertTrue(t == null || t.getChannel("app6") == null);
		assertEquals(Boolean.TRUE, layer(item).get("deleted"));
		assertNull(b.window.prefs.getProperty("netcaster.channel.app6.url"));
	}

	@Test
	public void workspaceChannelsAndTunerStart() throws Exception {
		publish("app", "app7");
		File p = profile();
		b = start(p);
		// Subscribing through the tuner creates the channel in the workspace but no item.
		read("tuner://" + addr + "/app7?subscribe");
		await("subscribed", () -> ws(b).getTransmitter(addr) != null && ws(b).getTransmitter(addr).getChannel("app7") != null
			&& ws(b).getTransmitter(addr).getChannel("app7").getChannelStatus() == 403);
		assertNull(item(b, "app7"));
		run(b, "close");

		// On restart, a workspace channel without an item gets one, with a ?start URL and the
		// channel name as its item name.
		b = start(p);
		CastanetDataItem item = item(b, "app7");
		assertEquals("castanet://" + addr + "/app7?start", item.getURL());
		assertEquals("app7", item.getItemName());
		assertNotNull(item.getItemView());
		assertSame(ws(b).getTransmitter(addr).getChannel("app7"), item.channel);

		// A start for a channel the workspace does not have is passed to the page to add.
		read("tuner://" + addr + "/unknown7?start");
		await("to the page", () -> b.window.calls.contains("AddNewCastanetChannel(castanet://" + addr + "/unknown7?start)"));
		read("tuner://" + addr + "/app7?start");
		await("started", () -> item.channel.getChannelStatus() == 406 && ChannelLog.lines.contains("event 32212c "));
		assertEquals("context app7", ChannelLog.lines.get(0));
		// what a start command with arguments hands to the page's side (Channel.add)
		((ConstPR4) b.applet).constManager.add("castanet://" + addr + "/app7?start,x,y", new String[] { "x", "y" });
		await("arguments", () -> ChannelLog.lines.contains("event 32212c x,y"));
	}

	@Test
	public void launchDocument() throws Exception {
		publish("app", "app8");
		b = start(profile());
		File doc = File.createTempFile("launch", ".castanet");
		// Four CRLF-separated lines: the type, the command, the transmitter address and the
		// channel name.
		Files.write(doc.toPath(), ("application/x-castanet\r\nsubscribe\r\n" + addr + "\r\napp8\r\n").getBytes("ISO-8859-1"));
		// A launch that succeeds prints nothing.
		assertEquals("", run(b, "launch " + doc));
		await("subscribed", () -> ws(b).getTransmitter(addr) != null && ws(b).getTransmitter(addr).getChannel("app8") != null
			&& ws(b).getTransmitter(addr).getChannel("app8").getChannelStatus() == 403
			&& ws(b).getTransmitter(addr).getChannel("app8").getRequestStatus() == 507);
		assertEquals("a document of the channel\n", read("tuner://" + addr + "/app8/doc.txt"));
	}

	static CastanetWorkspace ws(Browser b) {
		return ((ConstPR4) b.applet).constManager.ws;
	}

	static void menu(Browser b, String item, String command) throws Exception {
		// A menu command that succeeds prints nothing, so any output fails the test.
		assertEquals("", run(b, "menu " + item + " " + command));
	}

	static String text(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	static String read(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}
}
