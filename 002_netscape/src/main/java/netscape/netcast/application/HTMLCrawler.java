package netscape.netcast.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.net.Cache;
import netscape.net.CacheRequest;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/*HTMLCrawler class : the internal thread does the work
 */

public class HTMLCrawler extends Thread {
    // Declare hashtables to keep track all of the links that are parsed
    private Hashtable pagesParsed = new Hashtable();
    /**
     * Keyed by absolute URL string; records what was fetched and is written back as "I>" and "R>"
     * lines of the link file.
     */
    private Hashtable imagesCached = new Hashtable(); 
    private Hashtable resourcesCached = new Hashtable(); 
    // declare hashtables to keep track of the linked pages, images and
    // resources of already parsed pages
    private Hashtable linkedPagesList = new Hashtable();
    private Hashtable linkedImagesList = new Hashtable();
    private Hashtable linkedResourcesList = new Hashtable();
    // declare hashtables to keep track of links, images and resources 
    // at depth level
    private Hashtable numLinksAtDepth = new Hashtable();
    private Hashtable numImagesAtDepth = new Hashtable();
    private Hashtable numResourcesAtDepth = new Hashtable();
    // declare a list of sites that disallow the robot traversal
    private Hashtable robotExclusionList = new Hashtable();

    private URL site;                        // original URL of the site.
    private String siteName;                 // original URL String
    private String localName;                // local link to parse
    private int crawlerDepth;                // depth to parse
    private String localFileName;            // local file to store the cache
                                             // items for this site
    private Cache cache;                     // master cache 
    private UpdateParent parent;             // SiteData that invokes this 
				     	     // crawler
    private boolean ignoreMaxUpdate;         // queue/cancel/resume updates
    private int numLinks;                    // number of links at depth level
    private int numImages;                   // number of images at depth level
    private int numResources;                // number of resources at depth 
					     // level
    private int totalContentLength;          // the content length of the data 
					     //that the crawler has accumulated
    private int maxSize;                     // max size of the site
    private int dataUpdateStatus;            // update status of the data

    boolean inSiteSpecified = false;
    boolean isStopUpdate = false;
    boolean isCacheFull = false;
    boolean isURLRemoved = false;
    boolean isDepthValid = true;
    boolean isSiteAllowed = true;
    boolean isSiteValid = true;

    // declare output stream for writing to the cache link file
    private PrintStream psOut;
    private RandomAccessFile sourceStream;
    private RandomAccessFile rafOut;

    // priviledge mgmt.
    PrivilegeManager privilegeManager;
    Target target, t;
    Target tr, tw;

    // buffering constant and byte array for reading the input stream
    static final int BUF_SIZE = 1024;
    static byte[] junk = new byte[BUF_SIZE];

    // constants for indictaing the status of each item in the cache
    static final int NEW_LINK = 1;
    private static final int REPLACED_LINK = 2;
    private static final int OLD_LINK = 3;
    static final int NEW_DATA = 1;
    static final int OLD_DATA = 0;

    //constants for indicating whether the update is valid or not
    static final int CACHE_FULL = -1;
    static final int INVALID_DEPTH = -2;
    static final int SITE_NOT_ALLOWED = -3;
    static final int INVALID_URL = -4;

    // include constructor for initializing cache, localName etc.
    public HTMLCrawler(String siteName, Cache cache, UpdateParent parent,
			int crawlerDepth, String localFileName,
			int maxSize, boolean inSiteSpecified, boolean ignoreMaxUpdate)
    {
	this.siteName = siteName;
	this.cache = cache;
	this.crawlerDepth = crawlerDepth;
	this.parent = parent;
	this.inSiteSpecified = inSiteSpecified;
        // Keeps all but the last three characters, then ".dat" is appended when the link file is
        // opened. For example "abcdef" becomes "abc" and the file is "abc.dat". A name shorter
        // than three characters throws StringIndexOutOfBoundsException.
        this.localFileName = (localFileName).substring(0,
					(localFileName).length()-3);
	this.maxSize = maxSize;
	this.ignoreMaxUpdate = ignoreMaxUpdate;
    }

    //Set the site to be parsed
    public void HTMLCrawlerSite(String siteName)
    {
	this.siteName = siteName;
    }

    public void HTMLCrawlerCache(Cache cache)
    {
        this.cache = cache;
    }


    public void HTMLCrawlerDepth(int crawlerDepth)
    {
        this.crawlerDepth = crawlerDepth;
    }
   
    public void HTMLCrawlerParent(UpdateParent parent)
    {
        this.parent = parent;
    }
    
    public void HTMLCrawlerInSite(boolean inSiteSpecified)
    {
	this.inSiteSpecified = inSiteSpecified;
    }

