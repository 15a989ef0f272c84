/*
 * Browser-side interface the Castanet code calls to show pages and status and to hand over the
 * workspace, plus channel properties read and written as plain getter and setter pairs.
 */
package netscape.netcast;

import java.applet.AppletContext;

import marimba.castanet.client.CastanetWorkspace;

/**
 * I/F to connect the Network Tuner (NSNetcast) with Castanet
 */


public interface NSNetcast
{
	/**
	 * Called from NSCastanetWorkspace.init with the result of getCastanetWorkspace, which is null
	 * if the workspace could not be built.
	 */
	void setCastanetWorkspace(CastanetWorkspace ws);

	/**
	 * Returns true when the document was shown; callers treat false as not handled.
	 */
	boolean showDocument(String s, String t);
	
	void showStatus(String s);

	AppletContext getAppletContext();

	public void add(String name, String pages[]);
	public void remove();

	// set/get properties

	public void setChannelURL(String url);
	public String getChannelURL();
	
	public void setChannelDescription(String description);
	public String getChannelDescription();

	public void setChannelEstCacheSize(int size);
	public int getChannelEstCacheSize();

	public void setChannelMaxCacheSize(int size);
	public int getChannelMaxCacheSize();

	public void setChannelCrawlDepth(int depth);
	public int getChannelCrawlDepth();

	public void setChannelDisplayMode(String mode);
	public String getChannelDisplayMode();

	public void setChannelWidthHint(int width);
	public int getChannelWidthHint();

	public void setChannelHeightHint(int height);
	public int getChannelHeightHint();

	public void setChannelTopHint(int top);
	public int getChannelTopHint();

	public void setChannelLeftHint(int left);
	public int getChannelLeftHint();

	public void setChannelUpdateInterval(int interval);
	public int getChannelUpdateInterval();

	public void setChannelUpdateAbsolute(int updateAbsolute);
	public int getChannelUpdateAbsolute();

	public void setChannelScheduleUpdate(boolean schedule);
	public boolean getChannelScheduleUpdate();

	public void setChannelPreviewGIF(String gif);
	public String getChannelPreviewGIF();
}
