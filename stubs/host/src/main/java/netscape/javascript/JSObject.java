// Stand-in for the browser's netscape.javascript.JSObject. One class plays both the page window
// (its script functions done in plain Java over a preferences file) and the item layers the page
// creates (their state kept in a map that tests can read).
package netscape.javascript;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JSObject {
	static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new WeakHashMap<>());
	static final JSObject nowhere = new JSObject(null);
	static final Pattern CALL = Pattern.compile("\\s*(?:parent\\.selector\\.|parent\\.titlebar\\.|navigator\\.)?(\\w+)\\((.*)\\)\\s*;?\\s*", Pattern.DOTALL);
	static final Pattern ESCAPE = Pattern.compile("%u[0-9a-fA-F]{4}|%[0-9a-fA-F]{2}");

	// Layer state: item, busy, percent, status, webtop, deleted, refreshed.
	public final Map<String, Object> state = Collections.synchronizedMap(new HashMap<>());
	// Page-visible calls, as "name(args)".
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public final Properties prefs = new Properties();
	public volatile boolean online = true;
	final File prefsFile;

	// A window over the given preferences file, or a layer / logging-only window when it is null.
	public JSObject(File prefsFile) {
		this.prefsFile = prefsFile;
		if (prefsFile != null && prefsFile.exists()) {
			try (InputStream in = new FileInputStream(prefsFile)) {
				prefs.load(in);
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static void register(Applet applet, JSObject window) {
		windows.put(applet, window);
	}

	/**
	 * Gives the shared logging-only window when the applet is null or was never registered, while
	 * the browser's JSObject.getWindow throws JSException when no window can be had.
	 */
	public static JSObject getWindow(Applet applet) {
		JSObject w = applet == null ? null : windows.get(applet);
		return w != null ? w : nowhere;
	}

	public Object call(String fn, Object[] args) {
		Object a0 = args != null && args.length > 0 ? args[0] : null;
		switch (fn) {
		case "getNavigatorPrefStr":
			return prefs.getProperty((String) a0, "undefined");
		case "setNavigatorPrefStr":
			setPrefs(new String[] { (String) a0 }, new String[] { (String) args[1] });
			return null;
		case "setNavigatorBatchPrefs":
			setPrefs((String[]) a0, (String[]) args[1]);
			return null;
		case "getNavigatorBatchPrefs":
			String[] keys = (String[]) a0, values = (String[]) args[1];
			for (int i = 0; i < keys.length; i++)
				values[i] = prefs.getProperty(keys[i], values[i]);
			return null;
		case "delNavigatorPref":
			delPref((String) a0);
			return null;
		case "createItemLayer":
			JSObject layer = new JSObject(null);
			layer.state.put("item", a0);
			try {
				a0.getClass().getMethod("setItemView", JSObject.class).invoke(a0, layer);
			}
			catch (ReflectiveOperationException e) {
				throw new JSException("createItemLayer: " + e, e);
			}
			break;
		case "deleteItemLayer":
			((JSObject) args[1]).state.put("deleted", Boolean.TRUE);
			break;
		case "refreshItemLayer":
			((JSObject) args[1]).state.merge("refreshed", 1, (a, b) -> (Integer) a + 1);
			return null;
		case "contextSetWebtopStatus":
			((JSObject) a0).state.put("webtop", args[1]);
			return null;
		case "contextSetChannelStatus":
			((JSObject) a0).state.put("status", args[1]);
			return null;
		case "animateGo":
		case "animateStop":
			((JSObject) a0).state.put("busy", fn.equals("animateGo"));
			return null;
		case "animatePercent":
			((JSObject) a0).state.put("percent", args[1]);
			return null;
		}
		// Any other function name is only recorded and gives null, while the browser's call runs
		// the page function and throws JSException when that fails.
		record(fn, args == null ? new Object[0] : args);
		return null;
	}

	/**
	 * Runs no script: it only matches one function call, optionally after parent.selector.,
	 * parent.titlebar. or navigator., with '-quoted string, int and boolean arguments; anything
	 * else is printed as a script error and gives null, while the browser evaluates any JavaScript
	 * and throws JSException on errors.
	 */
	public Object eval(String script) {
		Matcher m = CALL.matcher(script);
		List<Object> args = m.matches() ? parseArgs(m.group(2)) : null;
		if (args == null) {
			System.out.println("page: script error in: " + script);
			return null;
		}
		switch (m.group(1)) {
		case "getPrefOnline":
			return Boolean.valueOf(online);
		case "unescape":
			return ESCAPE.matcher((String) args.get(0)).replaceAll(r ->
				Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(r.group().substring(r.group().length() == 6 ? 2 : 1), 16))));
		case "savePreferences":
			save();
			return null;
		}
		record(m.group(1), args.toArray());
		return null;
	}

	void record(String fn, Object[] args) {
		String s = fn + "(" + Stream.of(args).map(String::valueOf).collect(Collectors.joining(",")) + ")";
		calls.add(s);
		System.out.println("page: " + s);
	}

	// '-quoted strings, ints and booleans separated by commas; null when the script is malformed.
	static List<Object> parseArgs(String s) {
		List<Object> out = new ArrayList<>();
		int i, n;
		while ((s = s.trim()).length() > 0) {
			n = s.length();
			if (s.charAt(0) == '\'') {
				StringBuilder b = new StringBuilder();
				for (i = 1; i < n && s.charAt(i) != '\''; i++)
					b.append(s.charAt(i) == '\\' && i + 1 < n ? s.charAt(++i) : s.charAt(i));
				if (i++ >= n)
					return null;
				out.add(b.toString());
			}
			else {
				i = s.indexOf(',') < 0 ? n : s.indexOf(',');
				String t = s.substring(0, i).trim();
				out.add(t.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(t) : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : t);
			}
			s = s.substring(i).trim();
			if (s.length() > 0 && s.charAt(0) != ',')
				return null;
			s = s.length() > 0 ? s.substring(1) : s;
		}
		return out;
	}

	synchronized void setPrefs(String[] keys, String[] values) {
		for (int i = 0; i < keys.length; i++) {
			if (values[i] == null)
				prefs.remove(keys[i]);
			else
				prefs.setProperty(keys[i], values[i]);
		}
		save();
	}

	synchronized void delPref(String key) {
		String sub = key.endsWith(".") ? key : key + ".";
		prefs.remove(key);
		prefs.keySet().removeIf(k -> ((String) k).startsWith(sub));
		save();
	}

	synchronized void save() {
		if (prefsFile == null)
			return;
		try (OutputStream out = new FileOutputStream(prefsFile)) {
			prefs.store(out, null);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