    public void HTMLCrawlerLocalFileName(String localFileName)
    {
        // Same trimming as the constructor: the last three characters are dropped.
        this.localFileName = (localFileName).substring(0,
        			   (localFileName).length()-3);     
    }

    public void HTMLCrawlerMaxSize(int maxSize)
    {
	this.maxSize = maxSize;
    }

    public void setTotalContentLength(int totalContentLength)
    {
	this.totalContentLength = totalContentLength;
    }    

    public int getTotalContentLength()
    {
	return totalContentLength;
    }


    // run method for starting the crawler thread 
    public void run() {
	try{
	    // Check if I can crawl
	    while (!SiteData.canICrawl(ignoreMaxUpdate || isStopUpdate))
		Thread.sleep(30000);
	    parent.updateStarted();
	    PrivilegeManager.enablePrivilege("Netcaster"); 
	    site = new URL(siteName);
	    localName = site.getFile();
	    // A depth below 1 crawls nothing. The finally block still runs, and updateStatus then
	    // reports INVALID_DEPTH.
	    if(crawlerDepth < 1) {
		isDepthValid = false;
		return;
	    }   
	    setTotalContentLength(0);
	    // check if  there is enough space in the cache before starting 
	    //the crawler
	    if(getTotalContentLength() <= maxSize) {
	        startCrawler(this.localName);
	    }
	 } catch (Exception e) { 
             //Trap the exception and continue
	     printException(e, "HTMLCrawler.run");
         } finally {       
	     // commit the entry into the cache
	     // remove from the cache the files in the current link list that 
	     //were not encountered in the re-crawl
	     if(!isStopUpdate && (!pagesParsed.isEmpty() ||
		!imagesCached.isEmpty() || !resourcesCached.isEmpty())) {
		removeItems(cache);
	     }
	     // A stop caused by a full cache still prunes entries. A stop for any other reason keeps
	     // the old entries, and the new list is appended to the file.
	     if(isStopUpdate && isCacheFull && (!pagesParsed.isEmpty() ||
		!imagesCached.isEmpty() || !resourcesCached.isEmpty())) {
		removeItems(cache);
	     }
	     updateStatus();
   	     if(!pagesParsed.isEmpty() || !imagesCached.isEmpty() ||
		!resourcesCached.isEmpty()) {
		writeCachedItemListToFile();
	     }
	     // The tables are set to null here, so a crawler instance can run only once. Running it a
	     // second time would throw NullPointerException.
	     clearTables();
	     parent.updateComplete(dataUpdateStatus);
         }
    }
    
    /**
     * Crawls breadth-first. Depth 1 is the start page. Depth i visits the links collected at depth
     * i-1, read under the key "level"+(i-1). Images and resources are fetched only after all page
     * levels are done. If a level yields no link table, the deeper levels find nothing to visit.
     */
    private void startCrawler(String localName) {
        try {
            for(int i=1; i<=crawlerDepth; i++) {
                if(i==1)  {
		    // parse the local link
		    processLink(new URL(site, localName).toString(), i, 
						 numLinksAtDepth,
						 numImagesAtDepth,
					     numResourcesAtDepth,
					     resourcesCached, 
					     robotExclusionList);
		    addLinksToDepthTable(numLinksAtDepth, i);
    		    addImagesToDepthTable(numImagesAtDepth, i);
	    	    addResourcesToDepthTable(numResourcesAtDepth, i);
	    	    // The counters and per-depth tables are reset so that the next level starts its
	    	    // position keys again at "pos1".
	    	    numLinks = 0;
	    	    numImages = 0;
	    	    numResources = 0;
	    	    numLinksAtDepth.clear();
	    	    numImagesAtDepth.clear();
	    	    numResourcesAtDepth.clear();
		} else {
		    // get the next links from the linked list for already parsed 
		    //pages at the previous level
		    String levelKey = composeLevelKey(i-1);
		    Hashtable linkList = 
				   (Hashtable)linkedPagesList.get(levelKey);
		    if(linkList != null) {
		        // process each URL in the table of the next level links
			Enumeration e = linkList.elements();
			while (e.hasMoreElements()) {
			    processLink((String)e.nextElement(), 
				  i, numLinksAtDepth,numImagesAtDepth, 
				numResourcesAtDepth, resourcesCached, 
					    robotExclusionList);
			}
	        	// update hashtable of links, images and resources of 
			//parsed pages
	        	addLinksToDepthTable(numLinksAtDepth, i);
    	        	addImagesToDepthTable(numImagesAtDepth, i);
    	        	addResourcesToDepthTable(numResourcesAtDepth, i);
	        	numLinks = 0;
	        	numImages = 0;
	        	numResources = 0;
	        	numLinksAtDepth.clear();
	        	numImagesAtDepth.clear();
	        	numResourcesAtDepth.clear();
		    }
                }
            }
	    // The thread stops once 2000 bytes or less of the budget remain. For example, maxSize
	    // 50000 with 48500 used leaves 1500, which stops the crawl.
	    if((maxSize - getTotalContentLength()) <= 2000) {
		this.isCacheFull = true;
	    	// stopUpdate calls Thread.stop on this thread. When it is reached from the crawler
	    	// thread itself, the resulting ThreadDeath is an Error, not an Exception. It skips the
	    	// catch blocks and unwinds straight to the finally block in run.
	    	stopUpdate();
	    } 
	    // call the methods for caching images, applets and 
	    //Javascript files of already parsed pages
	    cacheImages(cache);
	    if((maxSize - getTotalContentLength()) <= 2000) {
		this.isCacheFull = true;
	    	stopUpdate();
	    } 
	    cacheResources(cache);
        } catch(Exception e) {
	    printException(e, "StartCrawler");
        }
     }

