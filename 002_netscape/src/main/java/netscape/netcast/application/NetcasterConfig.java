/*
 * Performs first-run and upgrade setup of the application's prefs and files, and checks a fixed
 * expiration date. run finds the profile's archive directory, records the current version pref,
 * and returns early when the recorded version already matches; otherwise getAdminCacheJAR locates
 * admin.jar at the applet code base, and upgrade unpacks it into the archive directory and writes
 * default container and channel prefs through NCPrefsManager batch calls. Progress is shown by
 * calling showSplashText in the page, and getArchiveDir and getAdminCacheJAR set the fields that
 * the later steps read, so they must run first.
 */
package netscape.netcast.application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

public class NetcasterConfig 
{
  /**
   * Set by getAdminCacheJAR: 1 for Windows, 2 for Mac, 3 for any other system, and 0 until then.
   */
  private int     platform;
  private static String VERSION_STRING = "1.0";
  /**
   * Install directory in file-path form, keeping the trailing slash of the code base so file names
   * are appended directly.
   */
  private String   installDir;
  private File     archiveDir;
  private File     adminCacheJAR;
   
  private Const    parent;
  
  public NetcasterConfig(Const c)
  {
    super();
    parent = c;
  }

  public boolean netcasterExpired()
  {
  	Date  now = new Date();
  	// The deprecated Date constructor takes the year as an offset from 1900 and a zero-based
  	// month.
  	Date  expiration = new Date(98,0,1);

	PrivilegeManager.enablePrivilege("Netcaster");
	
	if (now.after(expiration))
	{
		JSObject window = JSObject.getWindow(parent.applet);

		// Expired
		System.out.println("This version of Netcaster has expired");
		window.eval("showExpiration()");
		return true;
	}
	else {
		// Calculate 2 weeks till expiration date
		Calendar	exp = Calendar.getInstance();
		exp.setTime(expiration);

		// Get formatted date
		DateFormat value = DateFormat.getDateInstance();
		value.setCalendar(exp);
		String dateStr = value.format(exp.getTime());
		
		// The warning period starts 14 days before expiration; dateStr was formatted before this
		// shift, so the message shows the expiration date itself.
		exp.add(Calendar.DATE, -14);

		if (now.after(exp.getTime())) {
			// Whine
			JSObject window = JSObject.getWindow(parent.applet);
			System.out.println("Warning: This version of Netcaster will expire on " + dateStr);
			window.eval("whineExpiration('" + dateStr + "')");
		}
	}

	return false;
  }
  
  public void run()
  {    
    String           PREF_VERSION = "netcaster.version";
    String           version;
    
    // Without a profile archive directory nothing is configured and no splash text is shown.
    if (!getArchiveDir()) return;
    
    // show status
      JSObject window = JSObject.getWindow(parent.applet);
      window.eval("showSplashText(3);");
      
    // The old version is read before the new one is saved, so this value decides between the early
    // return and the upgrade path.
    version = NCPrefsManager.GetData(PREF_VERSION, (String)null);
    NCPrefsManager.SaveData(PREF_VERSION, VERSION_STRING);
    Const.SetVersionString(VERSION_STRING);
    
    if ((version != null) && (version.equals(VERSION_STRING))) {
    	// show status
      window.eval("showSplashText(5);");
      String channel = NCPrefsManager.GetData("netcaster.defaultChannel","");
      if (System.getProperty("os.name").startsWith("Win")) {
        // If the default channel pref still holds the value that addDefaultChannel writes, Windows
        // systems get it replaced with Netscape_Channel.
        if (channel.equals("(T:C++ Font CVS:1.14)")) {
            NCPrefsManager.SaveData("netcaster.defaultChannel", "Netscape_Channel");
          }
      }
      return;
    }

    // getAdminCacheJAR sets installDir, platform and adminCacheJAR, which showAnimation,
    // addDefaultChannel and installAdminCache read; the version pref is already saved when this
    // returns early, so a later run takes the matching-version path.
    if (!getAdminCacheJAR())
    {
    	// show status
      window.eval("showSplashText(5);");
      return;
    }  

    // Only a run with no recorded version adds the default channel, and the animation is skipped
    // on platform 3.
    if (version == null)
    {
      DebugManager.println("NetcasterConfigurator::firstRun version = " +version);
      if (platform != 3) showAnimation();
      addDefaultChannel();
    }

    upgrade(version);
    // show status
    window.eval("showSplashText(5);");
    
  }

  
  public void showAnimation()
  {
    JSObject window = JSObject.getWindow(parent.applet);      
    // Rewrites the path into the form the page expects, with backslashes turned into slashes and
    // colons into bars, so C:/Net/ncstart\ncstart.htm becomes C|/Net/ncstart/ncstart.htm.
    String fullPath = new String(installDir+ "ncstart" +File.separator +"ncstart.htm");
    	fullPath = fullPath.replace('\\', '/');
    	fullPath = fullPath.replace(':','|');
    window.eval("showAnimation('" +fullPath +"')");    
    
  }
  

