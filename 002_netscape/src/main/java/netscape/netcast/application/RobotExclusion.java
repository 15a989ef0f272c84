package netscape.netcast.application;

import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Vector;

import netscape.net.Cache;
import netscape.net.CacheRequest;

/**
 * This class will be used by the HTMLCrawler to find out is it OKed to
 * crawl a given URL
 */

public class RobotExclusion {

	
	/**
	 * An InputStream for the robots.txt file that is present
	 * at the root of a given WebSite
	 */
	private InputStream urlStream;

	/**
	 * A Vector that holds all the record paths specified in the robots.txt file
	 */
	private Vector infoList = new Vector();
	
	/**
	 * The WebSite that is being crawled
	 */
	private String site = "";
	
	/**
	 * 1 if info is available
	 * 2 if info is not available
	 * 3 if we do not yet know
	 */
	private int infoAvailability = NOT_YET_QUERIED;


	/**
	 * Constants
	 */
	private static final int INFO_AVAILABLE = 1;
	private static final int INFO_NOT_AVAILABLE = 2;
	private static final int NOT_YET_QUERIED = 3;
	private static final String USERAGENT = "User-agent:";
	private static final String DISALLOW = "Disallow:";
	private static final String ASTERISK = "*";
	private static final String MOZILLA = "mozilla";


	/**
     * Creates an instance of RobotExclusion Object.
	 */
     public RobotExclusion(String s) {
		site = s;
	 }

	/**
	 * This method will determine whether HTMLCrawler software is allowed to crawl the destination web site
	 * Input params: URL of the page being crawled
	 *               Cache
	 * @return true if above URL is OKed to access
	 */