    // method responsible for parsing link at depth level and retriving the
    // different types of files in the structure of the site
    private void processLink(String link, int depth, Hashtable linksAtDepth,
                             Hashtable imagesAtDepth, 
			     Hashtable resourcesAtDepth,
			     Hashtable resourcesCached,
			     Hashtable robotExclusionList) {
	try {
	    URL url = new URL(link);
	    // The budget is checked before every page, including pages reached through frames and
	    // layers.
	    if((maxSize - getTotalContentLength()) <= 2000) {
		this.isCacheFull = true;
	    	stopUpdate();
	    }	     
	    // if this link has been parsed then return
	    if(pagesParsed.get(link) != null)
	    	return;

	    if(inSiteSpecified) {
	    	if(!inSite(url))
		    return;
	    }
	    String site = getSite(url);

	    // initialize the robot exclusion table for the sites
	    if(robotExclusionList.get(site) == null) {
		RobotExclusion ro = new RobotExclusion(site); 
		robotExclusionList.put(site, ro); 
	    }
	    RobotExclusion ro = (RobotExclusion)robotExclusionList.get(site);
	    if(ro != null) {
	    	// check if there is authorization to parse 
	    	if(!ro.isRobotAllowed(url, cache)) {
		    // A refusal on the start page marks the whole update as SITE_NOT_ALLOWED. Refusals at
		    // deeper levels just skip that page.
		    if(depth == 1)
		    	isSiteAllowed = false;
		    return;
	    	}
	    }	
	    PageScan scanObject = new PageScan(this.site, url, inSiteSpecified);
	    // PageScan receives this crawler, so isSiteValid and isURLRemoved may change during the
	    // call. They are read right after it.
	    scanObject.fetchInfo(cache, resourcesCached, maxSize, this);
	    // An invalid start page returns before the flag is reset below, so isSiteValid stays false
	    // and updateStatus reports INVALID_URL.
	    if(!isSiteValid && depth == 1) {
		return;
	    }
	    if(!isURLRemoved) {
	    	if(isSiteValid) {
		    pagesParsed.put(link, scanObject);
	    	}
	    } else {
		// A removed URL is not recorded as parsed. The flag is reset so that the next page starts
		// clean.
		isURLRemoved = false;
	    }
	    // Reset after each page, so a failure at depth 2 or deeper does not mark the whole site
	    // invalid.
	    isSiteValid = true;		
	    if(scanObject.getLinks() != null) {
		numLinks++;
		linksAtDepth.put(composePositionKey(numLinks),
				         scanObject.getLinks());
	    }
	    if(scanObject.getImages() != null) {
	 	numImages++;
		imagesAtDepth.put(composePositionKey(numImages),
				scanObject.getImages());
	    }
	    if(scanObject.getResources() != null) {
	 	numResources++;
		resourcesAtDepth.put(composePositionKey(numResources),
			            scanObject.getResources());
	    }
	    if(scanObject.getFrames() != null) {
		// process the frames in the HTML page
		Vector v = scanObject.getFrames();
    		Enumeration e = v.elements();
    		while (e.hasMoreElements()) {
		    // Frames and layers are crawled at the same depth as their containing page, and their
		    // links and images count toward that level.
		    processLink((String)e.nextElement(), depth, linksAtDepth, 
			      imagesAtDepth, resourcesAtDepth, resourcesCached,
			      robotExclusionList);
		}
            }
	    if(scanObject.getLayers() != null) {
		// process the layers in the HTML page
		Vector v = scanObject.getLayers();
    		Enumeration e = v.elements();
    		while (e.hasMoreElements()) {
		    processLink((String)e.nextElement(), depth, linksAtDepth, 
			      imagesAtDepth, resourcesAtDepth, resourcesCached,
			      robotExclusionList);
		}
            }
	   } catch (Exception m) {
	    printException(m, "processLink");
	} 
    }
    