  private void addDefaultChannel()
  {
    String           PREF_COUNT = "netcaster.channel.count";
    String           PREF_BASE = "netcaster.channel.channel_";
    String           PREF_PREFIX = "netcaster.channel.";
    String           cookie;
    int              count;

    // The new channel takes the next number after the stored count; with no count pref the default
    // "0" makes it channel_1, and non-numeric text makes parseInt throw.
    cookie = NCPrefsManager.GetData(PREF_COUNT, "0");
    count = Integer.parseInt(cookie);

    // Eighteen key and value pairs, one per assignment below; adding a pref needs larger arrays.
    String[]          pref_data = new String[18];
    String[]          pref_value = new String[18];
    int               index = 0;


    pref_data[index] = PREF_COUNT;
    pref_value[index++] = new String("")+(++count);

    // These keys follow the netcaster.channel layout that GetChannelsOfType reads for the type
    // channel: the count, channel_N naming the channel, and per-name fields under
    // netcaster.channel.Netscape_Channel.
    pref_data[index] = PREF_BASE+String.valueOf(count);
    pref_value[index++] ="Netscape_Channel";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.url";
    pref_value[index++] = "http://channels.example/channel/index.html";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.description";
    pref_value[index++] = "The Netscape Channel";
    
    pref_data[index] = PREF_PREFIX+"Netscape_Channel.mode";
    if (platform == 3) {
                     pref_value[index++] = "webtop";
                   }   else pref_value[index++] = "full";
                   
    pref_data[index] = PREF_PREFIX+"Netscape_Channel.lastUpdate";
    pref_value[index++] = "0";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.type";
    pref_value[index++] = "1";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.name";
    pref_value[index++] = "Netscape Channel";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.updateFrequency";
    pref_value[index++] = "1440";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.updateTime";
    pref_value[index++] = "-1";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.cacheName";
    pref_value[index++] = "Netscape Channel";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.cacheFilename";
    pref_value[index++] = "netscape.db";

    // set default max cache size
    pref_data[index] = PREF_PREFIX+"Netscape_Channel.maxSize";
    pref_value[index++] = "5120000";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.depth";
    pref_value[index++] = "1";

    // set default start, end times and update permissions
    pref_data[index] = PREF_PREFIX+"Netscape_Channel.startTime";
    pref_value[index++] = "0";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.endTime";
    pref_value[index++] = "0";

    pref_data[index] = PREF_PREFIX+"Netscape_Channel.permissions";
    // Permission flags are combined with bitwise OR and stored as the decimal text of the result.
    pref_value[index++] = new String("")+(DataItem.PERM_SCHEDULED|DataItem.PERM_DELETABLE|DataItem.PERM_EDITABLE);

    // default channel preference
    pref_data[index] = "netcaster.defaultChannel";
    pref_value[index++] = "(T:C++ Font CVS:1.14)";    
    
    NCPrefsManager.SetBatchData(pref_data,pref_value);
    
  }

