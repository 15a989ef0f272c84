package netscape.netcast.application;

import java.applet.Applet;
import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.net.Cache;
import netscape.security.AppletSecurity;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * Channel<BR> 
 *
 * Handles Channel data
 *
 * @see DataItem
 */
public class SiteData extends DataItem implements UpdateParent
{
    // Update Status variables set in m_Status
    // Errors
    final static int SITE_ERROR = -2;
    final static int SITE_INACTIVE = -1;
    // Success, or normal idle state
    final static int SITE_IDLE = 0;
    // Active State
    final static int SITE_UPDATING = 1;

    /**
     * Maximum number of updates allowed to run at once across all channels; read once when the
     * class loads, so a changed preference takes effect only on restart. A non-numeric value
     * throws here.
     */
    static int UPDATE_MAX = Integer.parseInt(NCPrefsManager.GetData("netcaster.updateMax", "2"));

    final static long PERM_SD_INSITE = 0x2000;

    // variables
    private static int m_NumUpdates = 0;
    protected String m_CacheName;
    protected String m_CacheFileName;

    protected Cache m_Cache;
    protected int m_Depth;

    private HTMLCrawler crawler;

    private boolean StopProgressBar = true;

    /**
    * Constructor.
    *
    *
    * @param parent      <CODE>Applet</CODE>
    */
    public SiteData (Applet parent) {
        m_Applet = (ConstPR4) parent;
        m_Status = SITE_INACTIVE;
        m_Type = POLLED_CHANNEL;
        m_Frequency = -1;
        m_UpdateTime = -1;
        m_LastUpdate = 0L;
        m_State = STATE_NONE;
    }

     /**
     * Constructor.
     *
     *
     * @param parent      <CODE>Applet</CODE>
     * @param dataName    name of the data to load
     */
    public SiteData (Applet parent, String dataName) {
        m_State = STATE_NONE;
        m_Status = SITE_INACTIVE;
        m_Applet = (ConstPR4) parent;
        loadData(dataName);
    }

    /**
     * Returns depth.
     * 
     * @return int
     */
    public int getDepth() {
        return m_Depth;
    }

    /**
     * Sets the depth.
     * @param depth The depth to set
     */
    public void setDepth(int depth) {
        m_Depth = depth;
    }

    /**
     * Returns <CODE>true</CODE> if crawling IN site, otherwise
     * <CODE>false</CODE>.
     * 
     * @return <CODE>boolean</CODE>
     */
    public boolean crawlInSite() {
        // The in-site crawl flag is one bit (0x2000) in m_Permissions; the other bits are left
        // alone.
        if ((m_Permissions & PERM_SD_INSITE) == 0) return false;
        else return true;
    }

    /**
     * Sets a flag that pages should be searched for links to
     * items on the same site: That is the server host name
     * should match.
     * @param canCrawl The flag to set
     */
    public void setCrawlInSite(Boolean canCrawl) {
        if (canCrawl.booleanValue()) m_Permissions |= PERM_SD_INSITE;
        else m_Permissions &= ~PERM_SD_INSITE;
    }
    
    /**
     * Returns the number of updates currently running.
     */
    public synchronized int getNumUpdates() {
        return m_NumUpdates; 
    }

    /**
     * Adds the channel preference keys and their defaults.
     */
    protected int loadDataSetup(Vector keys, Vector defaults) throws IllegalArgumentException {
        
        int numElements = 0;
        String dataPrefix = getPrefsKey();

        numElements = super.loadDataSetup(keys, defaults);
        
        // Base class keys and defaults must pair one to one, since they are matched by index when
        // loaded.
        if (keys.size() != defaults.size()) {
            throw new IllegalArgumentException("Different count of preference keys and values");
        }
        
        // default update frequency
        keys.addElement(dataPrefix + ".updateFrequency");
        defaults.addElement("-1");
        
        // default time to update
        keys.addElement(dataPrefix + ".updateTime");
        defaults.addElement("-1");
        
        // Cache name
        keys.addElement(dataPrefix + ".cacheName");
        defaults.addElement(null);
        
        // Cache File Name
        keys.addElement(dataPrefix + ".cacheFilename");
        defaults.addElement(null);

        // Crawling Depth
        keys.addElement(dataPrefix + ".depth");
        defaults.addElement("1");

        // Max Size
        keys.addElement(dataPrefix + ".maxSize");
        defaults.addElement("0");

        // Start Time
        keys.addElement(dataPrefix + ".startTime");
        defaults.addElement("0");

        // End Time
        keys.addElement(dataPrefix + ".endTime");
        defaults.addElement("0");

        // The 8 matches the number of key/default pairs added above; change both together.
        return numElements + 8;
    }

