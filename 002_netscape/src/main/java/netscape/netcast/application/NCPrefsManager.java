/*
 * Reads and writes the browser's preferences for the channel application by calling JavaScript
 * functions in the applet's page window, passing pref keys and values as string arrays. Initialize
 * must run first: it stores the applet and the window object, and every method that checks the
 * applet throws IllegalStateException until then. LoadChannelList rebuilds a container tree from
 * the 1-based netcaster.containers.container_N prefs, and SaveChannelList writes the same layout
 * back, either directly or on a low-priority thread through threadedSaveChannelList and run.
 * GetData, SaveData, the batch calls and DelPref are the single-key and array forms that other
 * classes use for their own prefs.
 */
package netscape.netcast.application;

import java.applet.Applet;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public final class NCPrefsManager extends Thread 
{
	/**
	 * Set by Initialize; the initialization checks test this field for null.
	 */
	private static Applet	applet = null;
	/**
	 * Window object of the applet's page; every pref read, write and delete goes through a call on
	 * it to a named JavaScript function.
	 */
	private static JSObject	jsContext;
	/**
	 * List that run saves; set by threadedSaveChannelList just before the thread starts.
	 */
	private CategoryData	threadChannelType;
	
	/**
	 * Filled by LoadChannelList from the netcaster.defaultChannel pref, or empty when that pref is
	 * absent.
	 */
	static String	m_defaultChannelName;
	
	static final String		PREF_CHANNEL_BASE		= "netcaster.containers.container";
	static final String		PREF_CONTAINER_COUNT	= "netcaster.containers.count";
	static final String		GET_PREF_FUNCTION_STR	= "getNavigatorPrefStr";
	static final String		SET_PREF_FUNCTION_STR	= "setNavigatorPrefStr";
	static final String		DEL_PREF_FUNCTION		= "delNavigatorPref";
	
	
	/**
	 * Must be called before any other pref method, since they use the stored applet and window;
	 * calling it again replaces both.
	 */
	public static void Initialize(Applet ap)
	{
		applet = ap;
		jsContext = JSObject.getWindow(applet);
	}

	
	public static CategoryData LoadChannelList()
	{
			String 			cookieString = "";
			int				i, count;
			String			namestr;
			String			description; 
			CategoryData	cdata;
			StringTokenizer	tok;
			CategoryData	topLevel = null;
		

				if(applet == null)
					throw new IllegalStateException("Preferences not initialized");
	
				m_defaultChannelName = GetData("netcaster.defaultChannel", "");	
			
			    String[] callArray = new String[1];
			    
			   
			    callArray[0] = PREF_CONTAINER_COUNT;
			    
			    cookieString = (String) jsContext.call(GET_PREF_FUNCTION_STR, callArray);

				// The page function gives null or the text "undefined" for a missing pref, and
				// both mean no containers; any other non-numeric text makes parseInt throw
				// NumberFormatException.
				if ( cookieString != null && cookieString.equals( "undefined" ))
					count = 0;
				else if ( cookieString != null )
					count = Integer.parseInt(cookieString);
				else
					count = 0;
			
				topLevel = new CategoryData(applet, "Top_Level");
			
				
				// Container prefs are numbered from 1 to count, matching the i+1 keys that
				// SaveChannelList writes; an empty or missing entry is skipped, so gaps in the
				// numbering are tolerated.
				for(i = 1; i <= count; i++)
			 	{
			 		cookieString = GetData(PREF_CHANNEL_BASE + "_" + String.valueOf(i), "");
			 		if(cookieString.length() == 0) continue;
					// Each entry has the form id;name;description;url, so "1;channel;My Channels;"
					// gives id "1", name "channel", description "My Channels" and an empty URL,
					// because the trailing semicolon yields no further token.
					tok = new StringTokenizer(cookieString, ";");
					String containerID;		 
					
					if(tok.hasMoreElements())
						containerID = 	tok.nextToken();
					else
						containerID = "";
					 
					if(tok.hasMoreElements()) 
					{
						// Passing a delimiter set replaces the tokenizer's delimiters for later
						// calls too, which is why the next reads pass ";" again; quotes around the
						// name are stripped here, but the URL token keeps any quotes it has.
						namestr = tok.nextToken("\t\n\r;");
						
						if ( (namestr.startsWith("'") && namestr.endsWith("'")) ||
							 (namestr.startsWith("\"") && namestr.endsWith("\"")) )
						{
							namestr = namestr.substring(1,namestr.length()-1);
						}
					}
					else
						namestr = "";
					
					// Without a description token the name doubles as the description.
					if(tok.hasMoreElements()) description = tok.nextToken(";");
					else description = namestr;
	
					String channelURL;
					if(tok.hasMoreElements()) channelURL = tok.nextToken(";");
					else channelURL = "";

					cdata = new CategoryData(applet, namestr, description);

					cdata.LoadData(containerID, channelURL);
					
					// The container is attached to the top level before LoadItems loads its own
					// items.
					topLevel.addItem(cdata, true);
						
					cdata.LoadItems();
				} 
			 	
			return topLevel;
	}


	public static void SaveChannelList(CategoryData collection, boolean forCrashProtect) 
	{
			int				i, count;

			
				if(applet == null)
					throw new IllegalStateException("Preferences not initialized");
	
				// The count is written first; entries above the new count left by an earlier,
				// longer list stay in the prefs, but LoadChannelList never reads past the count.
				count = collection.size();
				
				String[] callArray = new String[2];
				callArray[0] = PREF_CONTAINER_COUNT;
				callArray[1] = count + "";
				// write
				jsContext.call(SET_PREF_FUNCTION_STR, callArray);
				
				for(i = 0; i < count; i++) 
				{	
				    Vector chType = collection.getVector();
				    callArray[0] = PREF_CHANNEL_BASE + "_" + String.valueOf(i+1);
				    // keyString supplies the id;name;description;url text that LoadChannelList
				    // parses, stored under the 1-based key.
				    callArray[1] = ((CategoryData)chType.elementAt(i)).keyString();
				    jsContext.call(SET_PREF_FUNCTION_STR, callArray);
					
					((CategoryData)chType.elementAt(i)).Save(forCrashProtect);
				}
	}


	/**
	 * Asks the browser to persist the prefs set so far; there is no initialization check, so
	 * before Initialize jsContext is null and this throws NullPointerException.
	 */
	public static void writePrefs() 
	{
		jsContext.eval("navigator.savePreferences();");
	}
	

	public static void GetChannelsOfType(String type, CategoryData cats) 
	{
			String 			cookieString, channelName;
			int				i, count;
			Integer			channeltype;
			DataItem		item;
						
				if(applet == null)
					throw new IllegalStateException("Preferences not initialized");
	
			    String[] callArray = new String[1];
			    
			    // For the type channel the keys read are netcaster.channel.count,
			    // netcaster.channel.channel_N giving each name, and netcaster.channel.<name>.type,
			    // the layout NetcasterConfig uses for its default channel.
			    callArray[0] = "netcaster."+type+".count";
			    // As in LoadChannelList, a null or "undefined" count means no channels.
			    cookieString = (String) jsContext.call(GET_PREF_FUNCTION_STR, callArray);
				
				if ( cookieString != null && cookieString.equals( "undefined" ))
					count = 0;
				else if ( cookieString != null )
					count = Integer.parseInt(cookieString);
				else
					count = 0;
				
 			 	for(i = 1; i <= count; i++)
			 	{
			 	
				    callArray[0] = "netcaster."+type+"."+type+"_"+String.valueOf(i);
					channelName = (String) jsContext.call(GET_PREF_FUNCTION_STR, callArray);
					// An index pref that is missing gives no item.
					if ( channelName == null || channelName.equals( "undefined" ))
					{
						continue;
					}
					
					String prefix = "netcaster." + type + "." + channelName;
				    callArray[0] = prefix + ".type";
				    cookieString = (String) jsContext.call(GET_PREF_FUNCTION_STR, callArray);
				    
					// A missing, "undefined" or non-numeric type value falls back to 0; a parse
					// failure is only printed.
					if ( cookieString != null && cookieString.equals( "undefined" ))
						channeltype = new Integer(0);
					else
					{
						channeltype = new Integer(0);
						try
						{
							if( cookieString != null )
								channeltype = new Integer( cookieString );
					    }
					    catch( NumberFormatException e )
					    {
					    	e.printStackTrace();
					    }
					}
					    	
					// Each item is built from the pref prefix, not from the bare channel name.
					if (channeltype.intValue() == DataItem.CASTANET_CHANNEL) 
					{
						item = new CastanetDataItem(applet, prefix);
					}
					else
						item = new SiteData(applet, prefix);
					
					cats.addItem(item, true);
			
				}
			 	
	}


	/**
	 * Returns defaultVal when the pref is missing or the page function gives "undefined"; a null
	 * default is returned as null.
	 */
	public static String GetData(String a_key, String defaultVal)
	{
			String returnVal;

				if(applet == null)
					throw new IllegalStateException("Preferences not initialized");

		    String[] callArray = new String[1];
		    
		    callArray[0] = a_key;
		    returnVal = (String) jsContext.call(GET_PREF_FUNCTION_STR, callArray);

			if ( returnVal == null || returnVal.equals( "undefined" ))
				return defaultVal;
			else
				return returnVal;

	} 

	public static Boolean GetData(String a_key, Boolean defaultVal)
	{
			String returnVal;

				if(applet == null)
					throw new IllegalStateException("Preferences not initialized");
	
		    String[] callArray = new String[1];
		    
		    callArray[0] = a_key;
			// The function returns the pref as a string, as SaveData(String, Boolean) stores it.
			returnVal = (String) jsContext.call(GET_PREF_FUNCTION_STR, callArray);

			// Boolean.valueOf yields true only for "true" in any letter case, so any other stored
			// text reads as false.
			if ( returnVal == null || returnVal.equals( "undefined" ))
				return defaultVal;
			else
				return Boolean.valueOf(returnVal);

	} 
	
	
	/**
	 * Passes both arrays unchanged to the page's getNavigatorBatchPrefs function; this method
	 * reads no result back itself.
	 */
	public static void GetBatchData(String[] keys, String[] values) 
	{

		if (applet == null)
			throw new IllegalStateException("Preferences not initialized");

		Object[] args = new Object[2];
		args[0] = keys;
		args[1] = values;
		jsContext.call("getNavigatorBatchPrefs", args);

	}

	/**
	 * Writes keys[i] with values[i] in one page call; every caller in NetcasterConfig builds the
	 * two arrays with equal length.
	 */
	public static void SetBatchData(String[] keys, String[] values) 
	{
		
		if(applet == null)
			throw new IllegalStateException("Preferences not initialized");
		
		Object[] args = new Object[2];
		args[0] = keys;
		args[1] = values;
		jsContext.call("setNavigatorBatchPrefs", args);
		
	}	
		

	public static void SaveData(String a_key, String a_val)
	{
			if(applet == null)
				throw new IllegalStateException("Preferences not initialized");
			
				
		    String[] callArray = new String[2];
		    
		    callArray[0] = a_key;
		    callArray[1] = a_val;
		    
		    jsContext.call(SET_PREF_FUNCTION_STR, callArray);
	}


	/**
	 * Stores the value as "true" or "false", the text that GetData(String, Boolean) reads; a null
	 * value throws NullPointerException from toString.
	 */
	public static void SaveData(String a_key, Boolean a_val)
	{
			if(applet == null)
				throw new IllegalStateException("Preferences not initialized");
	
			
		    String[] callArray = new String[2];
		    
		    callArray[0] = a_key;
		    callArray[1] = a_val.toString();
		    
		    jsContext.call(SET_PREF_FUNCTION_STR, callArray);
	}
	
	
	public static void DelPref(String a_key)
	{		
			// A null key returns before the initialization check, so it is ignored even before
			// Initialize.
			if(a_key == null)
				return;
			
			if( applet == null )
				throw new IllegalStateException("Preferences not initialized");
					   
			String[] callArray = new String[1];
			
			callArray[0] = a_key;
			jsContext.call(DEL_PREF_FUNCTION, callArray);
	}
	
    /**
     * Builds a site item from initData and calls added(null, true) on it; it uses the applet
     * passed in and needs no prior Initialize.
     */
    public static SiteData getSiteData(Applet app,String initData)
	{
		SiteData	siteData = new SiteData(app, initData );
		siteData.added(null, true);
		return siteData;
	}

	/**
	 * A Thread can be started only once, so each instance can run one background save; a second
	 * call on the same instance throws IllegalThreadStateException.
	 */
	public synchronized void threadedSaveChannelList( CategoryData catData)
	{
		this.setPriority(Thread.MIN_PRIORITY);
 		threadChannelType = catData;
		start();
	}
	
	/**
	 * Saves with forCrashProtect false on the low-priority thread.
	 */
	public void run()
	{
		SaveChannelList(threadChannelType,false);
	}
	
}
