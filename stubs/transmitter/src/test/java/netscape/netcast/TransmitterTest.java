package netscape.netcast;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import marimba.castanet.client.CastanetCache;
import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The tuner's channel jobs against the transmitter stand-in, run as a separate process on a
 * channel folder made here. The workspace is one per JVM, so every job uses channels of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransmitterTest {
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	static File root;
	static File folder;
	static File wsDir;
	static File serverLog;
	static Process server;
	static int port;
	static String addr;

	@BeforeClass
	public static void setUp() throws Exception {
		System.loadLibrary("nshost");
		root = Files.createTempDirectory("transmitter").toFile();
		folder = new File(root, "channels");
		folder.mkdirs();
		wsDir = new File(root, "workspace");
		serverLog = new File(root, "transmitter.log");
		System.setProperty("netcaster.workspace", wsDir.getPath());
		assertNotNull(ws());
		startServer(0);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor(20, TimeUnit.SECONDS);
		}
		delete(root);
	}

	@Test
	public void job1Listing() throws Exception {
		publish("news", "properties.txt", "name=Daily News\ndescription=What happened\n",
			"today.txt", "Nothing much happened today.\n");
		publish("sports", "scores.txt", "3:1\n");
		int size = size("news");

		// the browser loads castanet://host:port/, the native sink prints what arrives
		String shown = browse("castanet://" + addr + "/");
		assertTrue(shown, shown.contains("[open] http://" + addr + "/channels?listing"));
		assertTrue(shown, shown.contains("[header] content-type: text/html"));
		assertTrue(shown, shown.contains("<!--info\nnews\nDaily News\n" + size + "\nWhat happened\n-->"));
		assertTrue(shown, shown.contains("<!--info\nsports\nsports\n4\n"));
		assertTrue(shown, shown.contains("[eof]"));

		CastanetTransmitter t = ws().getTransmitterCreate(addr);
		t.listing();
		await("listing", null, () -> t.getChannel("sports") != null && t.getChannel("news") != null &&
		      "Daily News".equals(t.getChannel("news").getName()));
		CastanetChannel news = t.getChannel("news");
		assertEquals(401, news.getChannelStatus());
		assertEquals(size, news.getListSize());
		assertEquals("What happened", news.getDescription());
		assertEquals(4, t.getChannel("sports").getListSize());
	}

	@Test
	public void job2Subscribe() throws Exception {
		String[] files = {
			"properties.txt", "name=Weather\n",
			"forecast.txt", "Sunny, later rain. " + text(3000, 1),
			"maps/north.dat", text(5000, 2),
			"maps/tail55.txt", text(55, 3),
			"tail119.txt", text(119, 4),
			"empty.txt", "",
		};
		publish("weather", files);
		Errors errors = new Errors();
		CastanetChannel ch = watch("weather", errors);
		String status = command("tuner://" + addr + "/weather?subscribe");
		assertTrue(status, status.contains("subscribing: weather"));
		// the browser loading the castanet: form shows the page a status line
		String shown = browse("castanet://" + addr + "/weather?subscribe");
		assertTrue(shown, shown.contains("[status] Subscribing to Castanet Channel: weather"));
		await("subscribe", errors, () -> installed(ch));
		assertEquals("Weather", ch.getName());

		for (int i = 0; i < files.length; i += 2) {
			byte[] data = bytes(files[i + 1]);
			// in the cache under its MD5, as the client checked it
			assertNotNull(files[i], cache().get(md5(data)));
			assertArrayEquals(files[i], data, read("castanettuner://" + addr + "/weather/" + files[i]));
			assertArrayEquals(files[i], data, read("tuner://" + addr + "/weather/" + files[i]));
		}
	}

	@Test
	public void job3Update() throws Exception {
		String quotes = text(4000, 5);
		String history = "history of the stocks " + text(700, 6);
		publish("stocks", "properties.txt", "name=Stocks\n", "quotes.txt", quotes,
			"old/history.txt", history, "same.txt", "stays the same in stocks\n");
		Errors errors = new Errors();
		CastanetChannel ch = subscribe("stocks", errors);

		// the cached files are old enough for the file collector
		for (String s : new String[] { quotes, history, "stays the same in stocks\n" }) {
			((File) cache().get(md5(bytes(s)))).setLastModified(System.currentTimeMillis() - 3600000L);
		}
		String changed = quotes.substring(0, 1000) + "a new line in the middle\n" + quotes.substring(1500);
		publish("stocks", "quotes.txt", changed, "new/today.txt", "today's quotes\n");
		delete(new File(folder, "stocks/old"));

		String status = command("tuner://" + addr + "/stocks?update");
		assertTrue(status, status.contains("updating channel: stocks"));
		await("update", errors, () -> installed(ch) &&
		      new String(read("tuner://" + addr + "/stocks/quotes.txt"), "ISO-8859-1").equals(changed));
		assertArrayEquals(bytes("today's quotes\n"), read("tuner://" + addr + "/stocks/new/today.txt"));
		try {
			read("tuner://" + addr + "/stocks/old/history.txt");
			fail("deleted file still there");
		} catch (FileNotFoundException e) {
		}
		assertTrue(serverLog(), serverLog().contains("check stocks: index required"));
		assertTrue(serverLog(), serverLog().contains("getfiles stocks: 1 whole, 1 diffs"));

		// the versions no longer used leave the cache
		await("file collector", errors, () -> cache().get(md5(bytes(quotes))) == null &&
		      cache().get(md5(bytes(history))) == null);
		assertNotNull(cache().get(md5(bytes(changed))));
		assertNotNull(cache().get(md5(bytes("stays the same in stocks\n"))));
	}

	@Test
	public void job3UpdateIndexNotInstalled() throws Exception {
		publish("garden", "properties.txt", "name=Garden\n", "plants.txt", "roses\n");
		Errors errors = new Errors();
		CastanetChannel ch = subscribe("garden", errors);
		// the old index cannot be moved aside: a folder holds its place
		File old = new File(wsDir, "127.0.0.1@" + port + "/garden/index.old");
		new File(old, "x").mkdirs();
		publish("garden", "plants.txt", "tulips\n");
		command("tuner://" + addr + "/garden?update");
		await("install error", null, () -> errors.list.size() > 0);
		assertEquals(604, errors.list.get(0).getErrorCode());
		Thread.sleep(1000);
		// the failed install is not reported done
		assertEquals(508, ch.getRequestStatus());
		assertArrayEquals(bytes("roses\n"), read("tuner://" + addr + "/garden/plants.txt"));

		// once the folder is gone, the next update installs
		delete(old);
		errors.list.clear();
		command("tuner://" + addr + "/garden?update");
		await("update", errors, () -> installed(ch) &&
		      new String(read("tuner://" + addr + "/garden/plants.txt"), "ISO-8859-1").equals("tulips\n"));
	}

	@Test
	public void job4StopUnsubscribeRemove() throws Exception {
		String[] files = { "properties.txt", "name=Radio\n", "program.txt", "radio program " + text(900, 7) };
		publish("radio", files);
		Errors errors = new Errors();
		CastanetChannel ch = subscribe("radio", errors);

		// the launcher's part: the channel runs
		ch.start();
		assertEquals(405, ch.getChannelStatus());
		ch.started();
		assertEquals(406, ch.getChannelStatus());
		command("tuner://" + addr + "/radio?stop");
		await("stop", errors, () -> ch.getChannelStatus() == 407);
		ch.stopped();
		assertEquals(403, ch.getChannelStatus());

		File dir = new File(wsDir, "127.0.0.1@" + port + "/radio");
		assertTrue(new File(dir, "index.mrb").exists());
		new TunerCommand(TunerCommand.UNSUBSCRIBE, addr, "radio");
		NSCastanetWorkspace.executeScheduledEvents();
		await("unsubscribe", errors, () -> ch.getChannelStatus() == 402);
		assertFalse(new File(dir, "index.mrb").exists());
		await("file collector", errors, () -> cache().get(md5(bytes(files[1]))) == null &&
		      cache().get(md5(bytes(files[3]))) == null);

		new TunerCommand(TunerCommand.REMOVE, addr, "radio");
		NSCastanetWorkspace.executeScheduledEvents();
		// the state turns 409 just before the channel leaves the transmitter's table
		await("remove", errors, () -> ch.getChannelStatus() == 409 &&
		      ws().getTransmitter(addr).getChannel("radio") == null);
		assertFalse(dir.exists());
		File junk = new File(wsDir, "junk");
		await("junk collector", errors, () -> !junk.exists() || junk.list().length == 0);
	}

	@Test
	public void job4UpdateStartKeepsArguments() throws Exception {
		publish("music", "properties.txt", "name=Music\n", "song.txt", "la la la\n");
		Errors errors = new Errors();
		CastanetChannel ch = subscribe("music", errors);
		List<Object> args = Collections.synchronizedList(new ArrayList<Object>());
		ch.addObserver((obj, evt, arg) -> {
			if (evt == 3285292) {
				args.add(arg);
			}
		});
		ch.start();
		ch.started();
		// a running channel is stopped, updated and started again with the arguments
		ch.updateStart(new String[] { "--loud" });
		assertEquals(407, ch.getChannelStatus());
		ch.stopped();
		await("update and start", errors, () -> ch.getChannelStatus() == 405);
		ch.started();
		await("arguments", errors, () -> args.size() == 2);
		assertArrayEquals(new String[] { "--loud" }, (String[]) args.get(1));
		ch.stop();
		ch.stopped();
	}

	@Test
	public void job4UnsubscribeSendsLog() throws Exception {
		publish("diary", "page.txt", "dear diary " + text(300, 8));
		// a workspace of its own whose environment keeps logs (the host stand-in keeps none)
		File dir = new File(root, "logging");
		CastanetWorkspace lws = new CastanetWorkspace(new NSCastanetEnvironment() {
			public boolean loggingEnabled() {
				return true;
			}
		}, new MappedFileCache(new File(dir, "files")), dir);
		lws.start();
		try {
			Errors errors = new Errors();
			CastanetChannel ch = lws.getTransmitterCreate(addr).getChannelCreate("diary");
			ch.addObserver(errors);
			ch.subscribe();
			await("subscribe", errors, () -> installed(ch));
			assertTrue(ch.appendLog(bytes("page read")));
			ch.unsubscribe();
			assertEquals(402, ch.getChannelStatus());
			// a record is the time, the length and the data: 8 + 2 + 9 bytes
			await("unsubscribe request", errors, () -> serverLog().contains("unsubscribe diary: log of 19 bytes"));
			File pending = new File(dir, "unsubscribe");
			await("unsubscribe done", errors, () -> pending.list().length == 0);
		} finally {
			lws.close();
		}
	}

	@Test
	public void job5Restart() throws Exception {
		publish("library", "properties.txt", "name=Library\n", "book.txt", "Once upon a time " + text(2000, 9));
		Errors errors = new Errors();
		subscribe("library", errors);
		CastanetWorkspace old = ws();
		List<String> subscribed = new ArrayList<String>();
		for (CastanetChannel c : old.getTransmitter(addr).getChannels(403)) {
			subscribed.add(c.getEncodedName());
		}
		assertTrue(subscribed.contains("library"));
		// wait for the saves that run in the background, then shut the workspace down
		File props = new File(wsDir, "127.0.0.1@" + port + "/properties.txt");
		await("saved channel list", errors, () -> text(props).matches("(?s)(.*\n)?channels=[^\n]*library.*"));
		cache().sync();
		old.close();
		NSCastanetWorkspace.doShutdownCleanup();
		server.destroy();
		server.waitFor(20, TimeUnit.SECONDS);
		System.setProperty("netcaster.online", "false");
		try {
			CastanetWorkspace ws = ws();
			assertNotSame(old, ws);
			CastanetTransmitter t = ws.getTransmitter(addr);
			assertNotNull(t);
			for (String name : subscribed) {
				assertEquals(name, 403, t.getChannel(name).getChannelStatus());
			}
			assertEquals("Library", t.getChannel("library").getName());
			byte[] book = bytes("Once upon a time " + text(2000, 9));
			assertArrayEquals(book, read("tuner://" + addr + "/library/book.txt"));
			assertArrayEquals(book, read("castanettuner://" + addr + "/library/book.txt"));
			assertNull(ws.getTransmitterCreate("127.0.0.1:1"));
		} finally {
			System.clearProperty("netcaster.online");
			startServer(port);
		}
	}

	@Test
	public void job7Errors() throws Exception {
		// a channel the transmitter does not have
		Errors errors = new Errors();
		watch("nosuch", errors);
		command("tuner://" + addr + "/nosuch?subscribe");
		await("no such channel", null, () -> errors.list.size() > 0);
		assertEquals(611, errors.list.get(0).getErrorCode());
		assertTrue(serverLog().contains("no such channel nosuch"));

		// a transmitter that does not answer: nothing listens on its port
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String dead = "127.0.0.1:" + s.getLocalPort();
		s.close();
		Errors refused = new Errors();
		ws().getTransmitterCreate(dead).getChannelCreate("gone").addObserver(refused);
		command("tuner://" + dead + "/gone?subscribe");
		await("no answer", null, () -> refused.list.size() > 0);
		assertEquals(603, refused.list.get(0).getErrorCode());
	}

	@Test
	public void md5MatchesTheJdk() throws Exception {
		MD5 md5 = new MD5();
		for (int n : new int[] { 0, 1, 55, 56, 63, 64, 119, 120, 1000 }) {
			byte[] data = bytes(text(n, n));
			assertEquals("length " + n, md5(data), md5.MD5(data, 0, n));
			assertEquals("stream of " + n, md5(data), md5.MD5(new ByteArrayInputStream(data)));
		}
	}

	// The browser: loads a castanet: URL through NSTunerConnection, whose native sink prints it.
	public static void main(String[] args) throws Exception {
		System.loadLibrary("nshost");
		NSTunerConnection c = new NSTunerConnection(1, args[0]);
		c.join(30000);
		System.exit(0);
	}

	static String browse(String url) throws Exception {
		File out = new File(root, "browser.out");
		Process p = new ProcessBuilder(java(), "--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED",
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			"-Dnetcaster.workspace=" + new File(root, "browser"),
			"-cp", classpath(), TransmitterTest.class.getName(), url)
			.redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("the browser did not finish");
		}
		return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
	}

	static void startServer(int p) throws Exception {
		int lines = serverLog().split("\n", -1).length - 1;
		server = new ProcessBuilder(java(), "-cp", classpath(), "marimba.castanet.client.Transmitter",
			String.valueOf(p), folder.getPath())
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(serverLog)).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			String[] log = serverLog().split("\n");
			if (log.length > lines && log[lines].startsWith("transmitter on 127.0.0.1:")) {
				port = Integer.parseInt(log[lines].replaceAll("transmitter on 127.0.0.1:(\\d+) .*", "$1"));
				addr = "127.0.0.1:" + port;
				return;
			}
			assertTrue("the transmitter did not start: " + serverLog(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static String serverLog() {
		return text(serverLog);
	}

	// The contents of a file, or "" while it is missing.
	static String text(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		} catch (IOException e) {
			return "";
		}
	}

	static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	static String classpath() {
		return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
	}

	static CastanetWorkspace ws() {
		return NSCastanetWorkspace.getCastanetWorkspace();
	}

	static CastanetCache cache() throws Exception {
		Field f = CastanetWorkspace.class.getDeclaredField("cache");
		f.setAccessible(true);
		return (CastanetCache) f.get(ws());
	}

	// Writes files (path, contents, ...) into the channel's folder on the server.
	static void publish(String channel, String... files) throws IOException {
		for (int i = 0; i < files.length; i += 2) {
			File f = new File(new File(folder, channel), files[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes(files[i + 1]));
		}
	}

	static int size(String channel) throws IOException {
		return (int) Files.walk(new File(folder, channel).toPath()).filter(Files::isRegularFile)
			.mapToLong(p -> p.toFile().length()).sum();
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			delete(list[i]);
		}
		f.delete();
	}

	// n characters 0..255 that depend on seed, as a string of bytes.
	static String text(int n, int seed) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append((char) ((i * 31 + seed * 7 + (i >> 4) * seed) & 0xff));
		}
		return sb.toString();
	}

	static byte[] bytes(String s) throws IOException {
		return s.getBytes("ISO-8859-1");
	}

	// The checksum of data: the JDK's MD5 digest read as two little-endian longs.
	static Checksum md5(byte[] data) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(data)).order(ByteOrder.LITTLE_ENDIAN);
		long c1 = b.getLong();
		return new Checksum(c1, b.getLong());
	}

	static byte[] read(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	// Opens a tuner: command URL, then runs the commands it queued.
	static String command(String url) throws IOException {
		String status = new String(read(url), "ISO-8859-1");
		NSCastanetWorkspace.executeScheduledEvents();
		return status;
	}

	static CastanetChannel watch(String name, Errors errors) {
		CastanetChannel ch = ws().getTransmitterCreate(addr).getChannelCreate(name);
		ch.addObserver(errors);
		return ch;
	}

	static CastanetChannel subscribe(String name, Errors errors) throws Exception {
		CastanetChannel ch = watch(name, errors);
		command("tuner://" + addr + "/" + name + "?subscribe");
		await("subscribe " + name, errors, () -> installed(ch));
		return ch;
	}

	static boolean installed(CastanetChannel ch) {
		return ch.getChannelStatus() == 403 && ch.getRequestStatus() == 507;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	// Waits up to 30 seconds for check, failing at once on an exception the channel reports.
	static void await(String what, Errors errors, Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!check.ok()) {
			if (errors != null && errors.list.size() > 0) {
				fail(what + ": " + errors.list);
			}
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static class Errors implements CastanetObserver {
		List<CastanetException> list = Collections.synchronizedList(new ArrayList<CastanetException>());

		public void notify(CastanetObject obj, int evt, Object arg) {
			if (arg instanceof CastanetException) {
				list.add((CastanetException) arg);
			}
		}
	}
}