    /**
     * Copies loaded preference values into the fields.
     */
    protected void reflectLoadedData(String []keys, String []values) {
        String key;
        
        super.reflectLoadedData(keys, values);

        for (int i = 0; i < keys.length; i++) {
            // key name is the part after the last dot
            key = keys[i].substring(keys[i].lastIndexOf('.') + 1);
            if (key.compareTo("updateFrequency") == 0) {
               m_Frequency = Integer.parseInt(values[i]);
            } else if (key.compareTo("updateTime") == 0) {
               m_UpdateTime = Integer.parseInt(values[i]);
            } else if (key.compareTo("cacheName") == 0) {
                m_CacheName = values[i];
            } else if (key.compareTo("cacheFilename") == 0) {
                m_CacheFileName = values[i];
            } else if (key.compareTo("depth") == 0) {
                m_Depth = Integer.parseInt(values[i]);
            } else if (key.compareTo("maxSize") == 0) {
                m_MaxSize = Integer.parseInt(values[i]);
            } else if (key.compareTo("startTime") == 0) {
                m_StartTime = Integer.parseInt(values[i]);
            } else if (key.compareTo("endTime") == 0) {
                m_EndTime = Integer.parseInt(values[i]);
            }
        }
    }

    /**
     * Adds the channel preference keys and their current values.
     */
    protected int saveDataSetup(Vector keys, Vector values) throws IllegalArgumentException {
        
        int numElements = 0;
        String dataPrefix = getPrefsKey();
        
        numElements = super.saveDataSetup(keys, values);
        
        if (keys.size() != values.size()) {
            throw new IllegalArgumentException("Different count of preference keys and values");
        }

        // update frequency
        keys.addElement(dataPrefix + ".updateFrequency");
        values.addElement("" + m_Frequency);
        
        keys.addElement(dataPrefix + ".updateTime");
        values.addElement("" + m_UpdateTime);
        
        // cache name
        keys.addElement(dataPrefix + ".cacheName");
        values.addElement(m_CacheName);
        
        // cache file name
        keys.addElement(dataPrefix + ".cacheFilename");
        values.addElement(m_CacheFileName);
        
        // Crawling Depth
        keys.addElement(dataPrefix + ".depth");
        values.addElement("" + m_Depth);

        // Max Size
        keys.addElement(dataPrefix + ".maxSize");
        values.addElement("" + m_MaxSize);

        // Start Time
        keys.addElement(dataPrefix + ".startTime");
        values.addElement("" + m_StartTime);

        // End Time
        keys.addElement(dataPrefix + ".endTime");
        values.addElement("" + m_EndTime);

        // Must match the 8 pairs added above and the keys read in reflectLoadedData.
        return numElements + 8;
    }


