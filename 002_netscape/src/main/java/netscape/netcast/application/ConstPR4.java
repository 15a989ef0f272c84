/*
 * Applet that a Netcaster page drives through JavaScript. The constructor tries to enable a
 * privilege target. start then either reports a security failure to the page or reports that it is
 * ready, and after that the public methods serve calls from the page. Most data calls go through
 * the Const instance built in start, or through the static category data from Const.getData, so
 * they depend on start having run. Name helpers turn user text into identifier-safe names that are
 * unique within a container, and getValidURL normalizes entered addresses before newDataItem picks
 * the item type.
 */
package netscape.netcast.application;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;


import netscape.javascript.JSObject;
import netscape.netcast.NSCastanetWorkspace;
import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

public class ConstPR4 extends Applet {

	/**
	 * Built in start; null until then, and it stays null if the Const constructor throws.
	 */
	Const constManager;

	/**
	 * Page window set in start; every method that calls a page function through it needs start to
	 * have run first.
	 */
	JSObject win;

	/**
	 * Set by the constructor when enabling the privilege is refused; start then only notifies the
	 * page.
	 */
	boolean securityDenied = false;

	/**
	 * Static, so close sets it for all instances.
	 */
	static boolean bClosing;

	public ConstPR4() {
		PrivilegeManager pm	= PrivilegeManager.getPrivilegeManager();
		if(pm != null) {
			Target intTarget = Target.findTarget("MarimbaInternalTarget");
			if(intTarget != null) {
				try {
					pm.enablePrivilege(intTarget);
				} 
				catch (SecurityException e) {
					// Returning here skips creating MConstants.
					securityDenied= true;
					return;
				}
				catch (ForbiddenTargetException e) {
					securityDenied= true;
					return;
				}
			}
		}
		new MConstants();
	}

