package marimba.castanet.client;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.net.URL;

import marimba.castanet.http.HTTPEnvironment;

/**
 * CastanetEnvironment is an action interface between the Castanet
 * client and a markup processor.
 */
public interface CastanetEnvironment extends HTTPEnvironment {
    /**
     * Indicates whether or not it is permissible to use the network.
     * This is the same as saying, are we online right now flag.
     *
     * @see         CastanetClient
     */
    abstract public boolean enableNetwork();
    /**
     * Implementations must supply this as well as enableNetwork(). The doc comment above belongs
     * to enableNetwork(), and nothing here says how the two results relate. Check every caller
     * before merging the two or dropping either one.
     */
    abstract public boolean networkEnabled();


    /**
     * Indicates whether or not it is permissible to use cookies.
     * This is the same as saying, are we accepting cookies right now flag.
     *
     * @see         CastanetClient
     */
    abstract public boolean cookiesEnabled();

    /**
     * Indicates whether or not console logging is desired for this
     * viewing of markup. Passed as an argument to
     * CastanetClient#init.
     *
     * @see         CastanetClient#init
     */
    abstract public boolean loggingEnabled();

    /**
     * Indicates whether or not profiling is desired for this viewing
     * of markup. Passed as an argument to CastanetClient#init.
     *
     * @see         CastanetClient#init
     */
    abstract public boolean profileEnabled();

    /**
     * Get the IP address for a DNS entry.
     */
    abstract public String DNSLookup(String host);

    /**
     * Determine if an HTTP server can be trusted as a proxy
     * for media downloads.
     *
     * @param host the hostname of the server to check
     */
    abstract public boolean trustHTTPProxy(String host);

    /**
     * Attempt to delete a directory.
     */
    abstract public boolean rmdir(File dir);

    /**
     * Get an audio clip. Handy in testing applets for channels.
     *
     * @param url the url to pass to Applet.getAudioClip
     */
    abstract public AudioClip getAudioClip(URL url);

    /**
     * Get an image. Handy in testing applets for channels.
     *
     * @param url the url to pass to Applet.getImage
     */
    abstract public Image getImage(URL url);


    /**
     * Display a resource in the current window. Handy in testing applets
     * for channels.
     *
     * @param url the url to pass to Applet.showDocument
     * @param target the target to pass to Applet.showDocument
     */
    abstract public boolean showDocument(String url, String target);


    /**
     * Show information about status of an applet. Handy in testing
     * applets for channels.
     *
     * @param information the argument to pass to Applet.showStatus
     */
    abstract public void showStatus(String information);


    /**
     * notification that the resource at the given url has changed
     */
    abstract public void flush(URL url);

}
