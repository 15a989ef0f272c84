package marimba.channel;

import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;

/**
 * ApplicationContext represents the environment of a channel's
 * application: its base URLs, channel files and data, parameters,
 * logs and profile, publish and update times, channel actions and
 * display services.
 */
public
interface ApplicationContext {
  
  /**
   * Returns the base URL for the channel.
   * @return the channel's base URL
   */
    public URL getBase();
    
  
  /**
   * Returns the channel's current root URL.
   * @return the channel's current root or code base URL.
   */
    public URL getCodeBase();
  

  /**
   * Returns the channel's current data URL (a pointer to the root URL of the
   * current data directory).
   * @return the channel's data URL as a URL
   */
    public URL getDataBase();
    

  /**
   * Determines whether the file exists in the channel.
   * @param name the path of the file; if it ends with a '/' character, it is 
   * treated like a directory
   * @return a boolean value that is set to true if the file exists; false if not
   */
    public boolean channelFileExists(String name);


  /**
   * Returns the contents of a directory in the channel.  A null is returned
   * if the name does not exist or is not a directory.
   * @param name the name of the directory
   * @return array of file names contained in the directory
   */
    public String[] listChannelDirectory(String name);


   /**
   * Returns the name of the data directory that contains the preferred
   * version of the current channel data.
   * @return name of the data directory containing the preferred version of data; 
   *         null if none available
   */
    public String getDataDirectory();


   /**
   * Returns an object that describes the updates that we have.
   * @return description of updates available
   */
    public Updates getPendingUpdates();


    /**
     * Returns the server name for the channel where it is based.
     * @return the server's name
     */
    public String getServerName();


    /**
     * Returns the channel's name.
     * @return the channel's locally mounted name.
     */
    public String getChannelName();
    

    /**
     * This method returns the value of the parameter of the requested
     * name, or null if no such parameter exists.
     * @param name the requested parameter name 
     * @return the value of the parameter; null if no parameter found
     */
    public String getParameter(String name);


   /**
   * Install the preferred version of data.
   * @param dir name of the directory containing the preferred version
   */
    public void installData(String dir);
  

    /**
     * There are two ways to append to the log, as raw bytes or as text. Each returns a boolean
     * result.
     */
    public boolean appendLog(byte[] data);
    public boolean appendLog(String data);

    /**
     * The profile is handled only as a raw byte array. setProfile returns a boolean result.
     */
    public byte[] getProfile();
    public boolean setProfile(byte[] data);

    // times

    public long publishTime();
    /**
     * Both times are plain long values. This interface does not fix their unit.
     */
    public long updateTime();


    // actions

    public void restart();
    /**
     * ApplicationFrame calls this on WINDOW_DESTROY instead of disposing itself, so ending the
     * application goes through the context.
     */
    public void stop();
    /**
     * update takes no arguments. It acts on this context's own channel, not on a path.
     */
    public void update();
    /**
     * The other channel actions take a local path. Starting and subscribing also take a URL.
     */
    public void startChannel(String path, String url);
    /**
     * Same as the two-argument form, but also passes an argument array.
     */
    public void startChannel(String path, String url, String argv[]);
    public void subscribeChannel(String path, String url);
    public void unsubscribeChannel(String path);
    public void removeChannel(String path);


    // channel info

    public String[] listChannels();
    /**
     * Status is reported as a string for one channel path. The result for an unknown path is not
     * fixed here.
     */
    public String getChannelStatus(String path);
    

    // display interface

  /**
   * Returns an AudioClip object with the specified url.
   * @param url the url for the required AudioClip object
   * @return the AudioClip object
   */
    public AudioClip getAudioClip(URL url);
  

  /**
   * Returns an Image object constructed from the specified url.
   * @param url the url for the required Image object
   * @return the Image object
   */
    public Image getImage(URL url);


  /**
   * Bring up the specified URL.
   * @param url the URL of the file or directory to display
   */
    public void showDocument(URL url);


  /**
   * Bring up the specified URL in the specified target frame.
   * @param url the URL of the file or directory to display
   * @param target the logical name of the target viewer
   */
    public void showDocument(URL url, String target);


  /**
   * Bring up the specified file name from the current channel directory.
   * @param name the (relative) name of the file or directory to display
   */
    public void showDocument(String name);


  /**
   * Bring up the specified file name or url in the specified target frame.
   * @param name the (relative) name of the file or directory to display
   * @param target the logical name of the target viewer
   */
    public void showDocument(String name, String target);


  /**
   * Shows a status line in the channel viewer.
   * @param status the status message
   */
    public void showStatus(String status);
}