	public boolean isRobotAllowed(URL u, Cache c) {
		// robots.txt is fetched at most once per instance. After the first query the result is
		// kept, so later calls only match paths.
		try {
			if(infoAvailability == NOT_YET_QUERIED) {
				StringBuffer buffer = new StringBuffer(site);
				buffer.append("/robots.txt");

				infoAvailability = getInfoAvailability(new String(buffer), c);
			}

			// A missing or unreadable robots.txt, and any error, allow crawling; only a parsed
			// file with a matching path blocks a URL.
			if(infoAvailability == INFO_NOT_AVAILABLE) 
				return true;
			else if (infoAvailability == INFO_AVAILABLE) {
				if(matchPath(u))
					return false;
				else
					return true;
			}
			else
				return true;

		} catch(Exception e) {
		    HTMLCrawler.printException(e, "RobotExclusion.isRobotAllowed" );
			
			return true;
		}
	}
   
     
	/**
	 * This method will check if information about robots is available
	 * by creating InputStream if robots.txt is present
	 * @return INFO_AVAILABLE or INFO_NOT_AVAILABLE
	 */
	public int getInfoAvailability(String filename, Cache cache) {
		try {
			// The site plus "/robots.txt" is read through the cache, and the entry is removed once
			// parsed.
			CacheRequest cr = new CacheRequest(filename);
			if( cr == null ) {
			    return INFO_NOT_AVAILABLE;
			}
			urlStream = cache.getInputStream(cr);
			if( urlStream == null ) {
			    return INFO_NOT_AVAILABLE;
			}

			parseExclusionInfo();
			
			/**
			 * We no longer need this InputStream; so delete this file
			 */
			cache.remove(filename);
			return INFO_AVAILABLE;
		}
		catch (Exception e) {
			DebugManager.println("File " + filename + " is not available");
			return INFO_NOT_AVAILABLE;
		}
	}
	
	
	/**
	 * This method will parse the exclusion info present in the robots.txt
	 * file and place everything in a Vector. It will follow step-2 usage
	 * specified in the standard; which says that we need to find the first
	 * User-Agent line whose value is either '* (asterisk)' or 'mozilla'
	 * @return void
	 */
	public void parseExclusionInfo() {
		try {

    	// Tokenizer setup: every character up to the space is whitespace and '#', which starts a
    	// comment, comes as a token of its own.
    	// URL characters, digits, letters and ':' count as word characters, so "Disallow:/a/b"
    	// arrives as one token.
    	StreamTokenizer st = new StreamTokenizer(urlStream);
	    	int matchFound = 0;
			int recordPathMatch = 0;
 	    	int eof = 0;
			int newLine = 0;
			int parsingUserAgent = 0;
			int parsingDisallow = 0;
			
	    	st.resetSyntax();
			st.eolIsSignificant(true);
			st.ordinaryChar('/');
			st.ordinaryChar('#');
			st.wordChars(47,47); // 47 is ascii code for '/' char
			st.wordChars(58,58); // 58 is ascii code for ':' char
			st.wordChars(64,64); // 64 is ascii code for '@' char
			st.wordChars(38,38); // 38 is ascii code for '&' char
			st.wordChars(61,61); // 61 is ascii code for '=' char
			st.wordChars(37,37); // 37 is ascii code for '%' char
			st.wordChars(48,57); // ascii code for 0-9
			st.wordChars(97,122); // ascii code for a-z
			st.wordChars(65,90); // ascii code for A-Z
			st.wordChars(36,36); // ascii code for $
			st.wordChars(45,45); // ascii code for -
			st.wordChars(95,95); // ascii code for _
			st.wordChars(46,46); // ascii code for .
			st.wordChars(43,43); // ascii code for +
			st.wordChars(33,33); // ascii code for !
			st.wordChars(42,42); // ascii code for *
			st.wordChars(39,39); // ascii code for '
			st.wordChars(40,40); // ascii code for (
			st.wordChars(41,41); // ascii code for )
			st.wordChars(44,44); // ascii code for ,
			st.wordChars(126,126); // ascii code for ~
			st.whitespaceChars(0,' ');

			// Line-oriented state machine. It takes Disallow paths only from the first record
			// whose User-agent is "*" or "mozilla", and it stops at the blank line that ends that
			// record.
			while ((st.nextToken() != StreamTokenizer.TT_EOF) && (eof != 1)) { // start of main switch
                
				switch (st.ttype) {
					
					case StreamTokenizer.TT_WORD:
						if(newLine == 1) {
							newLine = 0; /* we got a word, after
							encountering EOL; so it's not a Blank line */
						}
						
						if (parsingUserAgent == 1) {
							// A separate token after "User-agent:" is the agent name; it is
							// compared without regard to case.
							String starOrMozilla = st.sval.toLowerCase();
							if (starOrMozilla.equals(ASTERISK) || starOrMozilla.equals(MOZILLA)) {
								matchFound = 1;
								parsingUserAgent = 0;
							}
						}
						
						// Field names are compared without regard to case.
						if(st.sval.equalsIgnoreCase(USERAGENT)) {
							parsingUserAgent = 1;
							recordPathMatch = 1;
						}
						else if (st.sval.toLowerCase().indexOf(USERAGENT.toLowerCase()) >=0) {
							
							/*
							 * Token of type User-agent:* (that is no spaces); so the
							 * value after the colon is checked right away
							 */
							parsingUserAgent = 1;
							recordPathMatch = 1;
							
							int posColon = st.sval.indexOf(":");
							String starOrMozilla = st.sval.substring(posColon+1).toLowerCase();
							if (starOrMozilla.equals(ASTERISK) || starOrMozilla.equals(MOZILLA)) {
								matchFound = 1;
								parsingUserAgent = 0;
							}
						} // end of this outer else-if

						// A path token follows a separate "Disallow:" token on the same line. It
						// is stored decoded and in lower case, so matching ignores case.
						if (parsingDisallow == 1 && matchFound == 1) {
						    
						    String subSt = decodeString(st.sval);
							infoList.addElement(subSt.toLowerCase());

							parsingDisallow = 0;
						}

						
						if(st.sval.equalsIgnoreCase(DISALLOW)) {
							/****************************************
							 * So that we dont end up buffering data, even
							 * though we havent come across an User-agent
							 * record with a proper value
							 ***************************************/

							if (matchFound == 1) {
								parsingDisallow = 1;
							}
						}
						else if (st.sval.toLowerCase().indexOf(DISALLOW.toLowerCase()) >= 0) {
							if (matchFound == 1) {
								parsingDisallow = 1;
								int posColon = st.sval.indexOf(":");

								String subSt = decodeString(
												  st.sval.substring(posColon + 1));
								infoList.addElement(subSt.toLowerCase());

								parsingDisallow = 0;
							}
							
						}

						break;
					case StreamTokenizer.TT_EOL:
						// Agent and disallow values never span lines.
						parsingUserAgent = 0;
						parsingDisallow = 0;
						// A second EOL in a row is a blank line. Once the matching record has been
						// read, parsing stops.
						if(newLine == 1 && recordPathMatch == 1) { 
							// we have 2 eol's one after the other indicating blank line
							
							newLine = 1;
							recordPathMatch = 0;
							newLine = 0;
							if(matchFound == 1) { // user agent line already encountered
								matchFound = 0;
								eof = 1; // we have completed parsing; no need to go thru' the rest of the file
								break;
							}

							break;
						}//end of inner if
						
						newLine = 1;
						break;
					default:
						// A comment runs to the end of its line. A line holding only a comment is
						// skipped whole, so it is not taken for a blank line; after other tokens the
						// end of the line is handled as usual.
						if(st.ttype == '#') {
							while(st.nextToken() != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF);
							if(newLine == 0)
								st.pushBack();
							break;
						}
						if(newLine == 1) {
							newLine = 0; /* we got a token that is not a word, after
							encountering EOL; so it's not a Blank line */
						}
				} //end of main switch

			} //end of while loop

			DebugManager.println("infoList " + infoList);
		} catch (Exception e) {
			DebugManager.println("File robots.txt is not available");
		}

    }