    public void setStopUpdate() { 
	this.isStopUpdate = true;		
	((SiteData) parent).setStatus(SiteData.SITE_IDLE);
	return;
    }

    public void stopUpdate() {
	setStopUpdate();
	stop();
    }

    // gets the site associated with this URL 
    private String getSite(URL url) {
	String portString = "";
	String urlString = url.toString();
	String siteFromUrlHost = url.getHost();
	int urlPort = url.getPort();

	if(urlPort != -1) {
	    portString = new Integer(urlPort).toString();
	    int posn = portString.length();
	    if(posn > 0) {
		return urlString.substring(0, urlString.indexOf(portString)+posn);
	    }
	    return "";  
	} else {
	    int posn = siteFromUrlHost.length();
	    if(posn > 0) {
		return urlString.substring(0, 
			urlString.indexOf(siteFromUrlHost)+posn);
	    }
	    return "";
	} 
    }

    // verifies if the link is within the site -- for this brute force method 
    //used
    private boolean inSite(URL url) {
	String siteFromUrlHost = site.getHost();
	String urlHost = url.getHost();
	String urlDomain = "";
	String siteDomain = "";
	// check if the host of the local URL is a subset of the host of 
	//the entered URL
	if ((urlHost.toLowerCase()).indexOf(siteFromUrlHost.toLowerCase()) >= 0) {
	     return true;
	}			
	if ((siteFromUrlHost.toLowerCase()).indexOf(urlHost.toLowerCase()) >= 0) {
	     return true;
	}
	// get the domain for both the hosts and compare
	int siteDomainPosn = siteFromUrlHost.indexOf('.');
	int urlDomainPosn = urlHost.indexOf('.');
	if((siteDomainPosn >= 0)) { 
	     siteDomain = siteFromUrlHost.substring(siteDomainPosn);
             if(urlDomainPosn >= 0) {
		 urlDomain = urlHost.substring(urlDomainPosn);
		 return siteDomain.equalsIgnoreCase(urlDomain);
	     }
	     return false;
	}
	return false;		
    }

    // method to compose the key for each levels link's hashtable
    private String composeLevelKey(int level) {
 	// For example, level 3 gives "level3".
 	return new StringBuffer().append("level").append(level).toString();
    }

    // method to compose the key for positions within a page
    private String composePositionKey(int posn) {
 	// For example, position 2 gives "pos2".
 	return new StringBuffer().append("pos").append(posn).toString();
    }
  
    // method to add links parsed at a particular depth level
    private void addLinksToDepthTable(Hashtable linkTableAtDepth, int depth) { 
	try {
            Hashtable linkList = new Hashtable();
   	    Vector links;
	    Enumeration linksEnum = linkTableAtDepth.elements();
	    while(linksEnum.hasMoreElements()) {
		links = (Vector)linksEnum.nextElement();
		Enumeration linkEnum = links.elements();
		while(linkEnum.hasMoreElements()) {
		    String linkPath = (String)linkEnum.nextElement();
		    if(!linkList.containsKey(linkPath)) {
			linkList.put(linkPath, linkPath);
		    }
		}
	    }
	    // get the level key and store the links 
	    String levelKey = composeLevelKey(depth);
	    linkedPagesList.put(levelKey, linkList);
	    linkTableAtDepth = null;
	} catch (Exception e) {
	    printException(e, "addLinksToDepthTable");
	}
    }

    // method to add images parsed at a particular depth level
    private void addImagesToDepthTable(Hashtable imageTableAtDepth, int depth) {
	try {
            Hashtable linkList = new Hashtable();
   	    Vector links;
	    Enumeration linksEnum = imageTableAtDepth.elements();
	    while(linksEnum.hasMoreElements()) {
		links = (Vector)linksEnum.nextElement();
		Enumeration linkEnum = links.elements();
		while(linkEnum.hasMoreElements()) {
		    String linkPath = (String)linkEnum.nextElement();
		    if(!linkList.containsKey(linkPath)) {
			linkList.put(linkPath, linkPath);
		    }
		}
	    }
	    // get the level key and store the images 
	    String levelKey = composeLevelKey(depth);
	    linkedImagesList.put(levelKey, linkList);
	    imageTableAtDepth = null;
	} catch (Exception e) {
	    printException(e, "addImagesToDepthTable");
	}
    }

    // method to add resources parsed at a particular depth level
    private void addResourcesToDepthTable(Hashtable resourceTableAtDepth, int depth) {
	try {
            Hashtable linkList = new Hashtable();
   	    Vector links;
	    Enumeration linksEnum = resourceTableAtDepth.elements();
	    while(linksEnum.hasMoreElements()) {
		links = (Vector)linksEnum.nextElement();
		Enumeration linkEnum = links.elements();
		while(linkEnum.hasMoreElements()) {
		    String linkPath = (String)linkEnum.nextElement();
		    if(!linkList.containsKey(linkPath)) {
			linkList.put(linkPath, linkPath);
		    }
		}
	    }
	    // get the level key and store the resources 
	    String levelKey = composeLevelKey(depth);
	    linkedResourcesList.put(levelKey, linkList);
	    resourceTableAtDepth = null;
	} catch (Exception e) {
	    printException(e, "addResourcesToDepthTable");
	}
    }
       