  //
  //  upgrade(final String version)
  //
  //  ret=true: changes were made
  //
  private boolean upgrade(final String version)
  {
    boolean upgraded = false;

    // The admin cache is unpacked and its prefs written on every call, whatever the version.
    installAdminCache();

    //
    //  no 1.0 version recorded yet: add the finder and
    //  my channels containers if no container is set up
    //
    if (version==null || version.indexOf("1.0")==-1) {
      upgraded = true;
      System.out.println("Upgrading from earlier version.");
      
      // Containers are added only when container_1 is empty, so a profile that already has
      // containers keeps them.
      if (NCPrefsManager.GetData("netcaster.containers.container_1","").length() == 0) {
        String[] keys = new String[6];
        String[] vals = new String[6];

        // default container
        keys[0] = "netcaster.containers.container_1";
        // Values use the id;name;description;url form that LoadChannelList splits, and the finder
        // URL keeps its quotes there.
        vals[0] = "-3;finder;Channel Finder;\'http://channels.example/finder/9708/container/index.html\'";
        // finder container options
        keys[1] = "netcaster.containers.finder.permissions";
        vals[1] = new String("")+(0L);

        // channels
        keys[2] = "netcaster.containers.container_2";
        vals[2] = "1;channel;My Channels;";
        keys[3] = "netcaster.containers.channel.permissions";
        vals[3] = new String("")+(DataItem.PERM_SCHEDULED|DataItem.PERM_DELETABLE|DataItem.PERM_EDITABLE|CategoryData.PERM_ADD_ITEMS|CategoryData.PERM_REMOVE_ITEMS);
        keys[4] = "netcaster.defaultContainer";
        vals[4] = "channel";           
        // the two containers above, as LoadChannelList counts them
        keys[5] = "netcaster.containers.count";
        vals[5] = "2";

        NCPrefsManager.SetBatchData(keys,vals);

        // Platform 3 is the non-Mac, non-Windows case set by getAdminCacheJAR.
        if (platform == 3) {
				  //  always check for updates 1 at a time
          NCPrefsManager.SaveData("netcaster.updateMax","1");
        }
      }        
    }

    return upgraded;
  }

  private void installAdminCache()
  {
    long			total = 0;
    ZipFile			zipFile = null;
 	File			zipEntryFile;		
    BufferedInputStream	jarInput; 
  	BufferedOutputStream	expandedOutput; 

	DebugManager.println("NetcasterConfigurator::install");
    JSObject window = JSObject.getWindow(parent.applet);      
	window.eval("showSplashText(4);");
	// get ready to do unzip operations
    String[] keys = new String[15];
    String[] vals = new String[15];
    
    
    PrivilegeManager.enablePrivilege("UniversalFileAccess");
    try{
          zipFile = new ZipFile(adminCacheJAR);
    	}
    catch (IOException e)
      {
      	DebugManager.println("NetcasterConfigurator::install IOException thrown");
        e.printStackTrace();
      }
	// If the ZipFile could not be opened, nothing is unpacked and the prefs below are still written.
	Enumeration	zipEntryList = (zipFile != null) ? zipFile.entries() : new Vector().elements();
	
	// unzip into archive
	while (zipEntryList.hasMoreElements()) {
		ZipEntry	next = (ZipEntry) zipEntryList.nextElement();
		
		try
		{
		// Each entry name is resolved under the archive directory, and an entry whose canonical
		// path lands outside it is skipped.
		zipEntryFile = new File(archiveDir.toString()+File.separator+next.getName());
		if (!isInsideDir(archiveDir, zipEntryFile))
		{
			DebugManager.println("NetcasterConfigurator::install skipping entry " +next.getName());
			continue;
		}
        jarInput = new BufferedInputStream(zipFile.getInputStream(next), 512); 
      	expandedOutput = new BufferedOutputStream(new FileOutputStream(zipEntryFile), 512);
	
        // Bytes are copied one at a time through 512-byte buffers; the EOFException thrown after
        // closing the output goes straight to the handler that adds the entry's size to total.
        try
        { 
			for (;;)
			{
	  			int b = jarInput.read();
	  			if (b == -1)
	    			break;
	  			expandedOutput.write(b);
			}
          	expandedOutput.close();
          	throw new EOFException();
        }
    	catch (EOFException ex) // Expected - add size to total
    	{
    		total = total + next.getSize();
    	}
		}
	catch (IOException e)
      {
      	// A failure on one entry is printed and the loop moves on to the next entry.
      	DebugManager.println("NetcasterConfigurator::install IOException thrown");
        e.printStackTrace();
      }
	}
	// add AdminCache channel to pref

                   
    keys[0] = "netcaster.NetcasterAdmin.url";
    vals[0] = "http://channels.example/finder/9708/container/index.html";

    keys[1] = "netcaster.NetcasterAdmin.description";
    vals[1] = "NetcasterOfflineAdminData";

    keys[2] = "netcaster.NetcasterAdmin.mode";
    vals[2] = "webtop";
        
    keys[3] = "netcaster.NetcasterAdmin.lastUpdate";
    vals[3] = "0";
    
    keys[4] = "netcaster.NetcasterAdmin.type";
    vals[4] = "1";

    keys[5] = "netcaster.NetcasterAdmin.name";
    vals[5] = "NetcasterAdmin";

    keys[6] = "netcaster.NetcasterAdmin.updateFrequency";
    vals[6] = "1440";

    keys[7] = "netcaster.NetcasterAdmin.updateTime";
    vals[7] = "-1";
     
    keys[8] = "netcaster.NetcasterAdmin.cacheName";
    vals[8] = "Netcaster Admin Cache";

    keys[9] = "netcaster.NetcasterAdmin.cacheFilename";
    vals[9] = "admin.db";

    keys[10] = "netcaster.NetcasterAdmin.maxSize";
    vals[10] = "50000000";

    keys[11] = "netcaster.NetcasterAdmin.depth";
    vals[11] = "1";

    // set default start, end times and update permissions
    keys[12] = "netcaster.NetcasterAdmin.startTime";
    vals[12] = "0";

    keys[13] = "netcaster.NetcasterAdmin.endTime";
    vals[13] = "0";

    keys[14] = "netcaster.NetcasterAdmin.permissions";
    // The admin cache channel gets only the scheduled permission.
    vals[14] = new String("")+(DataItem.PERM_SCHEDULED);


  	// Setup batched data to write for the prefs    
    NCPrefsManager.SetBatchData(keys,vals); 
    	    	   
  }

