/*
 * Wraps a Castanet channel as a schedulable data item. The three constructors each obtain the
 * channel differently: from a channel URL through the shared workspace, from an existing channel
 * object, or from data saved under a key. Each then reads the scheduling fields from channel
 * properties, and saveData writes them back. Update, cancel, delete and frequency calls first
 * enable a privilege target when a privilege manager exists. Adding the item registers it with the
 * master timer's scheduler. Status and progress callbacks drive a busy animation on the page
 * through JavaScript calls on the applet's window, with one shared flag pairing each start with
 * its stop.
 */
package netscape.netcast.application;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.ProgressInfo;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

class CastanetDataItem extends DataItem {

	/**
	 * Builds the item from a channel URL and starts the channel right away. The query after '?'
	 * picks the start arguments: for "...?start,a,b" the channel gets ["a","b"]. A bare "?start",
	 * any other query or no query calls start() with no arguments.
	 */
	public CastanetDataItem(String channelStr, Applet applet) {
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager(); 
	    m_URL = new String(channelStr);
		DebugManager.println("Called the 1 constructor: applet = " + applet);
	    m_Applet = (ConstPR4)applet;
	    ws = m_Applet.constManager.ws;
	    m_Type = CASTANET_CHANNEL;
	    m_State = STATE_NONE;

	    // Stays true until setStatus receives a finishing code. While it holds, openCastanetURL
	    // shows an error instead of starting the channel.
	    bInitialDownload = true;
	    loadData();
	    getChannelProps(channel);
	    m_Mode = "window";
	          	
	    // The target is enabled here so the channel.start calls below run with it; loadData
	    // enables it separately for its own workspace calls.
	    if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) pm.enablePrivilege(t);
	    }   

		String params = "start";
        int idx = channelStr.indexOf('?');
        if (idx >= 0) {
        	params = channelStr.substring(idx + 1);
        }
        
        if (params.startsWith("start,")) {
        	params = params.substring(6);
        	Vector v = new Vector();
        	StringTokenizer tok = new StringTokenizer(params, ","); 
        	while(tok.hasMoreTokens()) { 
        		v.addElement(tok.nextToken());
        	} 
      	  	String[] list = new String[v.size()];
      	  	v.copyInto(list);
	        channel.start(list);
        } else {
	        channel.start();
        }
	}

	/**
	 * Adopts a channel obtained elsewhere. It does not set m_URL or m_PrefsKey and does not start
	 * the channel.
	 */
	public CastanetDataItem(Applet applet, CastanetChannel channel) {
		DebugManager.println("Called the 2nd constructor: applet = " + applet + " channel: " + channel);
	    m_Applet = (ConstPR4)applet;
	    ws = m_Applet.constManager.ws;
		this.channel = channel;
	    this.transmitter = channel.getTransmitter();
	    m_Type = CASTANET_CHANNEL;
	    m_State = STATE_NONE;
	    getChannelProps(channel);
	}

	/**
	 * Restores an item saved under dataKey by running the superclass load and then loadData.
	 * bGotProps is set first, so a later setCastanetProps returns without overwriting the
	 * description and mode.
	 */
	public CastanetDataItem(Applet applet, String dataKey) {
		DebugManager.println("Called the 3rd constructor: applet = " + applet + " matchKey = " + dataKey);
    	bGotProps = true;
	    m_Applet = (ConstPR4)applet;
	    ws = m_Applet.constManager.ws;
	    m_State = STATE_NONE;
	    loadData(dataKey);
	    getChannelProps(channel);
	}

	public void loadData(String dataKey) {
		super.loadData(dataKey);
		loadData();
	}
	
	public void loadData() {
		DebugManager.println("in load data");
		m_Type = CASTANET_CHANNEL;
		try {
        	URL url = new URL(m_URL);
        	String host = url.getHost();
        	int port = url.getPort();
        	if (port < 0) port = 80;
        	String host_port = host + ":" + port;
        	String path_query = url.getFile();
        	DebugManager.println("load data after getfile");
	        // remove the leading '/'
	        while (path_query.startsWith("/")) {
	            path_query = path_query.substring(1);
	        }
        	// the channel name ends at the first slash
			int idx = path_query.indexOf('/');
			if (idx >= 0) path_query = path_query.substring(0, idx);
        	// the channel name ends at the first question mark
			idx = path_query.indexOf('?');
			if (idx >= 0) path_query = path_query.substring(0, idx);
	
	    	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
            if (pm != null) {
            	Target t = Target.findTarget("MarimbaInternalTarget");
	        	if (t != null) pm.enablePrivilege(t);
            }            
			DebugManager.println("ws is: " + ws);
            transmitter = ws.getTransmitterCreate(host_port);
            if (transmitter != null) {
            	channel = transmitter.getChannelCreate(path_query);
            	m_PrefsKey = "netcaster.channel." + channel.getEncodedName();
	    	}
        } catch (MalformedURLException e) {
	       	e.printStackTrace();
        }
	}

	/**
	 * Runs at most once per item because of bGotProps. Placement maps "desktop" to "webtop" and
	 * "fullscreen" to "full", ignoring case; anything else gives "window". Frequency is then reset
	 * to -7, so getFrequency reports the channel's own update frequency. updateProps re-registers
	 * the item with the scheduler.
	 */
	void setCastanetProps(CastanetChannel channel) {
		if (bGotProps) return;
    	bGotProps = true;
   		getChannelProps(channel);
   		m_Description = channel.getChannelProperty("description", "No description available");
   		DebugManager.println("getting description: " + m_Description);
   		String mode = "window";
   		String result = channel.getChannelProperty("placement", "window");
   		if (result.equalsIgnoreCase("desktop")) mode = "webtop";
   		else if (result.equalsIgnoreCase("fullscreen")) mode = "full";
   		m_Mode = mode;
   		DebugManager.println("getting m_Mode from channel props: " + mode + " orig result: " + result);
   		m_Frequency = -7;
   		updateProps();
	}   

	/**
	 * Defaults when a property is missing: scheduled true, start and end 0, update time -1,
	 * frequency -7. Integer.parseInt throws NumberFormatException on a non-numeric stored value.
	 * Size is kept in kilobytes rounded down, with a floor of 1: 3000 bytes gives 2 and 500 bytes
	 * gives 1.
	 */
	void getChannelProps(CastanetChannel channel) {
		String scheduled = channel.getProperty("netcaster.scheduled", "true");
    	setScheduled(scheduled.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
		m_StartTime = Integer.parseInt(channel.getProperty("netcaster.startTime", "0"));
		m_EndTime = Integer.parseInt(channel.getProperty("netcaster.endTime", "0"));
    	m_UpdateTime = Integer.parseInt(channel.getProperty("netcaster.updateTime", "-1"));
    	m_Frequency = Integer.parseInt(channel.getProperty("netcaster.updateFreq", "-7"));
    	DebugManager.println("update FREQ initially: " + m_Frequency);
    	long ls = channel.getSize();
    	m_MaxSize = (int)(ls < 1024 ? 1 : ls / 1024);
    	DebugManager.println("update getSize: " + channel.getSize());
    	DebugManager.println("update m_MaxSize: " + m_MaxSize);
	}
			
	/**
	 * The key argument is replaced by m_PrefsKey, so the name is stored under
	 * "netcaster.channel.<encoded name>.name". The scheduling fields go into channel properties
	 * under the same names getChannelProps reads, so they round-trip.
	 */
	public void saveData(String key) {
		key = m_PrefsKey;
		super.saveData(key);
		NCPrefsManager.SaveData(key + ".name", m_Name);
		NCPrefsManager.SaveData(key + ".type", m_Type + "");
		channel.setProperty("netcaster.updateTime", m_UpdateTime + "");
		channel.setProperty("netcaster.startTime", m_StartTime + "");
		channel.setProperty("netcaster.endTime", m_EndTime + "");
		channel.setProperty("netcaster.scheduled", isScheduled() ? "true" : "false");
		channel.setProperty("netcaster.updateFreq", m_Frequency + "");
	}
	
	/**
	 * Returns label and command pairs: an update toggle chosen by whether an update is running,
	 * Delete only when deletable, a "-" entry with an empty command, then Properties. The array is
	 * sized 4 or 3 to match.
	 */
	public String[][] getMenuItems() {
		String[][] items;
		if (isDeletable()) items = new String[4][2];
		else items = new String[3][2];
		int i = 0;
		// While an update is running, the first entry offers to stop it.
		if (m_Status == SiteData.SITE_UPDATING) {
			items[i][0] = "Stop Update";
			items[i++][1] = "update_stop";
		}
		else {
			items[i][0] = "Start Update";
			items[i++][1] = "update_start";
		}
		if (isDeletable()) {
			items[i][0] = "Delete";
			items[i++][1] = "delete";
		}
		items[i][0] = "-";
		items[i++][1] = "";
		items[i][0] = "Properties";
		items[i++][1] = "props";
		return items;
	}

	/**
	 * Handles only the two update commands and passes every other command to the superclass.
	 */
	public void processMenuItem(String command) {
		if (command.compareTo("update_start") == 0) {
			update();
			return;
		}
		if (command.compareTo("update_stop") == 0) {
			cancelUpdate();
			return;
		}
		super.processMenuItem(command);
	}

	/**
	 * Registers this item with the master timer's scheduler before the superclass handles the
	 * addition.
	 */
	public void added(CategoryData cData, boolean startup) {
    	NSTimer.master.add(Const.scheduler, 0, this);
		super.added(cData, startup);
	}

	public void remove() {
    	NSTimer.master.remove(Const.scheduler, this);
	}

	/**
	 * Unregisters from the scheduler before the superclass runs, then removes the channel itself
	 * once the privilege target is enabled.
	 */
	public void deleted(CategoryData cData) {
   		remove();
		super.deleted(cData);
    	PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
    	if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) pm.enablePrivilege(t);
    	}
		DebugManager.println("DELETE: " + channel);
		channel.remove();
	}

	public void update() {
    	DebugManager.println("UPDATE: " + channel);
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) pm.enablePrivilege(t);
		}            
		// The status is set to updating before the request; setStatus sets it back to idle when a
		// finishing code arrives.
		setStatus(SiteData.SITE_UPDATING);
		channel.update();
	}

	/**
	 * Follows the same sequence as update but asks the channel for its automatic update.
	 */
	public synchronized void autoUpdate() {
    	DebugManager.println("enter AUTO UPDATE: " + channel);
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) pm.enablePrivilege(t);
		}            
		setStatus(SiteData.SITE_UPDATING);
		channel.autoUpdate();
	}

	/**
	 * A stored -7 means no explicit frequency, so the channel's update frequency is returned; any
	 * other value is returned unchanged.
	 */
	public int getFrequency() {
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) pm.enablePrivilege(t);
		}            
    	DebugManager.println("UPDATE active FREQ: " + channel.getActiveFrequency());
    	DebugManager.println("UPDATE inactive FREQ: " + channel.getInactiveFrequency());
    	DebugManager.println("UPDATE update FREQ: " + channel.getUpdateFrequency());
    	DebugManager.println("UPDATE FREQ: " + m_Frequency);
    	if (m_Frequency == -7) return channel.getUpdateFrequency();
    	return m_Frequency;
	}

	public void cancelUpdate() {
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) pm.enablePrivilege(t);
		}            
		channel.cancel();
	}
		
	/**
	 * Records the raw status text, then does nothing more while the applet is closing. Repeated
	 * busy codes, such as STARTING followed by UPDATING, call animateGo only once. Finishing
	 * codes, including errors and cancellation, clear bInitialDownload, stop the animation if it
	 * was started, and set the item idle. Other codes only record the text.
	 */
	public void setStatus(String statusStr, int status) {	
		this.status = statusStr;
		if (ConstPR4.bClosing) return;
		DebugManager.println("STATUS: " + channel.getName() + "=" + statusStr);
		JSObject win;
		win = JSObject.getWindow(m_Applet);
		switch(status) {
			// these codes start the busy animation
			case CastanetConstants.CASTANET_CHANNEL_REPAIRING:
			case CastanetConstants.CASTANET_CHANNEL_NOTIFYING:
			case CastanetConstants.CASTANET_CHANNEL_STARTING:
			case CastanetConstants.CASTANET_CHANNEL_STOPPING:
			case CastanetConstants.CASTANET_CHANNEL_KILLING:
			case CastanetConstants.CASTANET_CHANNEL_SUBSCRIBING:
			case CastanetConstants.CASTANET_CHANNEL_UPDATING:
			case CastanetConstants.CASTANET_REQUEST_QUEUED:
				if (!gotStatusBarStart) {
					gotStatusBarStart = true;
					// The flag flips even when there is no view, so the later stop call stays
					// paired with this start.
					JSObject[] args = new JSObject[1];
					if (m_ItemView != null) {
						args[0] = m_ItemView;
						win.call("animateGo", args);
					}
				}
				break;
			// these codes stop the busy animation and mark the item ready
			case CastanetConstants.CASTANET_CHANNEL_LISTED:
			case CastanetConstants.CASTANET_CHANNEL_UNSUBSCRIBED:
			case CastanetConstants.CASTANET_CHANNEL_SUBSCRIBED:
			case CastanetConstants.CASTANET_CHANNEL_RUNNING:
			case CastanetConstants.CASTANET_CHANNEL_REMOVED:
			case CastanetConstants.CASTANET_REQUEST_DONE:
			case CastanetConstants.CASTANET_REQUEST_ERROR:
			case CastanetConstants.CASTANET_REQUEST_CANCELLED:
				bInitialDownload = false;
				if (gotStatusBarStart) {
					gotStatusBarStart = false;
					JSObject[] args = new JSObject[1];
					if (m_ItemView != null) {
						args[0] = m_ItemView;
						win.call("animateStop", args);
					}
				}
				setStatus(SiteData.SITE_IDLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards progress percentages to the page's animatePercent. The done event stops the
	 * animation, marks the item updated and refreshes its indicator, but only while the shared
	 * flag is set. If a finishing status in setStatus has already cleared the flag, this event
	 * changes nothing.
	 */
	public void setProgress(ProgressInfo p, int progress) {
		DebugManager.println("PROGRESS: " + p);
		JSObject win = JSObject.getWindow(m_Applet);
		int percent = p.getPercentage();
		switch(progress) {
			case CastanetConstants.CASTANET_PROGRESS_START:
				// Only the first progress event starts the animation. Update and percent events always push
				// the percentage.
				if (!gotStatusBarStart) {
					gotStatusBarStart = true;
					Object[] args = new Object[2];
					if (m_ItemView != null) {
						args[0] = m_ItemView;
						args[1] = new Integer(percent); 
						win.call("animatePercent", args);
					}
				}
				break;
			case CastanetConstants.CASTANET_PROGRESS_UPDATE:
			case CastanetConstants.CASTANET_PROGRESS_PERCENT: {
				Object[] args = new Object[2];
				if (m_ItemView != null) {
					args[0] = m_ItemView;
					args[1] = new Integer(percent); 
					win.call("animatePercent", args);
				}
				break;
			}
			case CastanetConstants.CASTANET_PROGRESS_DONE:
				if (gotStatusBarStart) {
					gotStatusBarStart = false;
					JSObject[] args = new JSObject[1];
					if (m_ItemView != null) {
						args[0] = m_ItemView;
						win.call("animateStop", args);
					}
					setState(STATE_UPDATED);
					updateLEDImage(false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Stops the channel and drops the timer registration; unlike deleted, it leaves the channel in
	 * place.
	 */
	public void close() {
		channel.stop(); 
		DebugManager.println("Closing a Castanet Item");
		remove();
	}

	/**
	 * A null value reaches the superclass without changing state, and any non-null value marks a
	 * critical error. The indicator image is refreshed either way.
	 */
	public synchronized void setError(String val) {
		super.setError(val);
		if (val != null) setState(STATE_CRITICAL_ERROR);
		updateLEDImage(false);
	}

	/**
	 * Removes and re-adds this item on the scheduler; skipped while the applet is closing.
	 */
	public void updateProps() {
		if (!ConstPR4.bClosing) {
			NSTimer.master.remove(Const.scheduler, this);
    		NSTimer.master.add(Const.scheduler, 0, this);
    	}
	}

	/**
	 * During the first download it shows a localized error through the page's selector frame and
	 * returns without starting. Otherwise it starts the channel using the same query rules as the
	 * URL constructor.
	 */
	public void openCastanetURL(String url) {
		if (bInitialDownload) {
			DebugManager.println("INITIAL DOWNLOAD ERROR: " + channel);
			JSObject win = JSObject.getWindow(m_Applet);
	    	ResourceBundle bundle =
	    		ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");
			win.eval("parent.selector.showError('"
						+ bundle.getString("This channel can not be opened during the initial update.")
						+ "');");

			return;
		}
		DebugManager.println("STARTING: " + channel);
		String params = "start";
        int idx = m_URL.indexOf('?');
        if (idx >= 0) {
        	params = m_URL.substring(idx + 1);
        }
        if (params.startsWith("start,")) {
        	params = params.substring(6);
        	Vector v = new Vector();
        	StringTokenizer tok = new StringTokenizer(params, ","); 
        	while(tok.hasMoreTokens()) { 
        		v.addElement(tok.nextToken());
        	} 
      	  	String[] list = new String[v.size()];
      	  	v.copyInto(list);
	        channel.start(list);
        } else {
	        channel.start();
        }
	}
	
	/**
	 * Shared Castanet workspace taken from the applet's manager; loadData looks up transmitters
	 * through it.
	 */
	CastanetWorkspace ws;
	CastanetTransmitter transmitter;
	CastanetChannel channel;
	/**
	 * Last raw status text passed to setStatus.
	 */
	String status;
	boolean bInitialDownload = false;	
	/**
	 * Once true, setCastanetProps returns immediately. The restore constructor sets it before
	 * loading.
	 */
	private boolean bGotProps = false;
	private boolean gotProgressStart = false;
	/**
	 * True while the page animation runs. setStatus and setProgress share it so that animate start
	 * and stop calls pair up.
	 */
	private boolean gotStatusBarStart = false;
}