	public void start() {
		win= JSObject.getWindow(this);

		// On a refused privilege the page's handleSecurityException is called with one empty
		// argument, and no Const is built.
		if(securityDenied) {
			String[] args={""};
			win.call("handleSecurityException", args);
			return;
		}
		try {
			constManager= new Const(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Check the castanet channels in the selector
		constManager.checkCastanetChannels();
		
		// Tell JavaScript that we're finished loading
		String[] args={""};
		win.call("setAppletReady", args);

		// See if there are any scheduled events that should execute now
		NSCastanetWorkspace.executeScheduledEvents();
	}

	public void stop() {}

	/**
	 * Loads the bundle on each call; a missing key prints a message and returns null rather than
	 * throwing.
	 */
	public String getLocalString(String key) {
	    ResourceBundle rb = ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");

		String val= null;

		try {
			val= rb.getString(key);
		}
		catch (MissingResourceException mre) {
			System.out.println("Can't find localized string: " + key);
		}

		return val;
	}

	/**
	 * Keeps letters and digits whose Character.getNumericValue lies in 0 to 255 and turns every
	 * other character into '_', keeping the length; for example "My Site!" becomes "My_Site_".
	 */
	public String getEncodedName(String name) {
		int          length= name.length();
		StringBuffer sb= new StringBuffer(name);
		char         c;

		for (int i= 0; i < length; i++) {
			c= sb.charAt(i);
			if (!Character.isLetterOrDigit(c) || Character.getNumericValue(c) > 255 || Character.getNumericValue(c) < 0)
				sb.setCharAt(i, '_');
		}

		return sb.toString();
	}

	/**
	 * Encodes the name, then, when the container named by parent exists, appends 1, 2, ... until
	 * no item in it has that name; with "News" and "News1" taken the result is "News2". Without
	 * category data or that container the plain encoded name is returned.
	 */
	public String getEncodedName(String name, String parent) {
		String tmpName = getEncodedName(name);
		String curName = tmpName;

		CategoryData catData = Const.getData();
		if (catData != null) {
			CategoryData container = catData.FindContainer(parent);
			if (container != null) {
				boolean ok = false;
				int tmpCount = 1;
				while (!ok) {
					DataItem item = container.findItemByName(curName);
					if (item == null)
						ok = true;
					else {
						curName = tmpName + tmpCount++;
						ok = false;
					}
				}
			}
		}

		return curName;
	}

	/**
	 * Turns every '_' into a space and keeps other characters; because getEncodedName maps many
	 * characters to '_', this does not restore the original text, so "My_Site_" gives "My Site ".
	 */
	public String unEncodeName(String name) {
		int          length= name.length();
		StringBuffer sb= new StringBuffer(length);
		char         c;

		for (int i= 0; i < length; i++) {
			c= name.charAt(i);
			if (c != '_')
				sb.append(c);
			else
				sb.append(' ');
		}

		return sb.toString();
	}


	/*
	 * Return a valid URL for this site, or null.
	 */
	public String getValidURL(String s) {
		boolean again= true;
		String  proto= null;

		s= s.trim();
		int len=s.length();

		// Input that is blank after trimming gives null.
		if( len <= 0 ) {
				System.out.println("Empty content");
				return null;
		}

		// make sure the siteURL is valid
		while (again) {
			again= false;
			try {
				URL url= new URL(s);
				proto= url.getProtocol() + ":";
			}
			catch (MalformedURLException mfe) {
				int c, slWhack;
				// Text up to ':' counts as a scheme only when ':' comes before any '/'. It is
				// kept with its ':', as the comparisons below with "castanet:" and "about:" expect.
				if ((c= s.indexOf(':')) != -1 && ((slWhack= s.indexOf('/')) == -1 || c < slWhack))
					proto= s.substring(0, c + 1).toLowerCase();

				if (proto != null) {
					if (proto.equalsIgnoreCase("castanet:") || proto.equalsIgnoreCase("about:"))
						return s;
					else
						return null;
				}

				// try prepending an http
				s= "http://" + s;
				again= true;
			}
		}

		// If the URL has the form http://url?start, rewrite the URL
		// to replace the "http" with "castanet".
		if (proto.equalsIgnoreCase("http:") && s.toLowerCase().endsWith("?start")) {
			System.out.println("Converting HTTP Castanet URL to castanet:");

			s= "castanet" + s.substring(4);
		}

		return s;
	}

	public String getNetcasterVersion() {
		return Const.VERSION_STRING;
	}

	/**
	 * Accepts only digits, ':' and spaces, so "12:30" passes, "12.30" fails, and an empty string
	 * passes.
	 */
	public boolean validateTimeString(String time) {
		int length= time.length();
		char c;

		for (int i= 0; i < length; i++) {
			c= time.charAt(i);
			if ((c < '0' || c > '9') && c != ':' && c != ' ')
				return false;
		}

		return true;
	}

	/**
	 * Text before the first ':', or the whole string when there is none.
	 */
	public String getHour(String s) {
		int index= s.indexOf(":");

		if (index == -1)
			return s;

		return s.substring(0, index);
	}

	/**
	 * Text after the first ':' with one leading zero removed: "7:05" gives "5", "7:00" gives "0",
	 * and no ':' gives "0".
	 */
	public String getMinute(String s) {
		int index= s.indexOf(":");

		if (index == -1)
			return new String("0");

		String min= s.substring(index + 1, s.length());

		if (min.startsWith("0"))
			return min.substring(1, min.length());

		return min;
	}


	/**
	 * Returns null for an address getValidURL rejects; a castanet: address becomes a
	 * CastanetDataItem built from it, and any other address becomes a SiteData with the URL set.
	 */
	public DataItem newDataItem(String site) {
		String url= getValidURL(site);

		if (url == null)
			return null;

		DataItem item= null;
		
		if ((url.toLowerCase()).startsWith("castanet:")) {
			item= new CastanetDataItem(url, this);
		}
		else {
			item= new SiteData(this);
			item.setURL(url);
		}
		return item;
	}


	/* Open all channel caches. */
	public void openAllCaches() {
		if (constManager != null)
			constManager.openAllCaches();
	}

	/**
	 * False when there is no category data or the check throws.
	 */
	public boolean isSelectorReady() {
		try {
			CategoryData cd= Const.getData();
			if (cd != null)
				return cd.allReady();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean isInDebug() {
		return DebugManager.isInDebug();
	}

	/**
	 * Uses the workspace's network setting when Const has a workspace; otherwise evaluates the
	 * page's getPrefOnline and casts its result to Boolean.
	 */
	public Boolean isOnline() {
		if (constManager.ws != null) {
			return new Boolean(constManager.ws.getEnvironment().networkEnabled());
		}
		else {
			return (Boolean) (JSObject.getWindow(this)).eval("getPrefOnline();");
		}
	}

	public void createSelectorView() {
		try { 
			CategoryData cd= Const.getData();
			if (cd == null)
				return;

			cd.createViews();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens all caches before asking the page to open the webtop with state.
	 */
	public void OpenWebtop(String state) {
		String[] args= {""};

		constManager.openAllCaches();

		args[0]= state;
		win.call("OpenWebtop", args);
	}

	public void openCastanetURL(String url) {
		constManager.openCastanetURL(url);
	}

	/**
	 * Sets the shared closing flag before delegating; with no Const yet it reports TRUE.
	 */
	public Boolean close() {
		bClosing= true;
		if (constManager != null)
			return constManager.close();

		return Boolean.TRUE;
	}

	/**
	 * Copies the container's vector into an array in vector order; gives null when there is no
	 * data, no such container or an empty container, and any exception is swallowed.
	 */
	public DataItem[] getData(String containerID) {
		DataItem[] items= null;
		int i= 0;
		Enumeration iter;

		try {
			CategoryData cd= Const.getData();
			if (cd == null)
				return items;

			CategoryData container= cd.FindContainer(containerID);
			if (container == null)
				return items;

			Vector v= container.getVector();
			if (v.size () <= 0)
				return null;

			items= new DataItem[v.size()];
			for (iter= v.elements(); iter.hasMoreElements();)
				items[i++]= (DataItem) iter.nextElement();
		}

		catch (Exception e) {}

		return items;
	}

	public CategoryData findContainerByName(String cat) {
		try {
			CategoryData cd= Const.getData();
			if (cd != null)
				return cd.FindContainer(cat);
		}
		catch (Exception e) {}

		return null;
	}

	public void AddChannel (JSObject ch) {
		JSObject[] args= new JSObject[1];

		args[0]= ch;
		win.call("AddChannel", args);
	}

	public void AddInfoblock (JSObject ib) {
		JSObject[] args= new JSObject[1];

		args[0]= ib;
		win.call("AddInfoblock", args);
	}

	/**
	 * A channel already in the selector data is started with args directly; otherwise the page's
	 * AddNewCastanetChannel is asked to add it by URL.
	 */
	public void AddNewCastanetChannel(String channelURL, String[] args) {
		String[] callArgs= {""};
		
		CastanetDataItem channel = Const.selectorData.findCastanetChannel(channelURL);
		if (channel != null) {
			channel.channel.start(args);
			return;
		}
		else {
			callArgs[0]= channelURL;
			win.call("AddNewCastanetChannel", callArgs);
		}
	}

	public void addItem(DataItem di, String container) {
		try {
			constManager.addItem(di, container);
		}
		catch (ConstException e) {
			e.printStackTrace();
		}
	}
	
	public DataItem FindItemByPrefKey(String key) {
		return constManager.FindItemByPrefKey(key);
	}
	
	public DataItem findItemByName(String name) {
		return constManager.findItemByName(name);
	}
}
