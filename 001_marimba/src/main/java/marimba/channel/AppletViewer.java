package marimba.channel;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Insets;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import marimba.persist.PersistentStateClassLoader;

/**
 * Frame that hosts one applet inside a channel. It serves as the applet's own stub and context,
 * and forwards base URLs, parameters, media, documents and status to the channel's
 * ApplicationContext.
 */
public class AppletViewer extends ApplicationFrame implements AppletStub, AppletContext {
    /**
     * True when the java.version property contains "1.1" or "11". Only this flag decides whether
     * start() pauses 100 ms after hiding the new applet.
     */
    static boolean JDK11 = 
	(System.getProperty("java.version").indexOf("1.1") >= 0 ||
	 System.getProperty("java.version").indexOf("11") >= 0);
    Applet applet;
    Hashtable streams = new Hashtable();

    public Applet getApplet() {
	return applet;
    }

    /**
     * Size comes from the "width" and "height" parameters, each 400 by default. A missing or
     * non-numeric value keeps the default, so width="300" with no height gives 300x400.
     */
    Dimension appletSize() {
	int w = 400;
	int h = 400;
	String at = getParameter("width");
	if (at != null) {
	    try {
		w = Integer.parseInt(at);
	    } catch (NumberFormatException e) {
	    }
	}
	at = getParameter("height");
	if (at != null) {
	    try {
		h = Integer.parseInt(at);
	    } catch (NumberFormatException e) {
	    }
	}
	return new Dimension(w, h);
    }

    /**
     * addNotify comes first so the frame has a peer and insets() gives real borders. The window is
     * then the applet size plus borders, centred on the screen. A 408x430 window on a 1024x768
     * screen moves to (308, 169).
     */
    public void pack() {
	addNotify();
	Dimension size = AppletViewer.this.appletSize();
	Insets insets = insets();
	resize(insets.left + size.width + insets.right,
	       insets.top + size.height + insets.bottom);
	Dimension wsize = size();
	Dimension screen = getToolkit().getScreenSize();
	move((screen.width - wsize.width) / 2, (screen.height - wsize.height) / 2);
    }