  private boolean isInsideDir(File dir, File f) throws IOException
  {
    String base = dir.getCanonicalPath();
    String target = f.getCanonicalPath();
    // Appending a separator stops a sibling from matching: for base /p/archive the target
    // /p/archive2/x fails the prefix test while /p/archive/x passes.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  private boolean getArchiveDir() 
  {
  	String path;
  	String osName = new String();
    	  	  
  	// "ERROR" is the default for a missing pref; a missing pref, or one holding exactly that text,
  	// stops setup.
  	path = NCPrefsManager.GetData("profile.directory", "ERROR");
  	if (path.compareTo("ERROR") == 0) return false;
  	    	  	
  	osName = System.getProperty("os.name");

  	if (osName.startsWith("Mac")) 
    {
      JSObject window = JSObject.getWindow(parent.applet);      
       // On Mac the stored path is escaped and is decoded by the page's unescape function.
       String unEscapeCall = "unescape(\'"+path+"\')";
       path = (String)window.eval(unEscapeCall);
    } 
    
	
   	path = new String(path+File.separator+"archive");
   	
    archiveDir = new File(path);

    // Read permission need to check existence of file!
    PrivilegeManager.enablePrivilege("UniversalFileRead");
    DebugManager.println("NetcasterConfigurator::getArchiveDir archiveDir = " +archiveDir.toString() +" exists = " +archiveDir.exists());

  	// Only existence is checked; the directory is not created here.
  	return(archiveDir.exists());
  }

  private boolean getAdminCacheJAR()
  {
    String 		 osName;
    String		 path; 
    URL			 adminCacheURL;

	adminCacheURL = parent.applet.getCodeBase();
    osName = System.getProperty("os.name");
	path = adminCacheURL.toString();
    if (osName.startsWith("Mac")) 
    {
       // The scheme prefix of the code base URL is cut off, five characters of file: here and six
       // on Windows, where the slash after it goes too; there file:/C|/Net/ becomes C|/Net/ and
       // then C:/Net/.
       installDir = path.substring(5,(path.length()));
       JSObject window = JSObject.getWindow(parent.applet);      
       String unEscapeCall = "unescape(\'"+installDir+"\')";
       installDir = (String)window.eval(unEscapeCall);
       platform = 2;
    } 
    else if (osName.startsWith("Win")) 
    {
       installDir = path.substring(6,(path.length()));
       installDir = installDir.replace('|', ':');
       platform = 1;
    } 
    else 
    {
    	installDir = path.substring(5,(path.length()));
    	platform = 3;        
	}

    // Read permission need to check existence of file!
    PrivilegeManager.enablePrivilege("UniversalFileRead");

    // admin.jar is appended without a separator, relying on the trailing slash kept in installDir.
    adminCacheJAR = new File(installDir+"admin.jar");
     
    DebugManager.println("NetcasterConfigurator::getAdminCacheJAR adminCacheJAR = " +adminCacheJAR.toString() +" exists = " +adminCacheJAR.exists());
    
	return (adminCacheJAR.exists());
  }

    
}
