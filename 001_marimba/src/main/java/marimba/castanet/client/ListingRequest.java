/*
 * Fetches a transmitter's channel listing over HTTP on a workspace network task and applies it to
 * the transmitter's channels. The constructor picks the URL through initConnection, which opens
 * the connection and schedules run. run sends the GET and follows redirects by calling
 * initConnection again. It then parses the reply body into channel info and removes listed
 * channels that the reply left out. The http field is shared with close and cancel: once either
 * sets it to null, run stops parsing and requestError stays silent.
 */
package marimba.castanet.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import marimba.castanet.http.HTTPRequest;
import marimba.io.FastInputStream;

final
class ListingRequest
  implements Runnable, CastanetConstants
{
  /**
   * Sent as the version part of the Request-type header, giving "listing/1".
   */
  final static int LISTING_VERSION = 1;

  CastanetWorkspace ws;
  CastanetTransmitter transmitter;
  HTTPRequest http;
  /**
   * URL of the current connection; it is replaced when a redirect is followed and is the base for
   * resolving a relative Location.
   */
  URL url;
  
    ListingRequest(CastanetTransmitter transmitter)
    {
	this.ws = transmitter.ws;
	this.transmitter = transmitter;
	initConnection(null);
    }

    /**
     * Forgets a saved redirect so the next listing goes to the default URL, and persists the
     * transmitter's properties through the workspace.
     */
    void nukeRedirect()
    {
	transmitter.props.remove("listing-redirect");
	ws.save(transmitter.props);
    }

    void initConnection(URL url)
    {
	if (url == null) {
	    String redirect =
		transmitter.getProperty("listing-redirect");
	    if (redirect != null) {
		try {
		    url = new URL(redirect);
		} catch (MalformedURLException ex) {
		    // bad redirect URL
		    nukeRedirect();
		}
	    }
	}

	try {
	    if (url == null) {
		url = new URL("http://"+transmitter.host+":"+
			      transmitter.port+"/channels?listing");
	    }
	} catch (MalformedURLException ex) {
	    // No connection is made here; if http is still null, requestError reports nothing.
	    requestError(CASTANET_ERROR_ILLEGAL_ARGUMENT, CASTANET_ERROR_MALFORMED_URL, ex.getMessage());
	    return;
	}

        // A non-null http means run is following a redirect, so the connection count and the
        // network task already exist and are not added again.
        boolean connectionWillExist =  (http != null);

        // following a redirect: replace the existing connection
        if (connectionWillExist)
            http.close();
        
        http = ws.getHTTPManager().create(url);
	this.url = url;

        if (! connectionWillExist) {
            // Add a connection.
            ws.addConnection(1);
            
            ws.addNetworkTask(this, "Listing "+url.getHost()+
			      ":"+url.getPort(), 4);
        }
    }
    
    /**
     * Tells the transmitter's observers only while a connection is held; after close or cancel has
     * cleared http, errors are dropped.
     */
    void requestError(int type, int code, Object msg)
    {
	if (http != null) {
	    transmitter.notify
		(CASTANET_REQUEST_ERROR,
		 new CastanetException(type, code, msg));
	}
    }

    public void run()
    {
	try {
	    // Stamps the start of the attempt; the listed property is set only after a reply body has
	    // been read.
	    transmitter.setProperty("listing", String.valueOf(System.currentTimeMillis()));
	    
	    String transName;
      // Repeats on an HTTP_RETRY reply, or after a redirect has replaced this.http; the local copy is
      // re-read on each pass.
      loop: do {
  	    HTTPRequest http = this.http;
  	    if (http == null)
        	return;
  	    
  	    transName = url.getHost();
  	    
  	    transmitter.notify(CASTANET_REQUEST_CONNECTING, transName);
  	    http.connect();
  	    http.addField("Request-type", "listing/"+LISTING_VERSION);
  	    http.addField("Host", transmitter.host+":"+transmitter.port);
  	    http.get();
  	    
  	    transmitter.notify(CASTANET_REQUEST_WAITING, transName);
  	    // A redirect without a Location header breaks out like HTTP_OK, so its body is parsed as a
  	    // listing.
  	    switch(http.reply()) {
  	      case HTTP_RETRY:
  		    continue;

  	      case HTTP_OK:
  		    break;
  	    
  	      case HTTP_MOVE_PERMANENT:
  	      case HTTP_MOVE_TEMPORARY:
  		{
  		    String redirect;
  		    redirect = http.getField("Location");
  		    if (redirect != null) {
  			try {
  			    URL ur = new URL(url, redirect);
  			    // A Location that resolves to the current URL would repeat forever, so it ends the
  			    // request instead.
  			    if (ur.equals(url)) {
  				// redirect loop
  				requestError(CASTANET_ERROR_NETWORK,
  					     CASTANET_ERROR_BAD_REPLY_CODE,
  					     redirect);
  				nukeRedirect();
  				return;
  			    }
  			    // Replaces this.http with a connection to the new URL and saves the target for
  			    // later listings; continue then re-reads the field.
  			    initConnection(ur);
  			    transmitter.setProperty("listing-redirect",ur.toExternalForm());
  			    continue;
  			} catch (MalformedURLException mex) {
  				requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_BAD_REPLY_CODE,
  					     mex.getMessage());
  				nukeRedirect();
  				return;
  			    }
  		    }
  		}
  		break;

  		default:
  		    requestError(CASTANET_ERROR_NETWORK,
  				 CASTANET_ERROR_HTTP_REPLY,
  				 http.getResult()+" "+http.getMessage());
  		    return;
  	    }
  	    break loop;
            } while (true);
  	    // Here http is the field again, so a cancel during the request skips parsing.
  	    if (http != null) {
  		FastInputStream in = 
  		    new FastInputStream(http.getInputStream());
  		String mess = in.readLine();
  		Vector names = new Vector();
  		
  		transmitter.notify
  		    (CASTANET_REQUEST_RECEIVING, transName);
  		
  		// Re-checking the field on each line lets cancel stop a long listing part way.
  		while (http != null &&
  		       mess != null) {
  		    // An entry is <!--info, name, title, counter, optional blank lines, description lines,
  		    // -->; lines news / News / 12 / blank / Daily / items / --> give counter 12 and
  		    // description "Dailyitems", since lines are joined with no separator.
  		    if (mess.equals("<!--info")) {
  			String name = in.readLine();
  			String title = in.readLine();
  			String n = in.readLine();
  			int counter;
  			try {
  			    counter = Integer.parseInt(n);
  			} catch (NumberFormatException ex) {
  			    // A missing or non-numeric counter line is passed on as -1.
  			    counter = -1;
  			}
  			StringBuffer description = new StringBuffer();
  			n = in.readLine();
  			while (n != null && n.equals("")) {
  			    n = in.readLine();
  			}
  			while (n != null && !n.equals("-->")) {
  			    description.append(n);
  			    n = in.readLine();
  			}
  			String desc = description.toString().trim();
  			// An all-blank description is passed as null.
  			if (desc.length() == 0)
  			    desc = null;
  
  			CastanetChannel ch =
  			    transmitter.getChannelCreate(name);
  			// Only entries for which the transmitter returns a channel are recorded as listed.
  			if (ch != null) {
  			    ch.info(title, counter, desc);
  			    names.addElement(name);
  			}
  		    }
  		    mess = in.readLine();
  		}
  		
  		transmitter.setProperty("listed", String.valueOf(System.currentTimeMillis()));
  		transmitter.notify(CASTANET_CHANGE, transmitter);
  		
  		// http was cleared by cancel while reading, so the stale-channel sweep below is skipped.
  		if (http == null) {
  		    transmitter.notify
  			(CASTANET_REQUEST_CANCELLED, transName);
  		} else {
  		    transmitter.notify
  			(CASTANET_REQUEST_DONE, transName);
  
  		    // remove LISTED channels that are no longer listed
  		    synchronized (transmitter) {
  			CastanetChannel[] channels = transmitter.getChannels();
  			int i = channels.length;
  			// Only LISTED channels whose encname is missing from the names list are
  			// removed.
  			while (i-- > 0) {
  			    CastanetChannel ch = channels[i];
  			    if (ch.getChannelStatus() == CASTANET_CHANNEL_LISTED &&
  				names.indexOf(ch.encname) < 0)
  				ch.remove();
  			}
  		    }
  		}
  	    }
	} catch (UnknownHostException ex) {
	    requestError(CASTANET_ERROR_UNKNOWN_HOST, -1, ex.getMessage());
	} catch (ConnectException eex) {
	    requestError(CASTANET_ERROR_CONNECT_FAILED, -1, "Connection failed: "+transmitter.host+
			 ':'+transmitter.port);
	} catch (IOException ex) {
	    requestError(CASTANET_ERROR_NETWORK, -1, ex.getMessage()); 
	} finally {
	    // Runs on every exit, including early returns and caught errors, so channels are refreshed
	    // and the connection is given back.
	    transmitter.updateChannels();
	    close();
	}
    }

    /**
     * Clears the transmitter's request reference and gives back the connection count once; a later
     * call, or one after cancel, does nothing because http is already null.
     */
    synchronized void close()
    {
	if (http != null) {
	    transmitter.request = null;
	    http.close();
	    http = null;
	    ws.addConnection(-1);
	}
    }

    /**
     * Like close, but aborts the transfer and tells observers with the URL; run then sees the null
     * field and stops.
     */
    synchronized void cancel()
    {
	if (http != null) {
	    transmitter.request = null;
	    http.cancel();
	    http = null;
	    ws.addConnection(-1);
	    transmitter.notify(CASTANET_REQUEST_CANCELLED, url);
	}
    }
}
