package netscape.netcast.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// What the test channels' classes (src/test/channel-src, loaded from the channels' own files) saw,
// for the tests to read; on the test class path, so both sides share it.
public class ChannelLog {
	/**
	 * Both lists are synchronized because the channel classes and the tests may use them from
	 * different threads.
	 */
	public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	public static final Map<String, Object> things = Collections.synchronizedMap(new HashMap<String, Object>());

	public static void add(String line) {
		lines.add(line);
		System.out.println("channel: " + line);
	}

	public static void put(String key, Object value) {
		things.put(key, value);
	}
}
