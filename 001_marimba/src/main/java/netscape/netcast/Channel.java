/*
 * Static facade that forwards channel registration and the channel's display, cache, crawl and
 * update settings to the NSNetcast instance held in NSCastanetWorkspace.nc. Each method reads that
 * field into a local once, so the null check and the call use the same object even if the field
 * changes in between. When no instance is set, setters, add and remove do nothing. Getters then
 * return defaults: null for strings, 0 for ints, and true for getChannelScheduleUpdate.
 */
package netscape.netcast;

final class Channel
{
	/**
	 * Neither constructor stores anything, including the string argument; all state lives in the
	 * NSNetcast instance.
	 */
	Channel() { }

	Channel(String s) { }
	
	public static void add(String s, String a[]) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.add(s, a);
		}
	}
	public static void add(String s) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			// The one-argument form passes an empty argument array, matching add(s, new
			// String[0]).
			nc.add(s, new String[0]);
		}
	}
	public static void remove() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.remove();
		}
	}
	/**
	 * Without an NSNetcast the value is dropped, not kept for later.
	 */
	public static void setChannelURL(String value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelURL(value);
		}
	}
	public static String getChannelURL() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelURL(); 
		}
		return null;
	}
	public static void setChannelDescription(String value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelDescription(value);
		}
	}
	public static String getChannelDescription() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelDescription(); 
		}
		return null;
	}
	public static void setChannelEstCacheSize(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelEstCacheSize(value);
		}
	}
	public static int getChannelEstCacheSize() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelEstCacheSize(); 
		}
		// A 0 here may mean that no NSNetcast is present rather than a real size of zero; the
		// caller cannot tell the two apart.
		return 0;
	}
	public static void setChannelMaxCacheSize(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelMaxCacheSize(value);
		}
	}
	public static int getChannelMaxCacheSize() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelMaxCacheSize(); 
		}
		return 0;
	}
	public static void setChannelCrawlDepth(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelCrawlDepth(value);
		}
	}
	public static int getChannelCrawlDepth() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelCrawlDepth(); 
		}
		return 0;
	}
	public static void setChannelDisplayMode(String value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelDisplayMode(value);
		}
	}
	public static String getChannelDisplayMode() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelDisplayMode(); 
		}
		return null;
	}
	public static void setChannelWidthHint(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelWidthHint(value);
		}
	}
	public static int getChannelWidthHint() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelWidthHint(); 
		}
		return 0;
	}
	public static void setChannelHeightHint(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelHeightHint(value);
		}
	}
	public static int getChannelHeightHint() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelHeightHint(); 
		}
		return 0;
	}
	public static void setChannelTopHint(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelTopHint(value);
		}
	}
	public static int getChannelTopHint() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelTopHint(); 
		}
		return 0;
	}
	public static void setChannelLeftHint(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelLeftHint(value);
		}
	}
	public static int getChannelLeftHint() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelLeftHint(); 
		}
		return 0;
	}
	public static void setChannelUpdateInterval(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelUpdateInterval(value);
		}
	}
	public static int getChannelUpdateInterval() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelUpdateInterval(); 
		}
		return 0;
	}
	public static void setChannelUpdateAbsolute(int value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelUpdateAbsolute(value);
		}
	}
	public static int getChannelUpdateAbsolute() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelUpdateAbsolute(); 
		}
		return 0;
	}
	public static void setChannelScheduleUpdate(boolean value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelScheduleUpdate(value);
		}
	}
	public static boolean getChannelScheduleUpdate() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelScheduleUpdate(); 
		}
		// Unlike the other getters, this default is true, so scheduled updates read as enabled
		// when no NSNetcast exists.
		return true;
	}
	public static void setChannelPreviewGIF(String value) {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			nc.setChannelPreviewGIF(value);
		}
	}
	public static String getChannelPreviewGIF() {
		NSNetcast nc = NSCastanetWorkspace.nc;
		if (nc != null) {
			return nc.getChannelPreviewGIF(); 
		}
		return null;
	}
}