    /**
     * Fetches every image URL gathered at every depth, skipping URLs already in imagesCached, so
     * an image linked from several levels is fetched once.
     */
    private void cacheImages(Cache cache) {
	try {
	    for(int depth=1; depth<=crawlerDepth; depth++) {
		String levelKey = composeLevelKey(depth);
	    	Hashtable linkList = 
			(Hashtable)linkedImagesList.get(levelKey);
	    	if(linkList != null) {
		    // Add the URL to the cache if it has not been cached yet.
  		    Enumeration e = linkList.elements();
		    while(e.hasMoreElements()) {
		    	String link = (String)e.nextElement();
			URL url = new URL(link);
			InputStream is = null;
	   		CacheRequest request;
	   		int length = 0;
			String lastModified = null;
			int status = NEW_LINK;

		    	// store this link if it has not been cached yet
		    	if(imagesCached.get(link) == null) {
			    // check whether the link to cache is allowed by the 
			    //site that it resides 
		            String site = getSite(url);
	    		    if(robotExclusionList.get(site) == null) { 
				// create entry
				RobotExclusion ro = new RobotExclusion(site);
				robotExclusionList.put(site, ro);
	    		    } 
	    		    RobotExclusion ro = 
				   (RobotExclusion)robotExclusionList.get(site); 
	    		    if(ro != null) { 
	    			if(!ro.isRobotAllowed(url, cache)) {
		    			// An image blocked by robot exclusion is not recorded, so it is not
		    			// written to the link file and removeItems prunes it.
		    			continue;
	    		    	}
	    		    }

			    is = null;
			    try {
		 	    	request = new CacheRequest(link);
			    	is = cache.getInputStream(request);

			    	// Store the last modified date of the page
			    	lastModified = request.getLastModified();
				// get the content length
				length = 
				  Integer.parseInt(request.getContentLength());
				setTotalContentLength(getTotalContentLength()
					+ length);
				int contentLength = getTotalContentLength();
				// An item that would exceed maxSize is rolled back out of the total and skipped
				// without being recorded. Smaller items later in the list may still fit.
				if(contentLength > maxSize) {
				    setTotalContentLength(contentLength - 
					 length);
				    // close input stream and skip this image
				    closeInputStream(is);
			            continue;
				}
			        readAllInputStream(is);
				closeInputStream(is);
			    } catch (Exception m) {
				printException(m, "cacheImages.cacheRequest");
				// An image that could not be fetched is not recorded; one whose length is
				// unknown is read uncounted, as a page is.
				if(is == null)
				    continue;
				readAllInputStream(is);
				closeInputStream(is);
			    }		
			    LinkObject imgLink;
			    imgLink = new LinkObject(url, lastModified, 
							      status);
			    // put the new entry into the hashtable
			    imagesCached.put(link, imgLink);
			    if((maxSize - getTotalContentLength()) <= 2000) {
				this.isCacheFull = true;
			    	stopUpdate();
			    }	
                        }		
                    }
                }
            }	
	} catch (Exception e) {
	   printException(e, "cacheImages");
        }
    }

