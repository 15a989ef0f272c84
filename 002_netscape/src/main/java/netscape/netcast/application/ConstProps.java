/*
 * Holds item properties in a string-keyed table and reads them back as int, long or string. A
 * number is accepted either already boxed or as decimal text, and any other case falls back to the
 * caller's default. The constants name the keys used for sites, schedules, admin times and
 * castanet caches.
 */
package netscape.netcast.application;

import java.util.Hashtable;

public class ConstProps {
	// Common
	static final String TYPE= "type";

	// Sites-specific
	static final String URL= "url";
	static final String NAME= "name";
	static final String DEPTH= "depth";
	static final String UPDATE_FREQ= "freq";
	static final String LAST_UPDATE= "last";

	// Times-specific
	static final String UPDATE_TIME= "updateTime";
	static final String SCHEDULED= "scheduled";

	// Misc
	static final String START_TIME= "startTime";
	static final String END_TIME= "endTime";

	// Admin update, start & end times
	static final String ADMIN_UPDATE_TIMES= "admin.times";
	static final String ADMIN_START_TIME= "admin.startTime";
	static final String ADMIN_END_TIME= "admin.endTime";

	// Castanet-specific
	static final String CACHE= "cache";
	static final String CACHE_NAME= "cacheName";
	static final String CACHE_FILENAME= "cacheFilename";
	static final String MAX_SIZE= "maxSize";
	static final String DELETABLE= "deletable";
	static final String CONTAINER= "container";
	static final String DISPLAY= "display";
	static final String MODE= "mode";

	/**
	 * Values are Integer, Long, String or any other object given to addProp; Hashtable rejects
	 * null keys and values.
	 */
	Hashtable props;

	public ConstProps() {
		props= new Hashtable();
	}

	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addProp(String key, Object val) {
		props.put(key, val);
	}

	public Object getProp(String key) {
		return props.get(key);
	}

	/**
	 * An Integer is returned as is and a String is parsed: "42" gives 42, while "4x" prints the
	 * parse error and gives defaultVal; a missing key or a Long gives defaultVal.
	 */
	public int getInteger(String key, int defaultVal) {
		Object o= props.get(key);
		int num= defaultVal;

		if (o instanceof Integer)
			return ((Integer)o).intValue();
		else if (o instanceof String) {
			try {
				num= Integer.parseInt((String)o);
			}
			catch (NumberFormatException e) { e.printStackTrace();}
		}

		return num;
	}

	/**
	 * Same rules for Long, so a stored Integer is not widened and yields defaultVal.
	 */
	public long getLong(String key, long defaultVal) {
		Object o= props.get(key);
		long num= defaultVal;

		if (o instanceof Long)
			return ((Long)o).longValue();
		else if (o instanceof String) {
			try {
				num= Long.parseLong((String)o);
			}
			catch (NumberFormatException e) { e.printStackTrace();}
		}

		return num;
	}

	/**
	 * Anything but a String, including a missing key, prints a stack trace of the current call and
	 * yields defaultVal.
	 */
	public String getString(String key, String defaultVal) {
		Object o= props.get(key);

		if (o instanceof String)
			return (String)o;
		else {
			try { throw new Throwable(); }
			catch (Throwable t) { t.printStackTrace(); }
		}

		return defaultVal;
	}
}