    /**
     * Returns menu item display name.
     * @return String[][]
     */
    public String[][] getMenuItems() {
        String items[][];
        int i = 1;


        // An extra row is needed for "Delete" when the item can be deleted; i then starts at 1
        // after the update entry.
        if (isDeletable()) items = new String[4][2];
        else items = new String[3][2];

	// The entry shows "Stop Update" while an update is running or a crawler still exists.
	if ((m_Status != SITE_UPDATING) && (crawler == null)) {
            items[0][0] = "Start Update";
            items[0][1] = "update_start";
	} else {
            items[0][0] = "Stop Update";
            items[0][1] = "update_stop";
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
     * Processes menu item.
     *
     * @param cmd String name
     */
    public void processMenuItem(String cmd) {
       	if (cmd.compareTo("update_start") == 0) {
	    update();
	} else if (cmd.compareTo("update_stop") == 0) {
	    cancelUpdate();
	} else {
	    super.processMenuItem(cmd);
	}
    }


    /**
     * Called when the channel is added to a category.
     *
     * @param parent  the category
     * @param loading true while loading saved data
     */
    public void added(CategoryData parent, boolean loading) {
        super.added(parent, loading);

        Date dateToday;
        
        // A channel without a saved cache gets a file name built from the current time in
        // milliseconds, e.g. "889876800000.db".
        if (m_CacheName == null || m_CacheFileName == null) {
            dateToday = new Date();
            m_CacheFileName = dateToday.getTime() + ".db";
            m_CacheName = m_Name;
        }

        m_Cache = new Cache("//",m_CacheFileName,m_CacheName,
                            m_MaxSize);

        NSTimer.master.add(Const.scheduler, 0L, this);

        // m_NumItems counts channels; while not loading, the new channel is saved under index
        // count-1 and the count is stored as count-1, so the stored count lags one behind the
        // in-memory counter.
        DataItem.m_NumItems++;
        
        if (!loading) {
            NCPrefsManager.SaveData("netcaster.channel.count",
                                    (DataItem.m_NumItems - 1) + "");

            NCPrefsManager.SaveData("netcaster.channel.channel_" +
                                    (DataItem.m_NumItems - 1),
                                    getPrefsName());
        }
        
        if (!loading) {
            saveData("netcaster.channel");
        }
    }


    /**
     * Starts a scheduled update unless one is already running.
     */
    public synchronized void autoUpdate()
    {
	// When a Castanet environment is present and its network is disabled, no update is started.
	if (m_Applet.constManager.ws != null && 
	    m_Applet.constManager.ws.getEnvironment().networkEnabled() != true)
	    return;

        m_Cache = new Cache("//",m_CacheFileName,m_CacheName,
                            m_MaxSize);
        // Scheduled runs start only when no update is running and no crawler exists; the last
        // argument false separates them from user-started runs in update.
        if ((m_Status != SITE_UPDATING) && (crawler == null)) {

            this.crawler = new HTMLCrawler(m_URL, m_Cache, this, m_Depth,
                                           NCPrefsManager.GetData("profile.directory", "") +
                                           File.separator + "archive" + File.separator + 
                                           m_CacheFileName, m_MaxSize, crawlInSite(), false);
            PrivilegeManager pMgr = AppletSecurity.getPrivilegeManager();
            Target t = Target.findTarget( "Netcaster", PrivilegeManager.getSystemPrincipal() );
                
            // Raising the crawler thread's priority needs the "Netcaster" system privilege; it is
            // reverted right away so the privilege is held only for setPriority.
            pMgr.enablePrivilege( t );
            crawler.setPriority(Thread.MIN_PRIORITY);
            pMgr.revertPrivilege( t );
            crawler.start();
                
        }
        
    }
    /**
     * Starts an update requested by the user.
     */
    public void update()
    {
	if (m_Applet.constManager.ws != null && 
	    m_Applet.constManager.ws.getEnvironment().networkEnabled() != true)
	    return;

	// Multiple updates for same object, also while a scheduled crawler waits to start
        if (m_Status == SITE_UPDATING || crawler != null) return;

        m_Status = SITE_UPDATING;
        this.crawler = new HTMLCrawler(m_URL, m_Cache, this, m_Depth,
                                       NCPrefsManager.GetData("profile.directory", "") +
                                       File.separator + "archive" + File.separator + 
                                       m_CacheFileName, m_MaxSize, crawlInSite(), true);
        
        PrivilegeManager pMgr = AppletSecurity.getPrivilegeManager();
        Target t = Target.findTarget( "Netcaster", PrivilegeManager.getSystemPrincipal() );
        
        pMgr.enablePrivilege( t );
        crawler.setPriority(Thread.MIN_PRIORITY);
        pMgr.revertPrivilege( t );
        crawler.start();
    }


    /**
     * Update procedure called when update process is started
     */
    public void updateStarted() {
        JSObject args[] = new JSObject[1];

        m_Status = SITE_UPDATING;
        setLastUpdate(System.currentTimeMillis());
        if (m_ItemView != null && m_Applet != null) {
            JSObject win = JSObject.getWindow(m_Applet);
            args[0] = m_ItemView;
            win.call("animateGo",args);
        }

        // The time is set twice, before and after the JavaScript call; the later value is the one
        // kept.
        setLastUpdate(System.currentTimeMillis());
    }

    /**
     * Update procedure called when update process exits
     */
    public synchronized void updateComplete(int err) {
        m_Status = SITE_IDLE;
        // Balances the increment made in canICrawl; this relies on the crawler having called
        // canICrawl once before it reports completion.
        synchronized (SiteData.class) {
            m_NumUpdates--;
        }
        crawler = null;


	// StopProgressBar is false only after cancelUpdate; the cancelled run then skips state, error
	// and animation changes and only re-arms the flag for the next update.
	if (StopProgressBar) {	
	    if (err == HTMLCrawler.NEW_DATA) {
		setState(STATE_UPDATED);
		setError(null);
	    }
	    else if (err == HTMLCrawler.OLD_DATA) {
		setError(null);
	    }			
	    else {
		ResourceBundle _res = ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");
		setState(STATE_ERROR);
		
		switch (err) {
		case HTMLCrawler.CACHE_FULL:
		    setError(_res.getString("Cache size error"));
		    break;
		case HTMLCrawler.INVALID_DEPTH:
		    setError(_res.getString("depth value error"));
		    break;
		case HTMLCrawler.SITE_NOT_ALLOWED:
		    setError(_res.getString("robots error"));
		    break;
		case HTMLCrawler.INVALID_URL:
		    setError(_res.getString("site down error"));
		    break;
		default:
		    setError(null);
		}
	    }
	    
	    if (m_ItemView != null && m_Applet != null) {
		JSObject win = JSObject.getWindow(m_Applet);
		JSObject args[] = new JSObject[1];
            
		args[0] = m_ItemView;
		win.call("animateStop",args);
	    }
	}
	else
	    StopProgressBar = true;
    }

    
    /**
     * Stops any running update and unschedules the channel.
     */
    public void remove() {
        cancelUpdate();
        NSTimer.master.remove(Const.scheduler, this);
    }
    
    /**
     * Called when the channel is deleted; removes its cache and archive.
     */
    public void deleted(CategoryData parent) {
        remove();
        // remove already calls cancelUpdate; the second call does nothing once m_Status is no
        // longer SITE_UPDATING.
        cancelUpdate();
        super.deleted(parent);
        
        NCPrefsManager.SaveData("netcaster.channel.count",
                                (--DataItem.m_NumItems) + "");
        
        // Deleting the cache and archive files needs the "Netcaster" privilege. The archive file is
        // the crawler's link list: the path given to HTMLCrawler, ".db" replaced by ".dat".
        PrivilegeManager.enablePrivilege( "Netcaster" );
        m_Cache = new Cache("//",m_CacheFileName,m_CacheName,
                            m_MaxSize);
        m_Cache.delete();
	// also delete archive file
        File tempfile = new File(NCPrefsManager.GetData("profile.directory", "")
				 + File.separator + "archive" + File.separator + 
				 m_CacheFileName.substring(0, m_CacheFileName.length() - 3) + ".dat");
	if (tempfile != null)
	    tempfile.delete();	
	tempfile = null;
    }
    
    /**
     * Reschedules the channel after its properties changed.
     */
    public void updateProps() {
        // Remove, then add, so the channel ends up with a single timer entry using the new
        // properties.
        NSTimer.master.remove(Const.scheduler, this);
        NSTimer.master.add(Const.scheduler, 0L, this);
    }
    
    /**
     * Unschedules the channel and closes its cache.
     */
    public void close() {
        remove();
        m_Cache = new Cache("//",m_CacheFileName,m_CacheName,
                            m_MaxSize);
        m_Cache.close();
        super.close();
    }

    /**
     * Sets error message.
     *
     * @param msg String
     */
    public synchronized void setError(String msg) {
        super.setError(msg);
        
        // A non-null message also puts the item into error state -1; a null message leaves the
        // state unchanged.
        if (msg != null)
            setState(STATE_ERROR);
        
        updateLEDImage(false);
    }
    
    /**
     * Stops a running update.
     */
    public void cancelUpdate() {
	if (m_Status == SITE_UPDATING) {
	    // Cleared before stopping so that the updateComplete from this crawler leaves the state as
	    // it is and does not run animateStop a second time.
	    StopProgressBar = false;
	    if (m_ItemView != null && m_Applet != null) {
		JSObject win = JSObject.getWindow(m_Applet);
		JSObject args[] = new JSObject[1];
		
		args[0] = m_ItemView;
		win.call("animateStop",args);
	    }
	    // Assumes crawler is set whenever m_Status is SITE_UPDATING; update sets both together.
	    crawler.setStopUpdate();
	}
    }
    
    /**
     * test to see if this site can be crawled now
     */
    public static synchronized boolean canICrawl(boolean forceUpdate) {
        boolean okToUpdate = false;
        
        // forceUpdate bypasses the limit but still increments the counter, so the count can exceed
        // UPDATE_MAX; every true return must be matched by one updateComplete, which decrements
        // it.
        if ((m_NumUpdates < UPDATE_MAX) || forceUpdate) {
            // crawl if # updates are less than the max
            // or you are forcing this update
            okToUpdate = true;
            m_NumUpdates++;
        }
        else
            okToUpdate = false;
        
        return okToUpdate;
    }

    /**
     * Opens the channel cache.
     */
    public void openCache() {
        m_Cache = new Cache("//",m_CacheFileName,m_CacheName,
                            m_MaxSize);
    }
    
    /**
     * Clears the channel cache.
     */
    public void clearCache() {
        PrivilegeManager.enablePrivilege( "Netcaster" );
        m_Cache = new Cache("//",m_CacheFileName,m_CacheName,
                            m_MaxSize);
        m_Cache.clear();
    }
}
