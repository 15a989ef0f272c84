/*
 * Scans one HTML page for the URLs it refers to and sorts them into links to further pages,
 * frames, layers, images and other resources. fetchInfo fetches the page through the cache and
 * charges its size against the crawl's byte limit. It parses the page only when the content type
 * is HTML, then walks the parsed tree and hands each recognised tag to its processTag method.
 * Those methods take the relevant attribute, resolve it against the BASE href once one has been
 * seen (or else against the page URL), and pass it to the insert helpers that fill the vectors.
 * Scripts named by SCRIPT, LINK or STYLE tags are fetched during the walk, charged against the
 * same limit, and stored in the caller's jsURLs table rather than in this object.
 */
package netscape.netcast.application;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import netscape.net.Cache;
import netscape.net.CacheRequest;
import netscape.palomar.htmllite.LiteParser;
import netscape.palomar.sgml.SGMLAttribute;
import netscape.palomar.sgml.SGMLElement;
import netscape.palomar.sgml.SGMLTag;
import netscape.palomar.sgml.SGMLTagImpl;
import netscape.palomar.util.TreeEnumeration;

/**
 * Each instance serves one page: construct it, call fetchInfo once, then read the vectors and the
 * last-modified value. Before fetchInfo runs, every vector is empty and getLastModified returns
 * null.
 */
class PageScan {
  /**
   * The page being scanned. It is replaced by the cache's reported location when the fetch ended
   * up at another address, so relative references resolve against where the content really came
   * from.
   */
  private URL url;
  /**
   * Used only by inSite, to decide whether images and resources belong to the crawled site.
   */
  private URL site;
  /**
   * The resolution base. It starts as the page URL and is replaced by an absolute BASE href, which
   * then applies to every tag handled after it.
   */
  private URL baseURL;
  /**
   * Set only by a BASE tag that parsed successfully; every handler tests it to choose between
   * baseURL and url.
   */
  boolean baseURLExists;
  /**
   * When true, insertImage and insertResource drop URLs that inSite rejects. Page, frame and layer
   * links are kept either way.
   */
  boolean inSiteSpecified;

  /**
   * Each of the five vectors holds absolute URL strings in the order their tags were met;
   * duplicates are not removed.
   */
  private Vector images = new Vector();
  private Vector links = new Vector();
  private Vector resources = new Vector();
  private Vector frames = new Vector();
  private Vector layers = new Vector();
  private String lastModified;
  
  /**
   * Copied into each LinkObject stored for a fetched script, so a script carries the status of the
   * page that referred to it.
   */
  private int linkStatus;

  public PageScan(URL site, URL url, boolean inSiteSpecified) {
    this.url = url;
    this.site = site;
    this.baseURL = url;
    this.baseURLExists = false;
    this.inSiteSpecified = inSiteSpecified;
    this.lastModified = null;
	
    linkStatus = HTMLCrawler.NEW_LINK;
  }

  /**
   * The getters hand out the vectors themselves, so changes made by a caller are also seen by this
   * object.
   */
  public Vector getLinks() {
    return links;
  }

  public Vector getImages() {
    return images;
  }

  public Vector getResources() {
    return resources;
  }

  public Vector getFrames() {
    return frames;
  }

  public Vector getLayers() {
    return layers;
  }

  public String getLastModified() {
    return lastModified;
  }

  public int getLinkStatus() {
    return this.linkStatus;
  }
  
  public void setLinkStatus(int linkStatus) {
    this.linkStatus = linkStatus;
  }

  private String getName() {
    return url.toString();
  }