    /**
     * Same procedure as cacheImages, but for the resource lists and resourcesCached.
     */
    private void cacheResources(Cache cache) {
	try {
	    for(int depth=1; depth<=crawlerDepth; depth++) {
		String levelKey = composeLevelKey(depth);
	    	Hashtable linkList = 
			(Hashtable)linkedResourcesList.get(levelKey);
	    	if(linkList != null) {
		    // Add the URL to the cache if it has not been cached yet.
  		    Enumeration e = linkList.elements();
		    while(e.hasMoreElements()) {
		        String link = (String)e.nextElement();
			URL url = new URL(link);
			InputStream is = null;
	   		CacheRequest request;
	   		int length = 0;
			String lastModified = null;
			int status = NEW_LINK;

		        // store this link if it has not been cached yet
		    	if(resourcesCached.get(link) == null) {
			    // check whether the link to cache is allowed by the site 
			    //that it resides
		            String site = getSite(url);
	  		    if(robotExclusionList.get(site) == null) { 
				// create entry
				RobotExclusion ro = new RobotExclusion(site);
				robotExclusionList.put(site, ro);
	  		    } 
 	  		    RobotExclusion ro = (RobotExclusion)robotExclusionList
							      .get(site);
			    if(ro != null) { 
	 			if(!ro.isRobotAllowed(url,cache)) {
		    			continue;
	   		    	}
			    }
			    is = null;
			    try {
			    	request = new CacheRequest(link);
			    	is = cache.getInputStream(request);

			    	// Store the last modified date of the page
			    	lastModified = request.getLastModified();
				// get the content length
				length = 
				 Integer.parseInt(request.getContentLength());
				setTotalContentLength(getTotalContentLength()
					+ length);
				int contentLength = getTotalContentLength();
				if(contentLength > maxSize) {
				    setTotalContentLength(contentLength - length);
				    closeInputStream(is);
			            continue;
				}
			        readAllInputStream(is);
				closeInputStream(is);
			    } catch (Exception m) {
				printException(m, "cacheResources.cacheRequest");
				if(is == null)
				    continue;
				readAllInputStream(is);
				closeInputStream(is);
			    }		
			    LinkObject resLink;
			    resLink = new LinkObject(url, lastModified, 
							      status);
			    // put the new entry into the hashtable
			    resourcesCached.put(link, resLink);
			    if((maxSize - getTotalContentLength()) <= 2000) {
				this.isCacheFull = true;
			    	stopUpdate();
			    }	
			}		
		    }
		}
	    }
	} catch (Exception e) {
	   printException(e, "cacheResources");
        }
    }


    public void closeInputStream(InputStream is) {
	try {
	    // A null stream is allowed, because getInputStream may have failed before assigning it.
	    if (is == null) return;
	    is.close();
	} catch (IOException e) {
	}
    }


    // Read all of the data from an input stream and throw it away

    public void readAllInputStream(InputStream is) {
	try {
	    while (is.read(junk) >= 0) {}
	} catch (IOException e) {
	}
    }

    // writes a string to the file
    private void print(String toPrint) {
	try {
	    // Must follow the same rule as writeCachedItemListToFile. Only one of rafOut and psOut is
	    // opened, and writing to the other one throws NullPointerException.
	    if(isStopUpdate && !isCacheFull) {
	        rafOut.writeBytes(new StringBuffer().append(toPrint)
				   .append("\n").toString());
	    } else {
		psOut.println(toPrint);
	    }
        } catch (IOException e) {         	       
        }
    }
  

    public static void printException(Exception e, String msg) {
    }
    

    // Scaffolding method to remove the files from the cache that are 
    //currently not being used.
    private void removeItems(Cache cache) {
	try {
	    boolean isFound = false;
    	    File linkFile = new File(new StringBuffer()
				    .append(localFileName)
				    .append(".dat").toString());
	    // With no readable file from an earlier crawl, there is nothing to prune.
	    if((!linkFile.exists()) || (!linkFile.canRead())) {
		return;
	    }
	    long pageMarker = 0;
	    isFound = false;
	    int offset = 0;
	    String lastModified = "";
	    String link = "";
	    sourceStream = new RandomAccessFile(linkFile, "r");
	    // call seek() method to start a new scan at the start of each page
	    sourceStream.seek(pageMarker);
	    String line;
	    while ((line = sourceStream.readLine()) != null) { 
  		if(line.startsWith("L>")) { 
 		    // The last '/' separates the URL from the date, so the URL may contain slashes but the
 		    // stored date must not. offset+1 >= 1 means a slash was found.
 		    offset = line.lastIndexOf('/');
	    	    if(offset + 1 >= 1) {
 		        lastModified = line.substring(offset + 1);
 		        link = line.substring(2, offset);

		        isFound = searchPagesList(link, lastModified);
		    }
		} else if(line.startsWith("I>")) { 
		    offset = line.lastIndexOf('/');
	    	    if(offset + 1 >= 1) {
 		        lastModified = line.substring(offset + 1);
 		        link = line.substring(2, offset);

		        isFound = searchImagesList(link, lastModified);
		    }
		} else if(line.startsWith("R>")) { 
		    offset = line.lastIndexOf('/');
	    	    if(offset + 1 >= 1) {
 		        lastModified = line.substring(offset + 1);
 		        link = line.substring(2, offset);

		        isFound = searchResourcesList(link, lastModified);
		    }
		}
		// A line with an unrecognised prefix leaves isFound and link as they were set by the
		// previous line.
		if(!isFound) {
		    cache.remove(link);
		}
	    } 	 
  	    if(sourceStream != null) {
		sourceStream.close();
	    }
	} catch (Exception m) {
	   printException(m, "removeItems");
	}
    }