    public void start() {
	setTitle((context != null) ? context.getChannelName() : getParameter("code"));
	pack();
	super.start();

	String appletClass = getParameter("code");
	if (appletClass == null) {
	    showAppletException(new Exception("code parameter missing"));
	    return;
	}
	// A file-style name becomes a class name: "a/b/C.class" or "a/b/C.java" becomes "a.b.C".
	// ".class" is 6 characters and ".java" is 5.
	if (appletClass.endsWith(".class")) {
	    appletClass = appletClass.substring(0, appletClass.length() - 6).replace('/','.');
	}
	if (appletClass.endsWith(".java")) {
	    appletClass = appletClass.substring(0, appletClass.length() - 5).replace('/','.');
	}
	try {
	    // The current thread's group must be a PersistentStateClassLoader, and the class is loaded
	    // through it.
	    applet = (Applet)((PersistentStateClassLoader)Thread.currentThread().getThreadGroup()).loadPersistentClass(appletClass).newInstance();
	    // The stub is set before init() so getParameter and the base URLs work while the applet
	    // initializes.
	    applet.setStub(this);

	    // The applet stays hidden through init and is shown only after its start() succeeds.
	    applet.hide();
	    if (AppletViewer.JDK11) {
		try {
		    Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
	    }
	    add("Center",applet);
	    showAppletLog("applet loaded");
	    validate();
	    applet.resize(appletSize());
	    applet.init();
	    showAppletLog("applet initialized");
	} catch (ClassCastException e) {
	    showAppletLog("load: "+appletClass+" not an instance of java.applet.Applet");
	    showAppletException(e);
	} catch (ClassNotFoundException e) {
	    showAppletLog("load: class "+appletClass+" not found");
	    showAppletException(e);
	} catch (InstantiationException e) {
	    showAppletLog("load: "+appletClass+" can't be instantiated");
	    showAppletException(e);
	} catch (IllegalAccessException e) {
	    showAppletLog("load: "+appletClass+" is not public or has no public constructor");
	    showAppletException(e);
	} catch (ThreadDeath e) {
	    // ThreadDeath is rethrown so a thread stop still completes. Any other failure is only
	    // reported, and the viewer stays open.
	    throw e;
	} catch (Throwable e) {
	    showAppletException(e);
	}

	try {
	    // If loading failed before the assignment, applet is null and nothing is started.
	    if (applet == null)
		return;
	    applet.start();
	    applet.show();
	    validate();
	    showAppletLog("applet started");
	    applet.requestFocus();
	} catch (ThreadDeath e) {
	    throw e;
	} catch (Throwable e) {
	    showAppletException(e);
	}
    }

    /**
     * stop and destroy run in separate try blocks, so destroy() and removal still happen when
     * stop() throws. super.stop() hides and disposes the frame last.
     */
    public void stop() {
	if (applet == null)
	    return;
	try {
	    applet.hide();
	    applet.stop();
	    showAppletLog("applet stopped");
	} catch (ThreadDeath e) {
	    throw e;
	} catch (Throwable e) {
	    showAppletException(e);
	}
	try {
	    applet.destroy();
	    showAppletLog("applet destroyed");
	    remove(applet);
	    showAppletLog("applet disposed");
	} catch (ThreadDeath e) {
	    throw e;
	} catch (Throwable e) {
	    showAppletException(e);
	}
	super.stop();
     }
    
    public boolean isActive() {
        if (isVisible() && (applet != null)) return true;
        return false;
    }

    //
    //  AppletStub interface methods
    //

    public URL getDocumentBase() {
	return context.getBase();
    }

    public URL getCodeBase() {
	return context.getCodeBase();
    }

    public ApplicationContext getApplicationContext() {
	return context;
    }

    public String getParameter(String key) {
	return context.getParameter(key);
    }

    public java.applet.AppletContext getAppletContext() {
	return this;
    }

    /**
     * Resize requests from the applet are ignored. Its size stays the one from the width and
     * height parameters.
     */
    public void appletResize(int width, int height) {
    }

    /**
     * Creates an audio clip.
     * @param url an absolute URL giving the
     *	  location of the audio clip.
     * @return the audio clip at the specified
     *	  URL.
     * @see     java.applet.Applet#getAudioClip(java.net.URL)
     * @see     java.applet.AudioClip
     */
    public AudioClip getAudioClip(URL url) {
	return context.getAudioClip(url);
    }

    /**
     * Returns an image, obtained through the channel context.
     * @param url an absolute URL giving the
     *	  location of the image.
     * @return the image at the specified URL.
     * @see     java.applet.Applet#getImage(java.net.URL)
     * @see     java.awt.Image
     */
    public Image getImage(URL url) {
	return context.getImage(url);
    }

    /**
     * Looking up other applets by name is not supported.
     * @return always null.
     */
    public Applet getApplet(String name) {
	return null;
    }

    /**
     * Looking up other applets is not supported.
     * @return an empty enumeration.
     * @see     java.applet.Applet
     */
    public Enumeration getApplets() {
	return new Vector().elements();
    }

    /**
     * Shows the specified URL through the channel context.
     * @param url the URL to show.
     */
    public void showDocument(URL url) {
	context.showDocument(url);
    }

    /**
     * Shows the specified URL in the named target
     * through the channel context.
     * @param url  an absolute URL giving the location of the document
     * @param target the target window/frame
     * @see     java.applet.AppletContext#showDocument(java.net.URL)
     */
    public void showDocument(URL url, String target) {
	context.showDocument(url, target);
    }

    /**
     * Shows the specified message in the channel.
     * @param status the message to display
     * @see     java.applet.Applet#showStatus(java.lang.String)
     */
    public void showStatus(String status) {
	context.showStatus(status);
    }

    /**
     * Keeps a stream under a key; a null stream removes the key.
     */
    public void setStream(String key, InputStream stream) {
	if (stream == null)
	    streams.remove(key);
	else
	    streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream)streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }

    /**
     * No-op hook. Subclasses can override it to show load and lifecycle messages.
     */
    protected void showAppletLog(String s) {
    }

    protected void showAppletException(Throwable thr) {
	thr.printStackTrace();
    }

    public boolean handleEvent(Event event) {
	switch (event.id) {
	case Application.DATA_UPDATE_EVENT:
	case Application.DATA_AVAILABLE_EVENT:
	case Application.DATA_INSTALLED_EVENT:
	case Application.DATA_NOTIFY_EVENT:
	    // channel data events sent to the frame are passed on to the applet first
	    if (applet != null) {
		// Only events aimed at the frame are retargeted, so the applet handles them first. If it
		// does not handle one, the frame's handling sees the event with its target already changed
		// to the applet.
		if (event.target == this) {
		    event.target = applet;
		    if (applet.handleEvent(event))
			return true;
		}
	    }
	    break;
	default:
	    break;
	}
	return super.handleEvent(event);
    }
}
