/*
 * Routes URL display and clipboard access through a desktop obtained once at class load. URLs fall
 * back to an applet context set by setAppletContext, and the clipboard falls back to a static
 * in-memory slot. A version flag chosen at load decides whether string clipboard data also goes
 * through the AWT system clipboard. All state is static and shared by every caller.
 */
package marimba.util;

import java.applet.AppletContext;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.desktop.Desktop;

abstract
public class Environment
{
    static Desktop	    desktop;
    static AppletContext    context;
    static boolean	    nativeDesktop = true;
    static Object	    clipboard;
    static String           JAVA_VERSION = System.getProperty("java.version");
    static boolean          JDK10;
    static {
        // True when java.version starts with "1.0", "10" or "inter"; then the AWT system clipboard
        // is bypassed and only the desktop clipboard is used.
        JDK10 = JAVA_VERSION.startsWith("1.0") || 
            JAVA_VERSION.startsWith("10") ||
            JAVA_VERSION.startsWith("inter");
    }

    // Initialize "desktop"
    static {
        // Any Throwable here leaves desktop null, so every method below takes its non-desktop
        // path.
        try { desktop = Desktop.getDesktop(); }
        catch ( Throwable t ) {}
    }

    public static void
    setAppletContext( AppletContext c )
    {
	context = c;
    }

    //------------------------------------------------------------------------
    // Show a URL: current frame, another frame (_top, _blank, names)

    public static boolean
    showURL( String url )
    {
	// The desktop wins over the applet context, and with neither, false is returned; a string that
	// is not a valid URL also gives false.
	if ( desktop != null )
	    return desktop.showURL( url );
	else if ( context != null ) {
	    try {
		context.showDocument( new java.net.URL( url ) );
		return true;
	    }
	    catch( java.net.MalformedURLException ex ) { }
	}
	return false;
    }

    public static boolean
    showURL( URL url )
    {
	if ( desktop != null )
	    return desktop.showURL( url );
	else if ( context != null ) {
	    context.showDocument( url );
	    return true;
	}
	return false;
    }

    public static boolean
    showURL( URL url, String target )
    {
	// The desktop receives only the URL; the target frame is passed on only on the applet-context
	// path.
	if ( desktop != null )
	    return desktop.showURL( url );
	else if ( context != null ) {
	    context.showDocument( url, target );
	    return true;
	}
	return false;
    }

    public static boolean
    showURL( String url, String target )
    {
	if ( desktop != null )
	    return desktop.showURL( url );
	else if ( context != null ) {
	    try {
		context.showDocument( new java.net.URL( url ), target );
		return true;
	    }
	    catch( java.net.MalformedURLException ex ) { }
	}
	return false;
    }


    //------------------------------------------------------------------------
    // Clipboard

    public static void
    setClipboard( Object object )
    {
	// Without a desktop the object is only held in the static field, which getClipboard returns as
	// is.
	if ( desktop != null ) {
            // Only strings go to the system clipboard, with the StringSelection acting as both
            // contents and owner; other objects, or any failure, fall through to the desktop
            // clipboard.
            if (!JDK10 && object instanceof java.lang.String) {
                try {
                    //--- JDK11 and later
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    StringSelection sel = new StringSelection((String)object);
                    clipboard.setContents(sel, sel);
                    return;
                }
                catch (Throwable t) {
                }
            }
            desktop.setClipboard( object );
        }
	else clipboard = object;
    }

    public static Object
    getClipboard()
    {
	if ( desktop != null ) {
            if (!JDK10) {                    
                try {
                    //--- JDK11 and later
                    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // The desktop is passed as requestor; if the contents are null or lack a
                    // string flavor, the catches below return the desktop clipboard instead.
                    Transferable data = clip.getContents(desktop);
                    try {
                        return data.getTransferData(DataFlavor.stringFlavor);
                    } catch (IOException e) {
                    } catch (UnsupportedFlavorException e) {
                    }                                                                    
                    return desktop.getClipboard();
                } catch (Throwable t) {
                    return desktop.getClipboard();
                }
            } else {
                return desktop.getClipboard();
            }
        } else return clipboard;
    }
}