    // method to look up a page in the parsed list and mark it as 
    //replaced or old
    private boolean searchPagesList(String urlLink, String lm) {
	try {
	    String lastModified = "";
	    Date linkModifiedDate = null;
	    boolean relation = false;
	    Object obj = null;
            int status = OLD_LINK; 

	    if(pagesParsed != null) {
	        obj = pagesParsed.get(urlLink);
	        if(obj != null) {	
		    lastModified = ((PageScan)obj).getLastModified();
		    // A null date is written to the file as the text "null", so it is compared as a string
		    // here. A date that Date(String) cannot parse throws, and the method then returns
		    // false.
		    if((!lm.equals("null")) 
                           && (lastModified != null)) {  
                        // compare this last modified date to the new last 
                        //modified date
			Date modified = new Date(lm); 
                        linkModifiedDate = new Date(lastModified);
                        relation = linkModifiedDate.after(modified); 
		    } else {
			relation = true;
		    }
		    if(relation) {
	    	 	status = REPLACED_LINK;
			((PageScan)obj).setLinkStatus(status);
		    } else {
	    	 	status = OLD_LINK;
			((PageScan)obj).setLinkStatus(status);
		    }
		    return true;
	        }
            }
	    return  false;
	} catch (Exception m) {
	    printException(m, "searchPagesList");
	}
	return  false;
    }

    // method to look up an image in the cached list and mark it as 
    //replaced or old
    private boolean searchImagesList(String urlLink, String lm) {
	try {
	    String lastModified = "";
	    Date linkModifiedDate = null;
	    boolean relation = false;
	    Object obj = null;
            int status = OLD_LINK; 

	    if(imagesCached != null) {
	        obj = imagesCached.get(urlLink);
	        if(obj != null) {	
		    lastModified = ((LinkObject)obj).getLastModified();
		    if((!lm.equals("null")) 
                           && (lastModified != null)) {  
                        // compare this last modified date to the new last 
                        //modified date
			Date modified = new Date(lm); 
                        linkModifiedDate = new Date(lastModified);
                        relation = linkModifiedDate.after(modified); 
		    } else {
			relation = true;
		    }
		    if(relation) {
	    	 	status = REPLACED_LINK;
			((LinkObject)obj).setLinkStatus(status);
		    } else {
	    	 	status = OLD_LINK;
			((LinkObject)obj).setLinkStatus(status);
		    }
		    return true;
	        }
            }
	    return  false;
	} catch (Exception m) {
	    printException(m, "searchImagesList");
	}
	return  false;
    }

    // method to look up a resource in the cached list and mark it as 
    //replaced or old
    private boolean searchResourcesList(String urlLink, String lm) {
	try {
	    String lastModified = "";
	    Date linkModifiedDate = null;
	    boolean relation = false;
	    Object obj = null;
            int status = OLD_LINK; 

	    if(resourcesCached != null) {
	        obj = resourcesCached.get(urlLink);
	        if(obj != null) {	
		    lastModified = ((LinkObject)obj).getLastModified();
		    if((!lm.equals("null")) 
                           && (lastModified != null)) {  
                        // compare this last modified date to the new last 
                        //modified date
			Date modified = new Date(lm); 
                        linkModifiedDate = new Date(lastModified);
                        relation = linkModifiedDate.after(modified); 
		    } else {
			relation = true;
		    }
		    if(relation) {
	    	 	status = REPLACED_LINK;
			((LinkObject)obj).setLinkStatus(status);
		    } else {
	    	 	status = OLD_LINK;
			((LinkObject)obj).setLinkStatus(status);
		    }
		    return true;
	        }
            }
	    return  false;
	} catch (Exception m) {
	    printException(m, "searchResourcesList");
	}
	return  false;
    }

    // method to set the update status of the 
    //current update of the site data
    private void updateStatus() {
	try {
	    if(isCacheFull) {
	    	dataUpdateStatus = CACHE_FULL;
	    	return;
	    } else if(!isDepthValid) {
	    	dataUpdateStatus = INVALID_DEPTH;
	    	return;
	    } else if(!isSiteAllowed) {
	    	dataUpdateStatus = SITE_NOT_ALLOWED;
	    	return;
	    } else if(!isSiteValid) {
	    	dataUpdateStatus = INVALID_URL;
	    	return;
	    }
	    if(pagesParsed != null) {
	        Enumeration keys = pagesParsed.keys();
	        while(keys.hasMoreElements()) {                         	       
    		    String key = (String) keys.nextElement();
    		    PageScan ps = (PageScan) pagesParsed.get(key);
		    // get the status for the link if it is new or has 
		    //been replaced 
		    int linkStatus = ps.getLinkStatus();
       	     	    if(linkStatus == NEW_LINK || linkStatus == REPLACED_LINK) {
			dataUpdateStatus = NEW_DATA;
			return;
		    }
	  	}
	    }
	    if(imagesCached != null) {
	        Enumeration keys = imagesCached.keys();
	        while(keys.hasMoreElements()) {                         	       
    		    String key = (String) keys.nextElement();
    		    LinkObject lo = (LinkObject)imagesCached.get(key);
		    // get the status for the link if it is new or has 
		    //been replaced 
		    int linkStatus = lo.getLinkStatus();
       	     	    if(linkStatus == NEW_LINK || linkStatus == REPLACED_LINK) {
			dataUpdateStatus = NEW_DATA;
			return;
		    }
	  	}
	    }
	    if(resourcesCached != null) {
	        Enumeration keys = resourcesCached.keys();
	        while(keys.hasMoreElements()) {                         	       
    		    String key = (String) keys.nextElement();
    		    LinkObject lo = (LinkObject)resourcesCached.get(key);
		    // get the status for the link if it is new or has 
		    //been replaced 
		    int linkStatus = lo.getLinkStatus();
       	     	    if(linkStatus == NEW_LINK || linkStatus == REPLACED_LINK) {
			dataUpdateStatus = NEW_DATA;
			return;
		    }
	  	}
	    }
	} catch (Exception e) {
	    printException(e, "updateStatus");
	}
    }	

