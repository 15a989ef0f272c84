/*
 * Checks that the channel list survives a trip through navigator prefs. The test seeds a JSObject
 * window backed by a properties file, registers it for the shared applet, and has NCPrefsManager
 * load the container tree. It then saves the tree after a deletion and loads it again from a new
 * window on the same file. describe flattens a tree into text so that whole trees compare as
 * strings. Each test registers its own window before calling NCPrefsManager.Initialize.
 */
package netscape.netcast.application;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import netscape.javascript.JSObject;

import org.junit.Test;

public class ChannelListTest {
	/**
	 * One applet serves every test, and each test registers a fresh window against it, so no prefs
	 * carry over from one test to the next.
	 */
	static Applet applet = new ConstPR4();

	/**
	 * Walks exactly two levels: the root's vector of CategoryData, then each container's vector of
	 * DataItem. The casts throw if anything else sits there. A null name or prefs key prints as
	 * "null", and an empty name leaves two spaces, as the finder's page item shows.
	 */
	String describe(CategoryData root) {
		StringBuffer sb = new StringBuffer();
		Vector v = root.getVector();
		for (int i = 0; i < v.size(); i++) {
			CategoryData c = (CategoryData) v.elementAt(i);
			sb.append(c.keyString()).append('\n');
			Vector items = c.getVector();
			for (int j = 0; j < items.size(); j++) {
				DataItem item = (DataItem) items.elementAt(j);
				sb.append("  ").append(item.getClass().getSimpleName()).append(' ')
					.append(item.getItemName()).append(' ').append(item.getURL()).append(' ')
					.append(item.getPrefsKey()).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void savedListLoadsBackTheSame() throws Exception {
		File dir = Files.createTempDirectory("prefs").toFile();
		// The archive folder is made ahead of time inside the directory that profile.directory
		// names below.
		new File(dir, "archive").mkdir();
		JSObject win = new JSObject(new File(dir, "prefs.properties"));
		JSObject.register(applet, win);
		// Two containers and two channels. Channel keys use the encoded name (Site_One), while
		// .name holds the display text (Site One).
		String[][] seed = {
			{"profile.directory", dir.getPath() + File.separator},
			{"netcaster.containers.count", "2"},
			{"netcaster.containers.container_1", "-3;finder;Channel Finder;'http://127.0.0.1:9/finder.html'"},
			{"netcaster.containers.container_2", "1;channel;My Channels;"},
			{"netcaster.containers.finder.permissions", "0"},
			{"netcaster.containers.channel.permissions", "24583"},
			{"netcaster.channel.count", "2"},
			{"netcaster.channel.channel_1", "Site_One"},
			{"netcaster.channel.channel_2", "Site_Two"},
			{"netcaster.channel.Site_One.type", "1"},
			{"netcaster.channel.Site_One.name", "Site One"},
			{"netcaster.channel.Site_One.url", "http://127.0.0.1:9/one/"},
			{"netcaster.channel.Site_One.cacheFilename", "one.db"},
			{"netcaster.channel.Site_Two.type", "1"},
			{"netcaster.channel.Site_Two.name", "Site Two"},
			{"netcaster.channel.Site_Two.url", "http://127.0.0.1:9/two/"},
			{"netcaster.channel.Site_Two.cacheFilename", "two.db"},
		};
		for (String[] kv : seed)
			win.call("setNavigatorPrefStr", kv);

		NCPrefsManager.Initialize(applet);
		CategoryData root = NCPrefsManager.LoadChannelList();
		String first = describe(root);
		// The finder container yields one PageData whose URL comes from the quoted last field of
		// its container line. It has an empty name and a null prefs key. Each SiteData key is
		// "netcaster.channel." plus its encoded name.
		assertEquals("-3;finder;Channel Finder;'http://127.0.0.1:9/finder.html'\n"
			+ "  PageData  http://127.0.0.1:9/finder.html null\n"
			+ "1;channel;My Channels;\n"
			+ "  SiteData Site One http://127.0.0.1:9/one/ netcaster.channel.Site_One\n"
			+ "  SiteData Site Two http://127.0.0.1:9/two/ netcaster.channel.Site_Two\n", first);

		CategoryData channels = root.FindContainer("channel");
		// The default container name resolves to the same "channel" container.
		assertSame(channels, root.FindContainer(CategoryData.getDefaultContainerName()));
		// findItemByName matches the encoded name Site_Two, even though the item's name is "Site
		// Two".
		DataItem two = root.findItemByName("Site_Two");
		assertSame(two, root.FindItemByPrefKey("netcaster.channel.Site_Two"));
		assertTrue(channels.canRemove());
		assertFalse(root.FindContainer("finder").canRemove());

		channels.deleteItem(two, false);
		NCPrefsManager.SaveChannelList(root, true);
		root.close();
		// The snapshot is taken after close, so the reload is compared with what is left once
		// close has run.
		String saved = describe(root);

		// A new window on the same file sees only what SaveChannelList wrote. The old window, win,
		// is still queried below to show that the deleted channel's url pref is gone.
		JSObject.register(applet, new JSObject(new File(dir, "prefs.properties")));
		NCPrefsManager.Initialize(applet);
		CategoryData again = NCPrefsManager.LoadChannelList();
		assertEquals(saved, describe(again));
		assertEquals(1, again.FindContainer("channel").size());
		assertEquals("undefined", win.call("getNavigatorPrefStr", new Object[] {"netcaster.channel.Site_Two.url"}));
	}

	// A page whose getter gives null for a pref never set: a container without a channel count is empty.
	@Test
	public void containerWithoutCountLoadsEmpty() throws Exception {
		// The base window answers "undefined" for a pref never set, as the first test's last check
		// shows; this subclass turns that into null.
		JSObject win = new JSObject(new File(Files.createTempDirectory("prefs").toFile(), "prefs.properties")) {
			public Object call(String fn, Object[] args) {
				Object value = super.call(fn, args);
				return "undefined".equals(value) ? null : value;
			}
		};
		JSObject.register(applet, win);
		// No netcaster.channel.count is written, so the loader reads a missing count for the
		// "channel" container.
		win.call("setNavigatorPrefStr", new String[] {"netcaster.containers.count", "1"});
		win.call("setNavigatorPrefStr", new String[] {"netcaster.containers.container_1", "1;channel;My Channels;"});
		NCPrefsManager.Initialize(applet);
		assertEquals(0, NCPrefsManager.LoadChannelList().FindContainer("channel").size());
	}

	@Test
	public void booleanPrefReadsBack() throws Exception {
		JSObject.register(applet, new JSObject(new File(Files.createTempDirectory("prefs").toFile(), "prefs.properties")));
		NCPrefsManager.Initialize(applet);
		NCPrefsManager.SaveData("netcaster.flag", Boolean.TRUE);
		// TRUE comes back only if the stored value is read back as a Boolean rather than falling
		// to the FALSE default.
		assertEquals(Boolean.TRUE, NCPrefsManager.GetData("netcaster.flag", Boolean.FALSE));
	}
}