  //to make sure a URL is in site
  static private boolean inSite(URL site, String urlString) {
    String siteHost = "";
    String urlHost = "";
    String siteDomain = "";
    String urlDomain = "";
    int siteDot, urlDot;
    try {
      siteHost = site.getHost();
      urlHost = new URL(urlString).getHost();
      if (urlHost.toLowerCase().indexOf(siteHost.toLowerCase()) >= 0) 
	return true;
      if (siteHost.toLowerCase().indexOf(urlHost.toLowerCase()) >= 0) 
	return true;
      
      // ok for two hosts to be in site if only their first labels differ

      //compare everything from the first dot on, dot included
      siteDot = siteHost.indexOf('.');
      // A host with no dot, such as localhost, can pass only through the containment tests above.
      urlDot = urlHost.indexOf('.');
      if (siteDot >= 0) {
	siteDomain = siteHost.substring(siteDot);
	if (urlDot >= 0) {
	  urlDomain = urlHost.substring(urlDot);
	  if (siteDomain.equalsIgnoreCase(urlDomain))
            return true;
	}
      }
      return false;
    } catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.Insite");
      return false;
    }
  }

  /**
   * Failures while handling a single tag are reported and the walk continues. An exception
   * anywhere else is reported and marks the crawler's site as invalid.
   */
  public void fetchInfo(Cache cache, Hashtable jsURLs, int maxCrawlSize,
			HTMLCrawler crawler) {
    SGMLTag baseTag;
    
    
    try {
			String theURLStr = url.toString();
      		CacheRequest myCacheRequest = new CacheRequest(theURLStr);
      		InputStream is = cache.getInputStream(myCacheRequest);
      		// A cache location that differs from the requested string means the content came from
      		// elsewhere. Both the page URL and the resolution base move there before any tag is
      		// resolved.
      		String myLocation = myCacheRequest.getLocation();
      		if (myLocation != null && !myLocation.equals(theURLStr)) {
				url = new URL(myLocation);
	  			baseURL = url;
      		}
      		// Read before the content type is checked, so non-HTML pages still report a
      		// last-modified value.
      		this.lastModified = myCacheRequest.getLastModified();
      		try {
				// The page's length is added to the crawler's running total and taken back if the
				// total then exceeds maxCrawlSize. With a total of 900, a limit of 1000 and a
				// 150-byte page, the total reaches 1050, returns to 900, and the page is dropped
				// with isURLRemoved set. A missing or non-numeric length makes parseInt throw, so
				// the page is then scanned without being counted.
				int contentLength = Integer.parseInt(myCacheRequest
						.getContentLength());
				crawler.setTotalContentLength(crawler.getTotalContentLength()
						+ contentLength);
				int totalContentLength = crawler.getTotalContentLength();
				if (totalContentLength > maxCrawlSize) {
		  			crawler.setTotalContentLength(totalContentLength
							    - contentLength);
		  			crawler.isURLRemoved = true;// quit here if too long
		  			if (is != null)
		    			crawler.closeInputStream(is);
		  			return;
				}
      		} catch (Exception e) {
				HTMLCrawler.printException(e,
					   "PageScan.fetchInfo.cacheRequest");
      		}
      		String mimeType = myCacheRequest.getContentType();

      		// The size check runs before this null test, so a page whose stream is null still has
      		// its length counted.
      		if (is == null)
				return;

      		if (mimeType == null) {
				crawler.closeInputStream(is);
				return;
      		}
      		// Any type containing text/html passes, including one with a charset parameter. Every
      		// other type is closed unread.
      		if (mimeType.indexOf("text/html") < 0) { // not an html page
				crawler.closeInputStream(is);
				return;
      		}
      		// The page stream is closed right after parsing, before the walk, so it is not left
      		// open while handlers fetch scripts.
      		baseTag = LiteParser.getParser().parseStream(is);
      		crawler.closeInputStream(is);
      		if (baseTag == null)
				return;
    	
      		TreeEnumeration elements = new TreeEnumeration(baseTag);
      		if (elements == null) {
				return;
      		}
      		// Only SGMLTag nodes are handled. Tag names are compared exactly in upper case, so
      		// each tag reaches at most one handler and unlisted tags are skipped.
      		while (elements.hasMoreElements()) {
				SGMLElement element = (SGMLElement)elements.nextElement();
				SGMLTagImpl tag;
	
				if ( element instanceof SGMLTag) {
		  			tag = (SGMLTagImpl)element;
		  			try {
		
		    			if ("A".equals(tag.getTagType())) {
		      				processTagA(tag);
		    			}
                        else if ("AREA".equals(tag.getTagType())) {
                            processTagAREA(tag);
		    			} else if ("BASE".equals(tag.getTagType())) {
		      				processTagBASE(tag);
		    			} else if ("IMG".equals(tag.getTagType())) {
		      				processTagIMG(tag);
		    			} else if ("FRAME".equals(tag.getTagType())) {
		      				processTagFRAME(tag);
		    			} else if ("LAYER".equals(tag.getTagType())) {
		      				processTagLAYER(tag);
		    			} else if ("SCRIPT".equals(tag.getTagType())) {
		      				// SCRIPT, LINK and STYLE receive the cache, script table, crawler and
		      				// limit because they may fetch a script in the middle of the walk.
		      				processTagSCRIPT(tag, cache, jsURLs, crawler, maxCrawlSize);
		    			} else if ("EMBED".equals(tag.getTagType())) {
		      				processTagEMBED(tag);
		    			} else if ("APPLET".equals(tag.getTagType())) {
		      				processTagAPPLET(tag);
		    			} else if ("META".equals(tag.getTagType())) {
		      				processTagMETA(tag);
		    			} else if ("LINK".equals(tag.getTagType())) {
		      				processTagLINK(tag, cache, jsURLs, crawler, maxCrawlSize);
		    			} else if ("STYLE".equals(tag.getTagType())) {
		      				processTagSTYLE(tag, cache, jsURLs, crawler, maxCrawlSize);
		    			} else if ("BODY".equals(tag.getTagType())) {
						processTagBODY(tag);
                    	}
                    }catch (Exception e) {
						HTMLCrawler.printException(e, "Scanning the page");
                   	}
                }
			}
    	} catch (Exception e) {
      		HTMLCrawler.printException(e, "PageScan.fetchInfo");
      		// Only an exception outside the per-tag try reaches here, such as one from the cache
      		// request or the parser.
      		crawler.isSiteValid = false;
      	return;
    }
  }



  /**
   * Adds the URL unless the site filter is on and inSite rejects it; the string is stored as
   * given.
   */
  private void insertImage(String urlString) {
    try {
      if(this.inSiteSpecified && !inSite(this.site, urlString)) return;
      images.addElement(urlString);
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.insertImage");
    }
  }

  private void insertResource(String urlString) {
    try {
      if(this.inSiteSpecified && !inSite(this.site, urlString)) return;
      resources.addElement(urlString);
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.insertResource");
    }
  }
  /**
   * Link kinds passed to insertURL to choose the target vector. Any other value is silently
   * ignored.
   */
  private final static int HREF = 1;
  private final static int FRAME = 2;
  private final static int LAYER = 3;

  /**
   * Unlike images and resources, links, frames and layers are added without the site filter.
   */
  private void insertURL(String urlString, int linkType) {
    try {
      if ( linkType == HREF) {
        links.addElement(urlString);
      }
      else if ( linkType == FRAME) {
        frames.addElement(urlString);    
      }
      else if ( linkType == LAYER) {
        layers.addElement(urlString);    
      }
    }

    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.insertURL");
    }
  }
  /**
   * A tag with no HREF, or with a null value, adds nothing. The value goes through
   * processAttributeURL, which may file it as an image or resource instead of a link.
   */
  private void processTagA(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;
    try {
      attr = tag.getAttribute("HREF");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      if (baseURLExists) {
	processAttributeURL(baseURL, attrval, HREF);
      } else {
	processAttributeURL(url, attrval, HREF);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagA");
    }
  }

    /**
     * AREA hrefs are treated exactly as A hrefs, as ordinary page links.
     */
    private void processTagAREA(SGMLTagImpl tag) {
        SGMLAttribute attr;
        String attrval;
        try {
            attr = tag.getAttribute("HREF");
            if (attr == null) return;
            attrval = attr.getUnicode();
            if (attrval == null) return;
            if (baseURLExists) {
                processAttributeURL(baseURL, attrval, HREF);
            } else {
                processAttributeURL(url, attrval, HREF);
            }
        }
        catch (Exception e) {
            HTMLCrawler.printException(e, "PageScan.processTagAREA");
        }
    }

  /**
   * Only an absolute HREF takes effect. A relative value makes new URL throw, the error is
   * reported, and the previous base stays in force.
   */
  private void processTagBASE(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;
    try {
      attr = tag.getAttribute("HREF");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;

      baseURL = new URL(attrval);
      baseURLExists = true;
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagBASE");
    }
  }

  /**
   * IMG SRC is always filed as an image, without the extension checks that processAttributeURL
   * applies.
   */
  private void processTagIMG(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;

    try {
      attr = tag.getAttribute("SRC");
      if (attr == null)  return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      if (baseURLExists) {
	processAttributeInsertImage(baseURL, attrval);
      } else {
	processAttributeInsertImage(url, attrval);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagIMG");
    }
  }

  /**
   * FRAME SRC goes through processAttributeURL, so a frame pointing at an image or at a
   * plain-extension file lands in images or resources rather than frames.
   */
  private void processTagFRAME(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;
    try {
      attr = tag.getAttribute("SRC");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      if (baseURLExists) {
	processAttributeURL(baseURL, attrval, FRAME);
      } else {
	processAttributeURL(url, attrval, FRAME);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagFRAME");
    }
  }
  
  /**
   * SRC and BACKGROUND are handled independently: SRC as a layer link, then BACKGROUND as an
   * image. A missing SRC does not stop the BACKGROUND check.
   */
  private void processTagLAYER(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;
    try {
      attr = tag.getAttribute("SRC");
      if (attr != null) {
        attrval = attr.getUnicode();
        if (attrval != null) {

          if (baseURLExists) {
	        processAttributeURL(baseURL, attrval, LAYER);
          } else {
	        processAttributeURL(url, attrval, LAYER);
          }
        }
      }

      attr = tag.getAttribute("BACKGROUND");
      if (attr == null)  return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      if (baseURLExists) {
	processAttributeInsertImage(baseURL, attrval);
      } else {
	processAttributeInsertImage(url, attrval);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagLAYER");
    }
  }

  /**
   * Records an ARCHIVE value as a resource, then fetches the SRC script through the cache and
   * charges it against the byte limit. The stream is drained and closed, and the script is stored
   * in jsURLs keyed by its absolute URL. A script that pushes the total over maxCrawlSize is
   * dropped and not stored.
   */
  private void processTagSCRIPT(SGMLTagImpl tag, Cache cache, 
				Hashtable jsURLs, HTMLCrawler crawler,
				int maxCrawlSize) {
    SGMLAttribute attr;
    String attrval;
    String theURLStr;
    URL theURL;
    InputStream is;


    try {
      attr = tag.getAttribute("ARCHIVE");
      if (attr != null) {
        attrval = attr.getUnicode();
        if (attrval != null) {

          if (baseURLExists) {
 	        processAttributeInsertResource(baseURL, attrval);
          } else {
 	        processAttributeInsertResource(url, attrval);
          }
        }
      }

      attr = tag.getAttribute("SRC");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      // The script URL is resolved here because its string is both the cache request and the
      // jsURLs key.
      theURL = null;
      theURLStr = "";
      if (baseURLExists) {
	theURL = new URL(baseURL, attrval);
	theURLStr = theURL.toString();
      } else {
	theURL = new URL(url, attrval);
	theURLStr = theURL.toString();
      }
      
      CacheRequest myCacheRequest = new CacheRequest(theURLStr);
      // The hint tells the cache request what type to expect, since the request is made from a URL
      // alone.
      myCacheRequest.setMimeTypeHint("application/x-javascript");
      is = cache.getInputStream(myCacheRequest);
      String lastModified = myCacheRequest.getLastModified();

      try {
        int contentLength = Integer.parseInt(myCacheRequest.getContentLength()
					     );
	crawler.setTotalContentLength(crawler.getTotalContentLength()
				      + contentLength);
        int totalContentLength = crawler.getTotalContentLength();
        if (totalContentLength > maxCrawlSize) {
          crawler.setTotalContentLength(totalContentLength-contentLength);
	  crawler.isURLRemoved = true;
	  crawler.closeInputStream(is);
	  return;
        }
        // The script is read to its end and then closed; only its URL and last-modified value are
        // kept here.
        crawler.readAllInputStream(is);
        crawler.closeInputStream(is);
      }

      catch (Exception e) {
            // Reached when the length could not be parsed. The stream is still drained and closed
            // before the script is recorded.
            HTMLCrawler.printException(e, "PageScan.processTagScript.cacheRequest");
            if (is != null)
              crawler.readAllInputStream(is);
            crawler.closeInputStream(is);
      }


      // This is still reached when the size parsing fails; such a script is then read uncounted,
      // as a page is, and recorded.
      jsURLs.put(theURLStr, new LinkObject(theURL, lastModified, linkStatus));
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagSCRIPT");
    }
  }

  /**
   * EMBED SRC is recorded as a resource, resolved against the current base.
   */
  private void processTagEMBED(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;
    try {
      attr = tag.getAttribute("SRC");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;

      if (baseURLExists) {
	processAttributeInsertResource(baseURL, attrval);
      } else {
	processAttributeInsertResource(url, attrval);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagEMBED");
    }
  }

  /**
   * A CODEBASE changes the base for this applet's ARCHIVE and CODE values only; baseURL itself is
   * left unchanged.
   */
  private void processTagAPPLET(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;
    boolean specialBase;
    URL localURL;
    localURL = url;
    specialBase = false;

    try {

      attr = tag.getAttribute("CODEBASE");
      if (attr != null) {
        attrval = attr.getUnicode();
        if (attrval != null) {
	  specialBase = true;
          if (attrval.indexOf("://") >= 0) {
	    localURL = new URL(attrval);
          } else {
	    attrval = attrval+"/";
	    if (baseURLExists) {
	      localURL = new URL(baseURL, attrval);
	    } else {
	      localURL = new URL(url, attrval);
	    }
          }
        }
      }

      attr = tag.getAttribute("ARCHIVE");
      if (attr != null) {
        attrval = attr.getUnicode();
        if (attrval != null) {
	  if (specialBase) {
 	    processAttributeInsertResource(localURL, attrval);
	  } else {
	    if (baseURLExists) {
 	      processAttributeInsertResource(baseURL, attrval);
	    } else { 
 	      processAttributeInsertResource(url, attrval);
	    }
	  }
        }
      }

      // CODE is resolved as a relative path and recorded as a resource, just like ARCHIVE.
      attr = tag.getAttribute("CODE");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      if (specialBase) {
	processAttributeInsertResource(localURL, attrval);
      } else {
        if (baseURLExists) {
	  processAttributeInsertResource(baseURL, attrval);
        } else {
	  processAttributeInsertResource(url, attrval);
        }
      }

    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagAPPLET");
    }
  }

  /**
   * Only refresh META tags count. The target found in CONTENT goes straight into links, skipping
   * the type checks of processAttributeURL.
   */
  private void processTagMETA(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String theURL;
    String attrval;
    String chkval;
    int n, posURL, posEQ;

    try {
      attr = tag.getAttribute("HTTP-EQUIV");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;
      if (!("refresh".equalsIgnoreCase(attrval))) return;

      //if <META HTTP-EQUIV=Refresh CONTENT="5; URL=http://www.site.example/">
      attr = tag.getAttribute("CONTENT");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;

      // The search runs on an upper-cased copy, while the target is cut from the original text.
      // For CONTENT 5; URL=page.html, URL is found at 3 and = at 6, so 6 > 5 passes and page.html
      // is taken. The first = must come after the three letters of URL, or the method ends.
      chkval = attrval.toUpperCase();
      posURL = chkval.indexOf("URL");
      if (posURL < 0) return;
      posEQ =  chkval.indexOf("=");
      if (posEQ <= posURL+2) return;
      // The refresh target is resolved against the base, as other links are.
      theURL = attrval.substring(posEQ+1).trim();
      n = theURL.length();
      // One pair of surrounding single quotes is removed, so URL='page.html' yields page.html.
      if (n > 1) {
        if (theURL.startsWith("'") && theURL.endsWith("'")) 
          theURL = theURL.substring(1,n-1);
      }
      insertURL(new URL(baseURLExists ? baseURL : url, theURL).toString(), HREF);
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagMETA");
    }
  }

  /**
   * Only REL=stylesheet links count. With TYPE text/javascript, the HREF is fetched, checked
   * against the byte limit and stored in jsURLs just as a SCRIPT SRC is. Any other or missing TYPE
   * files the HREF as a resource.
   */
  private void processTagLINK(SGMLTagImpl tag, Cache cache, 
			      Hashtable jsURLs, HTMLCrawler crawler,
			      int maxCrawlSize) {
    SGMLAttribute attr;
    String attrval;
    String reltype;
    String relsubtype;
    String theURLStr;
    URL theURL;
    InputStream is;

    try {
      attr = tag.getAttribute("REL");
      if (attr == null) return;
      reltype = attr.getUnicode();
      if (reltype == null) return;
      if (!("stylesheet".equalsIgnoreCase(reltype))) return;
      //assuming that there cannot be two attributes of the same name

      attr = tag.getAttribute("HREF");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;

      attr = tag.getAttribute("TYPE");
      if (attr != null) {
        relsubtype = attr.getUnicode();
        if (relsubtype != null && 
	    ("text/javascript".equalsIgnoreCase(relsubtype))) {
	  theURL = null;
	  theURLStr = "";
	  if (baseURLExists) {
	    theURL = new URL(baseURL, attrval);
	    theURLStr = theURL.toString();
	  } else {
	    theURL = new URL(url, attrval);
	    theURLStr = theURL.toString();
	  }

          CacheRequest myCacheRequest = new CacheRequest(theURLStr);
          myCacheRequest.setMimeTypeHint("text/javascript");
          is = cache.getInputStream(myCacheRequest);
          String lastModified = myCacheRequest.getLastModified();

	  try {
            // The size check follows the same add-then-undo rule as for pages; a script over the
            // limit is neither read nor stored.
            int contentLength = Integer.parseInt(myCacheRequest.getContentLength());
	crawler.setTotalContentLength(crawler.getTotalContentLength() + contentLength);
            int totalContentLength = crawler.getTotalContentLength();
            if (totalContentLength > maxCrawlSize) {
	      crawler.setTotalContentLength(totalContentLength-contentLength);
	      crawler.isURLRemoved = true;
	      crawler.closeInputStream(is);
	      return;
            }
            crawler.readAllInputStream(is);
            crawler.closeInputStream(is);
          }


	  catch (Exception e) {
               HTMLCrawler.printException(e, "PageScan.processTagLink.cacheRequest");
               if (is != null)
                 crawler.readAllInputStream(is);
               crawler.closeInputStream(is);
          }

          // Returning here keeps a script stylesheet out of the resources vector.
          jsURLs.put(theURLStr, new LinkObject(theURL, lastModified, linkStatus));
          return;
	}
      }

      if (baseURLExists) {
	processAttributeInsertResource(baseURL, attrval);
      } else {
	processAttributeInsertResource(url, attrval);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagLINK");
    }
  }
  
  /**
   * A STYLE with SRC is split the same way as LINK: a javascript TYPE is fetched into jsURLs, and
   * anything else becomes a resource. A STYLE without SRC adds nothing.
   */
  private void processTagSTYLE(SGMLTagImpl tag, Cache cache, 
			      Hashtable jsURLs, HTMLCrawler crawler,
			      int maxCrawlSize) 
  {
    SGMLAttribute attr;
    String attrval;
    String relsubtype;
    String theURLStr;
    URL theURL;
    InputStream is;

    try {
      attr = tag.getAttribute("SRC");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;

      attr = tag.getAttribute("TYPE");
      if (attr != null) {
        relsubtype = attr.getUnicode();
        if (relsubtype != null && 
	    ("text/javascript".equalsIgnoreCase(relsubtype)))
	  {
	    theURL = null;
	    theURLStr = "";
	    if (baseURLExists) 
	      {
		theURL = new URL(baseURL, attrval);
		theURLStr = theURL.toString();
	      } 
	    else 
	      {
		theURL = new URL(url, attrval);
		theURLStr = theURL.toString();
	      }

	    CacheRequest myCacheRequest = new CacheRequest(theURLStr);
	    myCacheRequest.setMimeTypeHint("text/javascript");
	    is = cache.getInputStream(myCacheRequest);
	    String lastModified = myCacheRequest.getLastModified();

	    try {
	      int contentLength = Integer.parseInt(myCacheRequest.getContentLength());
	      crawler.setTotalContentLength(crawler.getTotalContentLength() + contentLength);
	      int totalContentLength = crawler.getTotalContentLength();
	      if (totalContentLength > maxCrawlSize) 
		{
		  crawler.setTotalContentLength(totalContentLength-contentLength);
		  crawler.isURLRemoved = true;
		  crawler.closeInputStream(is);
		  return;

		}
	      crawler.readAllInputStream(is);
	      crawler.closeInputStream(is);
	    }
	    catch (Exception e) {
		HTMLCrawler.printException(e, "PageScan.processTagStyle.cacheRequest");
		if (is != null)
		  crawler.readAllInputStream(is);
		crawler.closeInputStream(is);
	    }
       
	    // Stored even when the length was unknown, as long as the limit check did not drop the
	    // script.
	    jsURLs.put(theURLStr, new LinkObject(theURL, lastModified, linkStatus));
	    return;
	  }
      }

      if (baseURLExists) 
	{
	  processAttributeInsertResource(baseURL, attrval);
	} 
      else 
	{
	  processAttributeInsertResource(url, attrval);
	}
    }
    catch (Exception e) 
      {
	HTMLCrawler.printException(e, "PageScan.processTagSTYLE");
      }
  }


  /**
   * A BODY BACKGROUND is recorded as an image, like IMG SRC.
   */
  private void processTagBODY(SGMLTagImpl tag) {
    SGMLAttribute attr;
    String attrval;

    try {
      attr = tag.getAttribute("BACKGROUND");
      if (attr == null) return;
      attrval = attr.getUnicode();
      if (attrval == null) return;

      if (baseURLExists) {
	processAttributeInsertImage(baseURL, attrval);
      } else {
	processAttributeInsertImage(url, attrval);
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processTagBODY");
    }
  }


  /**
   * Classifies one attribute value and files it, resolving against the given base, which shadows
   * the url field. The mailto, mailbox and news: tests match anywhere in the lower-cased value,
   * not just as a scheme.
   */
  private void processAttributeURL(URL url, String attrval, int linkType)
  {
    URL theURL;
    String theURLStr;
    String lowerCaseURL;
    int n, lastSlash, lastDot, pos;
    char c;
    String suffix;
    try {

      n = attrval.length();
      // Strips one pair of surrounding single quotes, as the META handler does.
      if (n > 1) {
        if (attrval.startsWith("'") && attrval.endsWith("'")) 
          attrval = attrval.substring(1,n-1);
      }

      lowerCaseURL = attrval.toLowerCase();

      //ignore any mailto
      if (lowerCaseURL.indexOf("mailto") >= 0) 
        return;
      // ignore mailbox
      if (lowerCaseURL.indexOf("mailbox") >= 0 ) 
        return;
      if (lowerCaseURL.indexOf("news:") >= 0 )
	return;

      //start checking "file name" 
      pos = lowerCaseURL.indexOf("#");
      // skip anchors within the same page
      if (pos == 0) 
        return;
      // The fragment is cut before resolution, so page.html#top and page.html yield the same URL.
      if (pos > 0) 
        attrval = attrval.substring(0, pos);

      theURL = new URL(url, attrval);
      theURLStr = theURL.toString();
      // Known image endings are filed as images. Otherwise .htm, .html or .shtml anywhere in the
      // value, or a trailing slash, marks it as a page.
      if ( lowerCaseURL.endsWith(".jpg") ||
           lowerCaseURL.endsWith(".jpeg") ||
           lowerCaseURL.endsWith(".gif") ||
           lowerCaseURL.endsWith(".xbm"))
      {
        insertImage(theURLStr);
      }
      else if (lowerCaseURL.indexOf(".htm") >= 0 ||
               lowerCaseURL.indexOf(".html") >= 0 ||
               lowerCaseURL.indexOf(".shtml") >= 0 ||
               lowerCaseURL.endsWith("/")
              ) {  
          insertURL(theURLStr, linkType);    
      }
      else {
	//get file name to add some heuristics
        String fileName = theURL.getFile();
	String lcFileName =  fileName.toLowerCase();
	// A file of just / is the root of the host and is taken as a page.
	if (fileName.length() == 1 && fileName.endsWith("/")) {
          insertURL(theURLStr, linkType);    	       //tend to be pages
	} else if (lcFileName.indexOf("cgi-bin") >= 0 
	    || lcFileName.indexOf(".cgi") >= 0) {
          insertURL(theURLStr, linkType);    	       //scripts are page
	} else {
	  //does the URL end with something like ".XXXXX" ?
          lastSlash = fileName.lastIndexOf('/');
          if (lastSlash >= 0) {
            suffix = fileName.substring(lastSlash);
            if (suffix.length() > 1) {
	      //".../" mean dir
	      if (lastSlash >= 2 && fileName.substring(lastSlash - 2, lastSlash).equals(":/")) {
                insertURL(theURLStr, linkType);    	       //a page
	      } else {
              //is it all letters or digits ?
                lastDot = suffix.lastIndexOf('.');
	        // lastDot can never be 0 because the suffix begins with the slash; -1 means the name
	        // has no dot.
	        if (lastDot >= 1) {
                  suffix = suffix.substring(lastDot);
                  n = suffix.length();
		  if (n > 1) {
                    //start 1 not 0 to skip the dot
                      boolean alphabet = true;  
                      for (int i = 1; i < n; i++) {
                        c = suffix.charAt(i);
		        if (!Character.isLetterOrDigit(c)) {
                          alphabet = false;
                          break;
                        }
    	              }
                      if (!alphabet) {
                        //not a plain extension, tend to be pages
                          insertURL(theURLStr, linkType);    	       
		      } else {
		        insertResource(theURLStr);
		      }
                  } else {
		    // A name ending in a bare dot leaves a suffix of just a dot and is filed as a
		    // resource.
		    insertResource(theURLStr);
		  }
		} else {
		    //no dot at all
		    insertURL(theURLStr, linkType);
		}
	      }
	    } else {
	      //ends with a "/"
              insertURL(theURLStr, linkType);    
	    }
	  } else {
	    //no "/" in the url
            insertURL(theURLStr, linkType);    
	  }
	}
      }
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processAttributeURL");
    }
  }


  /**
   * Resolves the value against the given base and files it as an image. A value that cannot be
   * resolved is reported and skipped.
   */
  private void processAttributeInsertImage(URL url, String attrval) {
    URL theURL;
    try {
      theURL = new URL(url, attrval);
      insertImage(theURL.toString());
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processAttributeInsertImage");
    }
  }

  /**
   * Resolves the value against the given base and files it as a resource. A value that cannot be
   * resolved is reported and skipped.
   */
  private void processAttributeInsertResource(URL url, String attrval) {
    URL theURL;
    try {
      theURL = new URL(url, attrval);
      insertResource(theURL.toString());
    }
    catch (Exception e) {
      HTMLCrawler.printException(e, "PageScan.processAttributeInsertResource");
    }
  }

}