    // method to write the currently cached CacheItems to the file.
    private void writeCachedItemListToFile() {
	try {
    	    File linkFile = new File(new StringBuffer()
				    .append(localFileName)
				    .append(".dat").toString());
	    // After a stop that was not caused by a full cache, the old entries were not pruned, so
	    // the new lines are appended to the existing file. Otherwise the file is rewritten from
	    // scratch.
	    if(isStopUpdate && !isCacheFull) {
			rafOut = new RandomAccessFile(linkFile, "rw");
	    		long fileLength = rafOut.length();
	    		rafOut.seek(fileLength);
	    } else {
		psOut = new PrintStream(new FileOutputStream(linkFile));
	    }
	    writeLinks();
	    writeImages();
	    writeResources();
        } catch (Exception e) {
	   printException(e, "writeCachedItemListToFile"); 
	} finally {
	    try{
		if(isStopUpdate && !isCacheFull) {
	    	    if(rafOut != null) {
			rafOut.close();
		    }
		} else {
		if(psOut != null){
	           psOut.close();
		}}
	    } catch (IOException e) {
	    }
	}
   }
   
    private void writeLinks() {
        try {
		if(pagesParsed != null) {
	        	Enumeration keys = pagesParsed.keys();
	        	while(keys.hasMoreElements()) {                         	       
    		    		String key = (String) keys.nextElement();
    		    		PageScan ps = (PageScan) pagesParsed.get(key);
		    		// get the last date and store that into last modified property
		    		String lastModified = ps.getLastModified();	
				// write to the file.
    		    		print(new StringBuffer().append("L>").append(key).append("/")
		    		      .append(lastModified).toString());
	  		}
        	}
	} catch (Exception e) {
	    printException(e, "writeLinks");
        }       
    }

    private void writeImages() {
        try {
		if(imagesCached != null) {
	        	Enumeration keys = imagesCached.keys();
	        	while(keys.hasMoreElements()) {                         	       
    		    		String key = (String) keys.nextElement();
    		    		LinkObject lo = (LinkObject)imagesCached.get(key);
		    		// get the last date and store that into last modified property
		    		String lastModified = lo.getLastModified();	
				// write to the file.
    		    		print(new StringBuffer().append("I>").append(key).append("/")
		    		      .append(lastModified).toString());
	  		}
        	}
	} catch (Exception e) {
	    printException(e, "writeImages");
        }       
    }

    private void writeResources() {
        try {
		if(resourcesCached != null) {
	        	Enumeration keys = resourcesCached.keys();
	        	while(keys.hasMoreElements()) {                         	       
    		    		String key = (String) keys.nextElement();
    		    		LinkObject lo = (LinkObject)resourcesCached.get(key);
		    		// get the last date and store that into last modified property
		    		String lastModified = lo.getLastModified();	
				// write to the file.
    		    		print(new StringBuffer().append("R>").append(key).append("/")
		    		      .append(lastModified).toString());
	  		}
        	}
	} catch (Exception e) {
	    printException(e, "writeResources");
        }       
    }

    private void clearTables() {
	try {
	    pagesParsed.clear();
	    pagesParsed = null;
	    imagesCached.clear();
	    imagesCached = null;
	    resourcesCached.clear();
	    resourcesCached = null;
	    linkedPagesList.clear();
	    linkedPagesList = null;
	    linkedImagesList.clear();
	    linkedImagesList = null;
	    linkedResourcesList.clear();
	    linkedResourcesList = null;
	    numLinksAtDepth.clear();
	    numLinksAtDepth = null;
	    numImagesAtDepth.clear();
	    numImagesAtDepth = null;
	    numResourcesAtDepth.clear();
	    numResourcesAtDepth = null;
	} catch (Exception e) {
	    printException(e, "clearTables");
	}
    }
}