	/**
	 * This method finds if the path of the URL being processed
	 * matches any of the record paths retrieved from robots.txt
	 * in previous steps above
	 * @return true if there is a match
	 */

	public boolean matchPath(URL url) {
		try {
			// Paths match by substring, not by prefix: "/tmp" also blocks "/a/tmp/x". Comparison
			// is in lower case, against the decoded path.
			String urlPath = url.getFile();
			int size = infoList.size();

			for(int i = 0; i < size; i++) {
				String rp = (String)infoList.elementAt(i);
				
				String subURLPath = decodeString(urlPath);

				if(subURLPath.length() >= 0) {
					if(subURLPath.toLowerCase().indexOf(rp) >= 0) {
						DebugManager.println("URLpath " + url + "matches record path " + rp);
						return true;
					}
				}
			}
			
		} catch(Exception e) {
		    HTMLCrawler.printException(e, "RobotExclusion.matchPath");
		}
		return false;
	}

	/**
	 * This method will take a string like <BR> "/~user/path" as input
     * and replace all the %xx hex encoded chars in it
	 */
	
	public String decodeString(String s) {
		try {
			int index = 0;
			char array[] = {(char)59, (char)47, (char)58, (char)64, (char)61, (char)38};
			boolean flag = false;
			if(s.length() > 0) {
				while(index <= s.length()) {
					flag = false;
					char ch;
					if((index = s.indexOf("%",index)) != -1) {
						// A '%' with fewer than two characters after it ends decoding and returns
						// the string as decoded so far.
						if((index + 3) > s.length())
						    return s;
						ch = (char)Integer.parseInt(s.substring(index+1,index+3),16);
						for(int j = 0; j < array.length; j++) {
							if(ch == array[j]) {
								flag = true;
								index+=3;
								break;
							}
						}
						
					}
					else
						break;
					if(!flag) {
						if((index + 3) <= s.length())
							s = s.substring(0,index) + ch + s.substring(index+3);
						
						/**
						 * If we have an occurence of % in a hypertext
						 * reference encoded string e.g., it could be of
						 * forms %25%25..... e.g., one such string is
						 * '%25%25' which decodes to %% & so on
						 * so we need to increment the index property
						 * by atleast 1. Otherwise trimming the string
						 * wouldnt do any good; since we will be
						 * looking at the same chars again
						 */
						if(ch == '%')
							/** 
							 * This code will need to be verified for the
							 * case where we find %25%
							 */
							
							index++;
					}
				}
				return s;
			}
			return s;
		}catch(Exception e) {
		    HTMLCrawler.printException(e, "RobotExclusion.decodeString");
			return s;
		}
	}

	
}
