package marimba.castanet.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.util.Checksum;
import marimba.castanet.util.Props;
import marimba.channel.Application;
import marimba.channel.Updates;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * The CastanetChannel class represents a channel
 * that has been published on a Castanet server. {@link marimba.castanet.client.CastanetTransmitter CastanetTransmitter}
 * is a collection of channels. You can use the methods provided by {@link marimba.castanet.client.CastanetChannel CastanetChannel}
 * to get information about a channel. You list and remove channels by calling {@link marimba.castanet.client.CastanetChannel#list() list}
 * and {@link marimba.castanet.client.CastanetChannel#remove() remove}. To retrieve files from the channel,
 * use the {@link marimba.castanet.client.CastanetChannel#getFile(java.lang.String) getFile} method.
 */
public final class CastanetChannel extends CastanetObject
{
    // Form:
    //
    //    ChannelName/
    //       files/                             (channel files)
    //       data/                              (data directory)
    //       install.log                        (installation flag)
    //       index.mrb                          (the file index)
    //       holding.mrb                        (index of pending files)
    //       server.mrb                         (index of the latest server)
    //       log.bin                            (subscription log data)
    //       profile.bin                        (profile data)
    //       profile.bak                        (profile backup during write)
    //       properties.txt                     (channel properties)
    //       files.txt                          (file->checksum map)

    CastanetTransmitter transmitter;    // The parent transmitter
    File chanDir;                       // The channel root directory
    URL  base;
    Props chprops;                      // The channel's properties file
    Props files;                        // The file->checksum mapping file
    String encname;                     // The channel's encoded name
    Index index;                        // The index of installed files
    Index holding;                      // The updated files index
    Index server;                       // A copy of the server index
    Index pending;                      // An index file for pending files
    Vector immediate;
    Vector pendingFiles;                // Data files to be covered
    boolean plain;                      // the local directory option
    int activeFreq = CASTANET_UPDATE_UNKNOWN; // cache for the active frequency
    int inactiveFreq = CASTANET_UPDATE_UNKNOWN; // cache for the inactive frequency
    int chanState;                      // the current state
    int goalState;                      // the goal state
    int reqState;                       // the current request state
    Request request;                    // the pending request
    boolean onDemand;
    Vector repeaters;
    String ipname;
    String newipname;
    boolean optimize = true;

    FastOutputStream logStream;         // For data logging
    /**
     * Bytes read by getLogData and not yet cleared.
     */
    int logLength;

    /**
     * Extents queued while the channel was busy.
     */
    Vector extents;                     // Vector of strings

    String argv[] = EMPTY_ARGV;         // String array of arguments
    static final String EMPTY_ARGV[] = new String[0];

    CastanetChannel(CastanetTransmitter transmitter, String name, String encname)
	throws CastanetException
    {
	this.ws = transmitter.ws;
	this.dir = new File(transmitter.dir, encname);
	this.chanDir = new File(dir, "files");
	this.transmitter = transmitter;
	this.encname = encname;
	this.ipname = transmitter.ipname;

	// A name already stored under encname wins over the argument. It is written back so the
	// property is always present.
	name = transmitter.getProperty(encname+".name", name);
	this.name = name;
	transmitter.setProperty(encname+".name", name);

	// Set before initChannelState, which may create a Request for this channel.
	reqState = CASTANET_REQUEST_DONE;
	initChannelState();

	this.props = new Props(new File(dir, "properties.txt"));
	if (props.load()) {
	    plain = props.getProperty("plain", "false").equals("true");
	    onDemand  = props.getProperty("ondemand", "false").equals("true");
	    ipname = props.getProperty("ipname", ipname);
	}

	// The channel is registered under both its encoded and its display name. info,
	// updateProperties and remove must keep both keys in step.
	transmitter.list.addElement(this);
	transmitter.hash.put(encname, this);
	transmitter.hash.put(name, this);

	transmitter.notify(CASTANET_ADD, this);
	transmitter.notify(chanState, this);
    }

    /**
     * Returns the encoded version of the channel's name.
     *
     * @return The channel's encoded name.
     *
     */

    public String getEncodedName()
    {
	return encname;
    }

    /**
     * Returns the channel's current state.
     *
     * @return The channel's current state
     *
     * @see marimba.castanet.client.CastanetChannel#getRequestStatus getRequestStatus()
     *
     */

    public int getChannelStatus()
    {
	return chanState;
    }

    /**
     * Returns the state of any request to the server that might be in progress.
     *
     * @return The state of the transmitter request that might be in progress
     *
     * @see marimba.castanet.client.CastanetChannel#getChannelStatus getChannelStatus()
     *
     */

    public int getRequestStatus()
    {
	return reqState;
    }

    /**
     * This method returns whether the channel was installed
     * as plain or not.
     *
     * @return True if the channel was installed as plain, false otherwise
     *
     */

    public boolean isPlain()
    {
	return plain;
    }

    /**
     * Returns the parent transmitter that created the channel.
     *
     * @return The parent transmitter 
     *
     * @see marimba.castanet.client.CastanetTransmitter
     *
     */

    public CastanetTransmitter getTransmitter()
    {
	return transmitter;
    }

    /**
     * Gets value of a channel's property
     *
     * @param key The property name.  String.
     *
     * @return The property's value. String.
     *
     */

    public String getChannelProperty(String key)
    {
	Props props = chprops;
	if (props == null) {
	    synchronized (this) {
		if (props == null) {
		    CastanetFile file = getFile("properties.txt", false);
		    if (file == null) {
			return null;
		    }
		    props = new Props(null);
		    if (!ws.loadProps(props, file)) {
			chprops = props = null;
			return null;
		    }
		    chprops = props;
		}
	    }
	}

	return props.getProperty(key);
    }

    /**
     * Returns the channel's property 
     *
     * @param key The property name. String.
     * @param def The property's default value. String. 
     *
     * @return The value of the <code>key</code> argument.
     *         If <code>getChannelProperty</code> fails, the <code>def</code> value is returned
     *
     */

    public String getChannelProperty(String key, String def)
    {
	String prop = getChannelProperty(key);
	return prop != null ? prop : def;
    }

    /**
     * Gets the total size of a channel
     *
     * @return The size of the channel, in bytes. Long.
     *
     * @see marimba.castanet.client.CastanetChannel#getDataSize getDataSize()
     *
     */

    public long getSize()
    {
	// Each part is -1 when its property is missing, so it is clamped to 0 before adding.
	return Math.max(getChannelSize(), 0) + Math.max(getDataSize(), 0);
    }

    /**
     * Gets the total size of the channel files.
     *
     * @return The size of the channel files, in bytes. Long.
     *
     * @see marimba.castanet.client.CastanetChannel#getDataSize getDataSize()
     *
     */

    public long getChannelSize()
    {
	return getLong("size", -1);
    }

    /**
     * Gets the total size of a channel's data files
     *
     * @return The size of all the channel's data files, in bytes. Long.
     *
     * @see marimba.castanet.client.CastanetChannel#getChannelSize getChannelSize
     *
     */

    public long getDataSize()
    {
	return getLong("datasize", -1);
    }

    /**
     * Gets the size of the channel as recorded by the transmitter,
     * or the local size if none is recorded.
     *
     * @return The size of the channel, in bytes. Long.
     *
     */

    public long getListSize()
    {
	return transmitter.getLong(encname+".size", getSize());
    }

    /**
     * Returns the channel's description
     *
     * @return The channel's description. String.
     *
     */

    public String getDescription()
    {
	return transmitter.getProperty(encname+".description");
    }

    /**
     * On-demand installations only - returns the percentage of
     * the channel installed.
     *
     * @return The percentage (0-100)
     *
     */

    public int getPercentage()
    {
	return onDemand ? getInteger("percentage", 0) : 100;
    }

    /**
     * Returns the time the channel was last published.
     *
     * @return The time the channel was last published, in milliseconds since Jan 1, 1970
     *
     */

    public long getPublishTime()
    {
	return getLong("published", -1);
    }

    /**
     * Returns the time the channel's files were last checked.
     *
     * @return The time the channel's files were last checked, in milliseconds since Jan 1, 1970
     *
     */

    public long getCheckedTime()
    {
	return getLong("checked", -1);
    }

    /**
     * Returns the time the channel was last updated.
     *
     * @return The time the channel was last updated, in milliseconds since Jan 1, 1970
     *
     */

    public long getUpdateTime()
    {
	return getLong("updated", -1);
    }

    /**
     * @return The time the channel was last requested. Long.
     *
     */

    public long getRequestTime()
    {
	return getLong("requested", -1);
    }

    /**
     * Returns a channel's inactive frequency.
     * The inactive frequency is the number of minutes between
     * checks for channel changes. If a partially installed channel has
     * not been requested for 15 minutes, 0 is returned.
     *
     * @return The number of minutes between checks for channel changes. Int, or
     * -1 if the channel is never checked.
     */

    public int getInactiveFrequency()
    {
	// -2 marks the value as not yet read. getFrequency also returns -2 when the property is
	// missing, so a missing property is looked up again on every call.
	switch (inactiveFreq) {
	case CASTANET_UPDATE_UNKNOWN:
	    inactiveFreq = getFrequency(getChannelProperty("update.inactive"));
	}

	// Applies only to on-demand channels, because getPercentage returns 100 otherwise. A partial
	// channel not requested in the last 900000 ms (15*60*1000) reports 0 here instead of its
	// inactive frequency.
	return (getPercentage() < 100  && getRequestTime()+15*60*1000 < System.currentTimeMillis())
	    ? 0 : inactiveFreq;
    }

    /**
     * Returns a channel's active frequency.
     *
     * @return The number of minutes between checks for channel changes. Int, or
     * -1 if the channel is never checked.
     *
     */

    public int getActiveFrequency()
    {
	switch (activeFreq) {
	case CASTANET_UPDATE_UNKNOWN:
	    activeFreq = getFrequency(getChannelProperty("update.active"));
	}

	return activeFreq;
    }

    /**
     * Returns the update frequency that applies to the
     * channel's current state.
     *
     * @return The number of minutes between checks for channel changes. Int, or
     * -1 if the channel is never checked.
     *
     */

    public int getUpdateFrequency()
    {
	// LISTED, UNSUBSCRIBED and REMOVED channels are never checked.
	switch (chanState) {
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_REMOVED:
	    return CASTANET_UPDATE_NEVER;

	case CASTANET_CHANNEL_SUBSCRIBED:
	    return getInactiveFrequency();

	default:
	    return getActiveFrequency();
	}
    }

    void setOnDemand()
    {
	if (!onDemand) {
	    setProperty("ondemand", "true");
	    onDemand = true;
	}
    }

    /**
     * Returns whether a channel is running on-demand
     *
     * @return true if it is running on-demand, false otherwise
     *
     */

    public boolean getOnDemand()
    {
	return onDemand;
    }

    boolean isIPnumber(String host)
    {
	if (host == null) {
	    return false;
	}
	// sum starts at -1 so that an empty group, as in "1..2.3", can be told apart from a group of
	// "0".
	int nch, off = 0, len = host.length(), sum = -1, dot = 0;
	while (off < len) {
	    while (off < len) {
		switch (nch = host.charAt(off++)) {
		case '1' : case '2' : case '3' : case '4' : case '5' :
		case '6' : case '7' : case '8' : case '9' : case '0' :
		    sum = sum == -1 ? nch-'0' : sum*10 + (nch-'0');
		    continue;

		case '.':
		    break;

		default:
		    return false;
		}
		break;
	    }

	    if (sum > 255 || sum < 0)
		return false;
	    ++dot;
	    if (dot > 4)
		return false;
	    sum = -1;
	}

	return (dot == 4);
    }

    File getIndexFile()
    {
	return new File(dir, "index.mrb");
    }

    File getHoldingFile()
    {
	return new File(dir, "holding.mrb");
    }

    File getServerFile()
    {
	return new File(dir, "server.mrb");
    }

    synchronized Index getIndex()
    {
	Index index = this.index;
	if (index == null) {
	    this.index = index = IndexStore.load(getIndexFile());
	    if (index == null) {
		this.index = index = new Index();
	    }
	}
	return index;
    }

    synchronized Index getHoldingIndex()
    {
	// On-demand channels never use a holding index; callers must accept null.
	if (onDemand)
	    return null;
	Index index = this.holding;
	if (index == null) {
	    this.holding = index = IndexStore.load(getHoldingFile());
	}
	return index;
    }

    synchronized Index getServerIndex()
    {
	Index index = this.server;
	if (index == null) {
	    // Other channels read server.mrb from disk on every call.
	    index = IndexStore.load(getServerFile());
	    // only on-demand channels keep the server index cached
	    if (onDemand) {
		this.server = index;
	    }
	}
	return index;
    }

    /**
     * Subscribe to a channel.  The channel is updated from the
     * transmitter and installed locally.
     *
     */

    public synchronized void subscribe()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	    subscribe(CASTANET_CHANNEL_SUBSCRIBED);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}

	switch (goalState) {
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_REMOVED:
	    goalState = CASTANET_CHANNEL_SUBSCRIBED;
	    break;
	}
    }
    
    void subscribe(int nextState)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    goalState = nextState;
	    break;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	    update(nextState, false);
	    break;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, nextState);
	    break;

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	}
    }

    /**
     * Updates an installed channel automatically. A running channel
     * is notified of the update request instead.
     *
     * @see marimba.castanet.client.CastanetChannel#subscribe subscribe
     *
     */

    public synchronized void autoUpdate()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_SUBSCRIBED:
	    update(CASTANET_CHANNEL_SUBSCRIBED, true);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    notify(Application.DATA_UPDATE_EVENT);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    /**
     * Updates an already subscribed channel.
     *
     */

    public synchronized void update()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	    goalState = CASTANET_CHANNEL_SUBSCRIBING;
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	    update(CASTANET_CHANNEL_SUBSCRIBED, false);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    notify(Application.DATA_UPDATE_EVENT);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;

	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    update(goalState, false);
	    return;
	}
    }

    public synchronized void notifiedUpdate()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_RUNNING:
	    update(CASTANET_CHANNEL_RUNNING, false);
	    return;
	}
    }

    void update(int nextState, boolean auto)
    {
	switch (reqState) {
	case CASTANET_REQUEST_DONE:
	case CASTANET_REQUEST_ERROR:
	case CASTANET_REQUEST_CANCELLED:
	    switch (chanState) {
	    // Falls through on purpose. After the directory is created and the state moves to UNSUBSCRIBED,
	    // that path records the transmitter's ipname.
	    case CASTANET_CHANNEL_LISTED:
		if (!dir.exists() && !dir.mkdir()) {
		    notifyException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MAKE_CHANNEL, dir);
		    return;
		}
		transmitter.updateChannels();
		chanState = CASTANET_CHANNEL_UNSUBSCRIBED;
		notify(chanState);
	    case CASTANET_CHANNEL_UNSUBSCRIBED:
		setProperty("ipname", ipname = transmitter.ipname);
		break;

	    case CASTANET_CHANNEL_NOTIFYING:
		this.goalState = nextState;
		return;

	    case CASTANET_CHANNEL_REMOVED:
		notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
		return;
	    }
	    // ipname has the form "host[:port]". For a host name without a usable HTTP proxy,
	    // checkRemap may record a new ipname, which remap applies after installation.
	    int portOff = ipname.indexOf(':');
	    String host = (portOff != -1) ? ipname.substring(0, portOff) : ipname;
	    if (!isIPnumber(host)) {
		String proxy = ws.env.getHTTPProxy(host);
		if (proxy == null || !ws.env.trustHTTPProxy(proxy)) {
		    checkRemap();
		}
	    }
	    this.goalState = nextState;
	    request = new Request(this, 700, null, auto);
	    return;
	}

	// A request is already in progress, so only the goal is recorded. next() acts on it when the
	// request ends.
	this.goalState = nextState;
    }

    public void updateStart()
    {
	updateStart(EMPTY_ARGV);
    }

    public synchronized void updateStart(String argv[])
    {
	if (argv != null && argv.length > 0) {
	    // Copied so that later changes to the caller's array do not affect the stored arguments.
	    this.argv = new String[argv.length];
	    System.arraycopy(argv, 0, this.argv, 0, argv.length);
	} else {
	    this.argv = EMPTY_ARGV;
	}

	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    goalState = CASTANET_CHANNEL_UPDATING;
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	    update(CASTANET_CHANNEL_RUNNING, false);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_UPDATING);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;

	case CASTANET_CHANNEL_NOTIFYING:
	    goalState = CASTANET_CHANNEL_RUNNING;
	    return;
	}
    }

    /**
     * Puts a channel in the running state. This method does
     * not install a channel - it is used to start channels
     * that were either installed or stopped
     * by the call to the {@link marimba.castanet.client.CastanetChannel#stop() stop} method.
     *
     * @see marimba.castanet.client.CastanetChannel#stop stop
     *
     */

    public void start()
    {
	start((String[]) null);
    }

    /**
     * Puts a channel in the running state with the given arguments.
     * A channel that is only listed or prepared is updated first.
     *
     * @see marimba.castanet.client.CastanetChannel#stop stop
     *
     */

    public synchronized void start(String argv[])
    {
	if (argv != null && argv.length > 0) {
	    this.argv = new String[argv.length];
	    System.arraycopy(argv, 0, this.argv, 0, argv.length);
	} else {
	    this.argv = EMPTY_ARGV;
	}

	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    goalState = CASTANET_CHANNEL_RUNNING;
	    return;

	case CASTANET_CHANNEL_SUBSCRIBED:
	case CASTANET_CHANNEL_UPDATING:
	    start(CASTANET_CHANNEL_RUNNING);
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	    update(CASTANET_CHANNEL_RUNNING, false);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    // The arguments are delivered once to the running channel, then dropped.
	    this.notify(Application.APP_ARGV_EVENT, this.argv);
	    this.argv = EMPTY_ARGV;
	    return;
	}
    }

    void start(int nextState)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_SUBSCRIBED:
	    switch (reqState) {
	    case CASTANET_REQUEST_INSTALLING:
		this.goalState = nextState;
		return;
	    }
	    this.goalState = nextState;
	    // While a remap is pending, the channel stays SUBSCRIBED with the goal set instead of moving
	    // to STARTING.
	    if (!remapped()) {
		chanState = CASTANET_CHANNEL_STARTING;
		notify(chanState);
	    }
	    return;

	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = nextState;
	    return;

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	    return;
	}
    }

    void notify(String url)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_SUBSCRIBED:
	    switch (reqState) {
	    case CASTANET_REQUEST_INSTALLING:
		notifyException(CASTANET_ERROR_INTERNAL);
		return;

	    default:
		// Moves to NOTIFYING with RUNNING as the goal, passing the url to observers.
		goalState = CASTANET_CHANNEL_RUNNING;
		chanState = CASTANET_CHANNEL_NOTIFYING;
		notify(chanState, url);
		return;
	    }

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	    return;
	}
    }

    /**
     * This method is equivalent to calling {@link marimba.castanet.client.CastanetChannel#stop() stop}
     * followed by <code>start</code>.
     * Makes the transmitter stop an installed channel and then start it again.
     *
     * @see marimba.castanet.client.CastanetChannel#stop stop
     *
     */

    public synchronized void restart()
    {
	// A restart never reuses arguments from an earlier start.
	argv = EMPTY_ARGV;

	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    goalState = CASTANET_CHANNEL_RUNNING;
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	    start(CASTANET_CHANNEL_RUNNING);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_RUNNING);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    /**
     * Stops a running channel. The channel stays installed
     * and its files continue to be available.
     *
     * @see marimba.castanet.client.CastanetChannel#start start
     *
     */

    public synchronized void stop()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = CASTANET_CHANNEL_SUBSCRIBED;
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_SUBSCRIBED);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    void stop(int chState, int goal)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_RUNNING:
	case CASTANET_CHANNEL_STOPPING:
	    switch (reqState) {
	    case CASTANET_REQUEST_INSTALLING:
		this.goalState = goal;
		return;
	    }
	    this.goalState = goal;
	    this.chanState = chState;
	    notify(this.chanState);
	    return;

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	    return;
	}
    }

    /**
     * Stops a channel; a channel that is already stopping
     * is killed.
     *
     * @see marimba.castanet.client.CastanetChannel#stop stop
     *
     */

    public synchronized void kill()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = CASTANET_CHANNEL_SUBSCRIBED;
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_SUBSCRIBED);
	    return;

	case CASTANET_CHANNEL_STOPPING:
	    // A second kill while already STOPPING moves the channel to KILLING.
	    stop(CASTANET_CHANNEL_KILLING, CASTANET_CHANNEL_SUBSCRIBED);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    /**
     * Deletes channel files from the local cache.  This method does not
     * remove the channel from the list of channels.
     *
     */

    public synchronized void unsubscribe()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = CASTANET_CHANNEL_UNSUBSCRIBED;
	    return;

	case CASTANET_CHANNEL_SUBSCRIBED:
	    unsubscribe(CASTANET_CHANNEL_UNSUBSCRIBED);
	    return;
	    
	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_UNSUBSCRIBED);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }
    
    void unsubscribe(int goalState)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_SUBSCRIBED:
	    switch (reqState) {
	    case CASTANET_REQUEST_DONE:
	    case CASTANET_REQUEST_ERROR:
	    case CASTANET_REQUEST_CANCELLED: {
		// 1. Check for covered files push and send out if so

		byte[] data = getLogData();
		if (data != null) {  // send buffer
		    try {
			UnsubscribeData push = new UnsubscribeData(this, data);

			clearLog();
			if (ws.env.networkEnabled()) {
			    request = new Request(push);
			}
		    } catch (IOException e) {
			notifyException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE);
			return;
		    }
		}

		// 2. Mark index files for GC unless this is a plain channel

		if (!plain) {
		    ws.gc.addCandidate(getIndex(), Boolean.TRUE);
		    ws.gc.addCandidate(getHoldingIndex(), Boolean.TRUE);
		}
		// The caches are dropped only after being handed to the collector, and the index files are
		// deleted after it is started.
		this.holding = this.index = this.pending = this.server = null;
		ws.gc.start();
		getIndexFile().delete();
		getHoldingFile().delete();

		// 3. Junk the local directory of plain channels

		if (plain) {
		    if (!ws.jc.junk(getChannelDirectory())) {
			this.goalState = chanState;
			notifyException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_RMDIR, getChannelDirectory());
			return;
		    }
		}

		// 4. Remove the file map and the channel properties

		new File(dir, "files.txt").delete();
		this.chprops = null;
		this.files = null;
		// "ipname", "repeaters" and "description" are kept. "datasize" is recomputed because the
		// data directory survives.
		props.remove("properties");
		props.remove("published");
		props.remove("requested");
		props.remove("checked");
		props.remove("updated");
		props.remove("plain");
		props.remove("size");
		props.remove("ondemand");
		props.setProperty("datasize", String.valueOf(computeDataSize()));
		onDemand = plain = false;

		this.goalState = goalState;
		chanState = CASTANET_CHANNEL_UNSUBSCRIBED;
		transmitter.update();
		notify(CASTANET_CHANGE);
		notify(chanState);
		ws.save(props);
		next();
		return;
	    }

	    default:
		cancel(CASTANET_CHANNEL_UNSUBSCRIBED);
		return;
	    }

	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = goalState;
	    return;

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	    return;
	}
    }

    /**
     * Removes the channel's files from the local disk; the channel
     * stays in the transmitter's list of channels.
     *
     * @see marimba.castanet.client.CastanetTransmitter#update update
     *
     */

    public synchronized void list()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = CASTANET_CHANNEL_LISTED;
	    return;

	case CASTANET_CHANNEL_SUBSCRIBED:
	    unsubscribe(CASTANET_CHANNEL_LISTED);
	    return;

	case CASTANET_CHANNEL_UNSUBSCRIBED:
	    list(CASTANET_CHANNEL_LISTED);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_LISTED);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    void list(int goalState)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_LISTED:
	    break;

	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = goalState;
	    return;

	case CASTANET_CHANNEL_SUBSCRIBED:
	    unsubscribe(CASTANET_CHANNEL_LISTED);
	    return;

	case CASTANET_CHANNEL_UNSUBSCRIBED: {
	    // Everything except properties.txt is junked, including the data directory and log.
	    String list[] = dir.list();
	    int num = list.length;
	    while (num-- > 0) {
		String name = list[num];
		if (!name.equals("properties.txt")) {
		    ws.jc.junk(new File(dir, name));
		}
	    }
	    props.remove("datasize");
	    ws.save(props);
	    ws.gc.start();
	    this.goalState = goalState;
	    chanState = CASTANET_CHANNEL_LISTED;
	    notify(chanState);
	    transmitter.update();
	    onDemand = plain = false;
	    next();
	    return;
	}

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	    return;
	}
    }

    /**
     * Removes this channel from the transmitter's internal database.
     *
     * @see marimba.castanet.client.CastanetChannel#unsubscribe unsubscribe
     *
     */

    public synchronized void remove()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = CASTANET_CHANNEL_REMOVED;
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	    remove(CASTANET_CHANNEL_REMOVED);
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    stop(CASTANET_CHANNEL_STOPPING, CASTANET_CHANNEL_REMOVED);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    void remove(int goalState)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    this.goalState = goalState;
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	    switch (reqState) {
	    case CASTANET_REQUEST_DONE:
	    case CASTANET_REQUEST_ERROR:
	    case CASTANET_REQUEST_CANCELLED: {
		// 1. Check for covered files push and send out if so.

		byte[] data = getLogData();
		if (data != null) { // send buffer
		    try {
			UnsubscribeData push = new UnsubscribeData(this, data);

			clearLog();
			if (ws.env.networkEnabled()) {
			    request = new Request(push);
			}
		    } catch (IOException e) {
			notifyException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE);
			return;
		    }
		}

		// 2. Mark index files for GC

		ws.gc.addCandidate(getIndex(), Boolean.TRUE);
		ws.gc.addCandidate(getHoldingIndex(), Boolean.TRUE);
		this.server = this.holding = this.index = null;
		ws.gc.start();

		// 3. Remove the channel directory

		ws.jc.junk(dir);

		this.props = null;
		this.chprops = null;
		this.files = null;
		this.goalState = CASTANET_CHANNEL_REMOVED;
		chanState = CASTANET_CHANNEL_REMOVED;
		Props transProps;
		if ((transProps = transmitter.props) != null) {
		    transProps.remove(encname+".name");
		    transProps.remove(encname+".size");
		    transProps.remove(encname+".description");
		    transmitter.updateChannels();
		}
		transmitter.list.removeElement(this);
		transmitter.hash.remove(encname);
		transmitter.hash.remove(name);
		// Clears "listed" on the transmitter after the channel leaves its list.
		transmitter.setProperty("listed", null);
		transmitter.notify(CASTANET_DELETE, this);
		transmitter.update();

		clearObservers();
		return;
	    }

	    default:
		cancel(CASTANET_CHANNEL_REMOVED);
		return;
	    }

	default:
	    notifyException(CASTANET_ERROR_INTERNAL);
	    return;
	}
    }

    /**
     * Cancels a pending channel request.
     *
     */

    public synchronized void cancel()
    {
	// With no request in progress there is nothing to cancel.
	switch (reqState) {
	case CASTANET_REQUEST_DONE:
	case CASTANET_REQUEST_ERROR:
	case CASTANET_REQUEST_CANCELLED:
	    return; // nothing to cancel
	}

	switch (chanState) {
	// A cancelled SUBSCRIBING goal falls back to LISTED, a cancelled UPDATING one to SUBSCRIBED.
	// Other idle states keep their current state as the goal.
	case CASTANET_CHANNEL_SUBSCRIBING:
	    goalState = CASTANET_CHANNEL_LISTED;
	    break;

	case CASTANET_CHANNEL_UPDATING:
	    goalState = CASTANET_CHANNEL_SUBSCRIBED;
	    break;

	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_RUNNING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    return; // not allowed!

	default:
	    goalState = chanState;
	    break;
	}

	cancel(goalState);
    }
    
    void cancel(int goalState)
    {
	if (pendingFiles != null) {
	    Enumeration e = pendingFiles.elements();
	    while (e.hasMoreElements()) {
		ws.cache.notifyError((Checksum) e.nextElement());
	    }
	    pendingFiles = null;
	}
	switch (reqState) {
	case CASTANET_REQUEST_QUEUED:
	case CASTANET_REQUEST_CONNECTING:
	case CASTANET_REQUEST_SENDING:
	case CASTANET_REQUEST_WAITING:
	case CASTANET_REQUEST_RECEIVING:
	    reqState = CASTANET_REQUEST_CANCELLED;
	    notify(CASTANET_REQUEST_CANCELLED);
	    if (request != null) {
		request.cancel();
		// Dropped so the holding index is reloaded from disk on next use.
		holding = null;
	    }
	    this.goalState = goalState;
	    next();
	    return;

	// An INSTALLING request is not interrupted; only the new goal is recorded.
	case CASTANET_REQUEST_INSTALLING:
	    this.goalState = goalState;
	    return;

	case CASTANET_REQUEST_DONE:
	case CASTANET_REQUEST_ERROR:
	case CASTANET_REQUEST_CANCELLED:
	    this.goalState = goalState;
	    next();
	    return;

	default:
	    return;
	}
    }

    /**
     * Installs the given extent of the channel, or queues it
     * if the channel is busy.
     *
     */

    public synchronized void install(String extent)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING:
	    // Extents arriving while the channel is busy are queued. next() installs them one at a
	    // time, and only while RUNNING.
	    if (extents == null) {
		extents = new Vector(2);
	    }
	    extents.addElement(extent);
	    return;

	case CASTANET_CHANNEL_REMOVED:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	case CASTANET_CHANNEL_RUNNING:
	    switch (reqState) {
	    case CASTANET_REQUEST_DONE:
	    case CASTANET_REQUEST_ERROR:
	    case CASTANET_REQUEST_CANCELLED:
		request = new Request(this, 703, extent, false);
		return;

	    default:
		if (extents == null) {
		    extents = new Vector(2);
		}
		extents.addElement(extent);
		return;
	    }
	}
    }

    synchronized void available()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED:
	    // An empty extent is requested.
	    install("");
	    return;

	case CASTANET_CHANNEL_RUNNING:
	    notify(Application.DATA_AVAILABLE_EVENT);
	    return;
	}
    }

    synchronized void noUpdates(Boolean reserved)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_RUNNING:
	    notify(Application.DATA_NONE_AVAILABLE_EVENT, reserved);
	    return;
	}
    }

    synchronized void info(String name, int size, String description)
    {
	boolean notify = false;
	switch (chanState) {
	case CASTANET_CHANNEL_LISTED:
	    // Falls through: the size is updated only in LISTED, while name and description are checked
	    // in both LISTED and UNSUBSCRIBED.
	    if (size >= 0 && getListSize() != size) {
		transmitter.setProperty(encname+".size", String.valueOf(size));
		notify = true;
	    }
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	    if (!this.name.equals(name)) {
		transmitter.hash.remove(this.name);
		transmitter.setProperty(encname+".name", this.name = name);
		transmitter.hash.put(this.name, this);
		transmitter.hash.put(encname, this);
		notify = true;
	    }
	    if (description != null && !description.equals(getProperty("description"))) {
		transmitter.setProperty(encname+".description", description);
		notify = true;
	    }
	}
	if (notify) {
	    notify(CASTANET_CHANGE);
	}
    }

    synchronized boolean updateProperties()
    {
	// The properties.txt checksum is compared with the one saved under "properties". When it is
	// unchanged, chprops stays null and getChannelProperty reloads it on demand.
	chprops = null;			// clear the cache
	this.files = new Props(new File(dir, "files.txt"));
	props.setProperty("size", String.valueOf(getIndex().getSize()));
	cacheFile("properties.txt");

	boolean cached = false;
	CastanetFile file = getFile("properties.txt", false);
	if (file != null) {
	    String last = props.getProperty("properties");
	    String curr = file.getChecksum().toString();
	    if ((cached = curr.equals(last))==false) {
		props.setProperty("properties", curr);
	    }
	}
	if (!cached) {
	    chprops = null;
	    chprops = new Props(null);
	    if (ws.loadProps(chprops, file)) {
		// Resets both frequency caches so new update.active and update.inactive values are read.
		activeFreq = inactiveFreq = CASTANET_UPDATE_UNKNOWN;

		String chname;
		if ((chname = chprops.getProperty("name")) != null) {
		    transmitter.hash.remove(name);
		    transmitter.setProperty(encname+".name", name = chname);
		    transmitter.hash.put(name, this);
		    transmitter.hash.put(encname, this);
		}

		long time;
		if ((time = chprops.getLong("publish.time", -1)) >= 0) {
		    props.setProperty("published", String.valueOf(time-CastanetConstants.TIMEZONE_OFFSET));
		}

		if ((chname = chprops.getProperty("description")) != null) {
		    props.setProperty("description", chname);
		}
	    } else {
		chprops = null;
	    }
	}

	String time = String.valueOf(System.currentTimeMillis());
	props.setProperty("updated", time);
	props.setProperty("datasize", String.valueOf(computeDataSize()));
	if (onDemand) {
	    Index local = getIndex();
	    Index remote = getServerIndex();
	    if (local != null && remote != null) {
		// Integer percentage: a 3 MB local index of a 12 MB server index gives 25.
		props.setProperty("percentage", String.valueOf(local.getSize()*100/remote.getSize()));
	    } else {
		props.remove("percentage");
	    }
	} else {
	    props.remove("percentage");
	}

	// files.txt is saved only when properties.txt was saved first.
	if (props.save() && files.save()) {
	    return true;
	}
	return false;
    }

    /**
     * Signals from external entity that an application is running.
     *
     * @see marimba.castanet.client.CastanetChannel#stopped stopped
     *
     */

    public synchronized void started()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	    chanState = CASTANET_CHANNEL_RUNNING;
	    notify(CASTANET_CHANNEL_STARTED);
	    notify(chanState);
	    notify(Application.APP_ARGV_EVENT, argv);
	    argv = EMPTY_ARGV;
	    // An update held back while the channel was not running is offered to it now.
	    if (getHoldingIndex() != null)
		available();
	    switch (reqState) {
	    case CASTANET_REQUEST_DONE:
	    case CASTANET_REQUEST_ERROR:
	    case CASTANET_REQUEST_CANCELLED:
		next();
	    }
	    return;

	default:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    /**
     * Signals from external entity that an application is stopped.
     *
     * @see marimba.castanet.client.CastanetChannel#started started
     *
     */

    public synchronized void stopped()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_NOTIFYING:
	case CASTANET_CHANNEL_STARTING:
	case CASTANET_CHANNEL_RUNNING:
	    goalState = CASTANET_CHANNEL_SUBSCRIBED;
	// Falls through: NOTIFYING to RUNNING first set the goal to SUBSCRIBED, while STOPPING and
	// KILLING keep their goal.
	case CASTANET_CHANNEL_STOPPING:
	case CASTANET_CHANNEL_KILLING: {
	    long prevSize = getDataSize();
	    long currSize = computeDataSize();
	    if (prevSize != currSize) {
		setProperty("datasize", String.valueOf(currSize));
		transmitter.update();
	    }
	    chanState = CASTANET_CHANNEL_SUBSCRIBED;
	    notify(CASTANET_CHANNEL_STOPPED);
	    notify(chanState);
	    if (logStream != null) {
		try { logStream.close(); } catch (IOException e) {}
		logStream = null;
	    }
	    extents = null;
	    if (getHoldingIndex() != null) {
		available();
	    } else {
		// With no held update, the indexes are dropped so they are reloaded from disk.
		index = server = null;
	    }
	    switch (reqState) {
	    case CASTANET_REQUEST_DONE:
	    case CASTANET_REQUEST_ERROR:
	    case CASTANET_REQUEST_CANCELLED:
		next();
	    }
	    return;
	}

	default:
	    notifyException(CASTANET_ERROR_ILLEGAL_CHANNEL_STATE);
	    return;
	}
    }

    synchronized void installed(String url)
    {
	switch (chanState) {
	case CASTANET_CHANNEL_REPAIRING:
	    break;

	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	    chanState = CASTANET_CHANNEL_SUBSCRIBED;
	    notify(CASTANET_CHANGE);
	    notify(chanState);
	    next();
	    break;

	case CASTANET_CHANNEL_SUBSCRIBED:
	    remap();
	    notify(CASTANET_CHANGE);
	    if (goalState == CASTANET_CHANNEL_SUBSCRIBED) {
		// Only when nothing else is wanted: the channel's install.inactive property picks "start"
		// or "notify".
		String install = getChannelProperty("install.inactive");
		if ("start".equals(install)) {
		    start(CASTANET_CHANNEL_RUNNING);
		} else if ("notify".equals(install)) {
		    notify(url);
		}
	    } else {
		next();
	    }
	    break;

	case CASTANET_CHANNEL_RUNNING:
	    notify(CASTANET_CHANGE);
	    notify(Application.DATA_INSTALLED_EVENT);
	    next();
	    break;

	default:
	    notify(CASTANET_CHANGE);
	    notifyException(CASTANET_ERROR_INTERNAL);
	    break;
	}
	transmitter.update();
    }

    synchronized void repaired()
    {
	// SUBSCRIBED only when index.mrb exists. A holding file means a valid install with a held
	// update.
	chanState = (getIndexFile().exists())	// determine new validation state
	    ? CASTANET_CHANNEL_SUBSCRIBED : CASTANET_CHANNEL_LISTED;
	if (getHoldingFile().exists()) {		// special case: valid, but suspended
	    available();
	}
    }

    synchronized void next()
    {
	// While the channel is running, queued extents are handled before the goal.
	if (chanState == CASTANET_CHANNEL_RUNNING && extents != null) {
	    String extent = (String) extents.elementAt(0);
	    extents.removeElementAt(0);
	    if (extents.size() == 0) {
		extents = null;
	    }
	    install(extent);
	    return;
	}
	// Dispatches on the goal. Each callee records the goal again if the current state cannot move
	// yet.
	if (chanState != goalState) {
	    switch (goalState) {
	    case CASTANET_CHANNEL_UNSUBSCRIBED:
		unsubscribe(goalState);
		break;

	    case CASTANET_CHANNEL_SUBSCRIBED:
		subscribe(goalState);
		break;

	    case CASTANET_CHANNEL_LISTED:
		list(goalState);
		break;

	    case CASTANET_CHANNEL_SUBSCRIBING:
		update(CASTANET_CHANNEL_SUBSCRIBED, false);
		break;

	    case CASTANET_CHANNEL_RUNNING:
		start(goalState);
		break;

	    case CASTANET_CHANNEL_UPDATING:
		updateStart(argv);
		break;

	    case CASTANET_CHANNEL_REMOVED:
		remove(goalState);
		break;
	    }
	}

	// Pending on-demand files are requested once the channel is idle in SUBSCRIBED.
	requestPendingFiles();
    }

    void requestPendingFiles()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_SUBSCRIBED:
	    switch (reqState) {
	    case CASTANET_REQUEST_DONE:
	    case CASTANET_REQUEST_ERROR:
	    case CASTANET_REQUEST_CANCELLED:
		if (pending != null) {
		    request = new Request(this, 702, null, false);
		}
	    }
	    return;
	}
    }

    synchronized void addPendingFile(Index ind, String name)
    {
	Request req = this.request;
	Index holding = null;
	// The name is skipped if the 702 request in flight already covers it.
	if (req != null && req.type == 702 &&
	    (holding = req.requestIndex) != null && holding.lookup(name) != null) {
	    return;			// already being requested
	}
	if (pending == null) {
	    // The first pending index starts from the in-flight request's index, or the local one.
	    // Each insert returns the index that replaces pending.
	    this.pending = (holding != null) ? holding : getIndex();
	    this.pending.validate();
	} else {
	    if (ind.equals(pending.lookup(name))) {
		return;			// already pending
	    }
	}
	this.pending = pending.insert(name, ind);
	requestPendingFiles();
    }

    /**
     * Requests the files of an on-demand channel that are not
     * yet installed.
     *
     */

    public synchronized void fill()
    {
	if (onDemand) {
	    Index remote = getServerIndex();
	    // Asks for every file of the server index when it differs from the local one.
	    if (remote != null && !remote.equals(getIndex())) {
		pending = remote;
		requestPendingFiles();
	    }
	}
    }

    synchronized byte[] getLogData()
    {
	if (!ws.env.loggingEnabled()) {
	    return null;
	}
	if (logStream != null) {
	    try { logStream.close(); } catch (IOException e) {}
	    logStream = null;
	}
	try {
	    File lfile = new File(dir, "log.bin");
	    if (lfile.exists()) {
		FastInputStream fis = new FastInputStream(lfile);

		try {
		    // The int cast holds because appendLog keeps the file at or under 75000 bytes.
		    logLength = (int) lfile.length();
		    byte data[] = new byte[logLength];
		    fis.readFully(data, 0, logLength);
		    return data;
		} finally {
		    fis.close();
		}
	    }
	} catch (IOException e) {
	    // Reset so that a later clearLog does not cut bytes that were never read.
	    logLength = 0;
	}
	return null;
    }

    synchronized boolean clearLog()
    {
	// logLength is the byte count last returned by getLogData; zero means there is nothing to
	// clear.
	if (logLength == 0)
	    return true;
	if (logStream != null) {
	    try { logStream.close(); } catch (IOException e) {}
	    logStream = null;
	}
	try {
	    File file = new File(dir, "log.bin");
	    if (file.length() == logLength) {
		file.delete();
		logLength = 0;
		return true;
	    }

	    // keep the records appended after the data was read
	    RandomAccessFile raf = new RandomAccessFile(file.getPath(), "rw");
	    byte[] data;
	    try {
		// Keeps only the records appended after getLogData read the file. For example, 500 bytes
		// were read, the file is now 620, so the last 120 bytes are rewritten.
		data = new byte[(int) raf.length() - logLength];
		raf.seek(logLength);
		raf.readFully(data, 0, data.length);
	    } finally {
		raf.close();
	    }
	    FastOutputStream fos = new FastOutputStream(file);
	    try {
		fos.write(data, 0, data.length);
	    } finally {
		fos.close();
	    }
	    logLength = 0;
	    return true;
	} catch (IOException e) {
	    return false;		// can't clear
	}
    }

    /**
     * Appends a timestamped record to the channel's log.
     *
     * @param data the logging information
     *
     * @return boolean False if logging is disabled, the log is full
     *     or the record could not be written, true otherwise.
     *
     */

    public synchronized boolean appendLog(byte[] data)
    {
	if (!ws.env.loggingEnabled()) {
	    return false;
	}
	if (logStream == null) {
	    try {
		RandomAccessFile raf = new RandomAccessFile(new File(dir, "log.bin").getPath(), "rw");
		logStream = new FastOutputStream(raf);
		logStream.seek(raf.length());
	    } catch (IOException e) {
		return false;
	    }
	}
	try {
	    // Each record is an 8-byte time, a 2-byte length and the data, hence the +10. The log
	    // never grows past 75000 bytes: with the pointer at 74990, a 1-byte record (74990+1+10) is
	    // refused.
	    if (logStream.getFilePointer()+data.length+10 > MAX_LOG_SIZE) {
		return false;
	    }
	    // Stored with TIMEZONE_OFFSET added. updateProperties subtracts the same offset from
	    // publish.time.
	    logStream.writeLong(System.currentTimeMillis()+CastanetConstants.TIMEZONE_OFFSET);
	    logStream.writeShort(data.length);
	    logStream.write(data, 0, data.length);
	    logStream.flush();
	    // The stream stays open between records only while RUNNING. In any other state it is closed
	    // after every record.
	    if (chanState != CASTANET_CHANNEL_RUNNING) {
		logStream.close();
		logStream = null;
	    }
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Returns profile information previously provided by an
     * external entity.
     *
     * @return byte[] A buffer containing the data
     *
     * @see marimba.castanet.client.CastanetChannel#setProfile setProfile
     *
     */

    public synchronized byte[] getProfile()
    {
	if (!ws.env.profileEnabled()) {
	    return null;
	}
        File pfile = new File(dir, "profile.bin");
	try {
	    FastInputStream fis = new FastInputStream(pfile);

	    try {
		int length = (int) pfile.length();
		byte data[] = new byte[length];
		fis.readFully(data, 0, length);
		return data;
	    } finally {
		fis.close();
	    }
	} catch (FileNotFoundException e) {	// check for interrupted set
	    File bfile = new File(dir, "profile.bak");
	    if (bfile.exists() && bfile.renameTo(pfile)) {
		// Recurses at most once, because the backup has just been consumed by the rename.
		return getProfile();
	    }
	    // An empty array means no profile is stored. null means profiles are disabled or reading
	    // failed.
	    return new byte[0];
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Sets profile information to be stored on disk by the tuner.
     *
     * @param data A buffer containing the data to be stored
     *
     * @return boolean True if operation succeeds, false otherwise
     *
     */

    public synchronized boolean setProfile(byte[] data)
    {
	File pfile = new File(dir, "profile.bin");
	if (!ws.env.profileEnabled()) {
	    pfile.delete();
	    return false;
	}
	if (data == null) {
	    return pfile.delete();
	}
	// Profiles above 10000 bytes are refused and the stored profile is kept.
	if (data.length > MAX_PROFILE_SIZE) {
	    return false;
	}
	File bfile = new File(dir, "profile.bak");
	// The old profile is moved aside before writing. If the process stops before the finally block
	// deletes it, getProfile finds no profile.bin and renames the backup back.
	boolean bak = pfile.renameTo(bfile);
	try {
	    FastOutputStream fos = new FastOutputStream(pfile);
	    try {
		fos.write(data, 0, data.length);
	    } finally {
		fos.close();
		bfile.delete();
	    }
	    return true;
	} catch (IOException e) {
	    if (bak) {
		bfile.renameTo(pfile);
	    }
	    return false;
	}
    }

    /**
     * Returns the tuner URL of the channel's root.
     *
     */

    public URL getBase()
    {
	try {
	    return new URL("tuner://"+ipname+"/"+encname+"/");
	} catch (MalformedURLException e) {
	    notifyException(CASTANET_ERROR_INTERNAL, -1, "tuner URLStreamHandler not defined");
	}
	return null;
    }

    public URL getDataBase()
    {
	try {
	    return new URL("tuner://"+ipname+"/"+encname+"/_data_/");
	} catch (MalformedURLException e) {
	    notifyException(CASTANET_ERROR_INTERNAL, -1, "tuner URLStreamHandler not defined");
	}
	return null;
    }

    /**
     * Returns the data directory object for this channel.
     *
     */

    public File getDataDirectory()
    {
	return new File(dir, "data");
    }

    /**
     * Returns the data directory object for this channel.  If it does
     * not currently exist, creates the data directory.
     *
     */

    public File getDataDirectoryCreate()
    {
	File datadir = new File(dir, "data");
	if (!datadir.exists()) {
	    datadir.mkdir();
	}
	return datadir;
    }

    /**
     * Get a channel's local directory.
     *
     * @see marimba.castanet.client.CastanetChannel#setChannelDirectory setChannelDirectory
     *
     */

    public File getChannelDirectory()
    {
	return chanDir;
    }

    /**
     * Uses an existing local directory to host the files of the channel.
     *
     * @param newdir the local directory for the channel
     *
     * @return boolean True if the channel's local directory
     *         was set successfully. False if <code>newdir</code>
     *         is null or does not exist.
     *
     */

    public synchronized boolean setChannelDirectory(File newdir)
    {
	if (newdir == null || !newdir.exists()) {
	    notifyException(CASTANET_ERROR_ILLEGAL_ARGUMENT, CASTANET_ERROR_NO_SUCH_FILE, newdir);
	    return false;
	}
	chanDir = newdir;
	plain = true;
	// The state follows index.mrb in the channel's own directory, not in newdir.
	int newstate = (getIndexFile().exists()) ? CASTANET_CHANNEL_SUBSCRIBED : CASTANET_CHANNEL_LISTED;
	if (newstate != chanState) {
	    chanState = newstate;
	    notify(newstate);
	}
	return true;
    }

    /**
     * Returns a list of files in the channel.
     *
     */

    public synchronized Enumeration getFileNames()
    {
        return new IndexEnumeration(getIndex());
    }

    /**
     * Hides the resident or non-resident status of a file.
     *
     */

    public synchronized CastanetFile getFile(String name)
    {
        return getFile(name, true);
    }

    CastanetFile getFile(String name, boolean async)
    {
	if (plain) {
	    String path = name.replace('/', File.separatorChar);
	    PlainFile pf = new PlainFile(this, getChannelDirectory(), path);
	    if (pf.exists()) {
		return pf;
	    }
	} else {
	    CastanetFile file = null;
	    if (files == null) {
		files = new Props(new File(dir, "files.txt"));
		files.load();
	    }
	    String ext = (String) files.get(name);
	    if (ext != null) {
		// Only a 27-character value is treated as a checksum. Any other value, such as cacheFile's
		// "not found" marker, returns null without consulting the index.
		if (ext.length() == 27) {
		    return ws.cache.get(new Checksum(ext));
		}
		return null;
	    }
	    if (index == null) {
		getIndex();
	    }
	    Index id = Index.lookup(index, name);
	    if (id != null && !id.isDirectory()) {
		file = ws.cache.get(id);
		// A cached file whose length differs from the index size is not returned, so a partly
		// written file is never handed out as complete.
		if (file != null && file.length() == id.size) {
		    return file;	// the correct file is complete and in cache
		}
	    }
	    // On-demand only. A name missing from the local index is looked up in the server index,
	    // falling back to the local one. Every id handed out through getPending is remembered in
	    // pendingFiles, so that cancel can report each one to the cache as failed.
	    if (async && onDemand && ws.env.networkEnabled()) {
		if (id == null) {	// not in local cache, try with server
		    Index remote = getServerIndex();
		    if (remote == null) {
			remote = getIndex();
		    }
		    id = Index.lookup(remote, name);
		}
		if (id != null) {
		    addPendingFile(id, name);
		    if (pendingFiles == null) {
			pendingFiles = new Vector();
		    }
		    pendingFiles.addElement(id);
		    return ws.cache.getPending(id, id.size);
		}
	    }
	}

	// Reached only when the earlier branches returned nothing. The 7-character prefix is stripped,
	// so "_data_/a/b" maps to a/b under the data directory.
	if (name.startsWith("_data_/")) {
	    return new PlainFile(null, getDataDirectory(), name.substring(7).replace('/', File.separatorChar));
	}
	return null;
    }

    synchronized void uncacheFiles()
    {
	this.files = null;
	new File(dir, "files.txt").delete();
    }

    /**
     * Caches a file for faster access.
     *
     */

    public synchronized void cacheFile(String name)
    {
	if (plain) {
	    return;
	}

	if (files == null) {
	    files = new Props(new File(dir, "files.txt"));
	    files.load();
	}
	// A name with any recorded value, including "not found", is not looked up again.
	if (files.get(name) != null) {	// already done
	    return;
	}
	if (index == null) {					// must be loaded first
	    getIndex();
	}

	Checksum cs = Index.lookup(index, name);
	files.setProperty(name, (cs != null ? cs.toString() : "not found"));
	ws.save(files);

    }
    
    /**
     * Checks to see if a file exists on disk for the channel.
     *
     */

    public synchronized boolean fileExists(String name)
    {
	if (plain) {
	    name = name.replace('/', File.separatorChar);
	    return new File(getChannelDirectory(), name).exists();
	}

	Index id = Index.lookup(getIndex(), name);
	if (id == null || id.isDirectory()) {
	    return false;
	}
	return true;
    }

    /**
     * Lists the files in a named directory.
     *
     */

    public synchronized String[] listDirectory(String name)
    {
	if (plain) {
	    name = name.replace('/', File.separatorChar);
	    return new File(getChannelDirectory(), name).list();
	}

	Index id = Index.lookup(getIndex(), name);
	if (id == null || !id.isDirectory()) {
	    return null;
	}
	int num = id.nchildren;
	String result[] = new String[num];
	while (num-- > 0) {
	    result[num] = id.children[num].name;
	}
	return result;
    }

    long computeSize(File file)
    {
	// An unreadable directory (list is null) falls back to File.length.
	if (file.isDirectory()) {
	    String list[] = file.list();
	    if (list != null) {
		long size = 0;
		int num = list.length;
		while (num-- > 0) {
		    size += computeSize(new File(file, list[num]));
		}
		return size;
	    }
	    // broken directory...
	}
	long flen = file.length();
	if (flen < 0) {
	    return 0;
	}
	return flen;
    }

    long computeDataSize()
    {
	long size = 0;
	String list[] = dir.list();
	int num = list.length;
	while (num-- > 0) {
	    String name = list[num];
	    if (!name.equals("files")) {
		size += computeSize(new File(dir, name));
	    }
	}
	// Rounded down to whole kilobytes, so 5000 bytes reports as 4096. The "files" directory is not
	// counted.
	return (size/1024)*1024;
    }

    /**
     * Returns a list of files that have been updated.
     * These are the updated files that have not been
     * installed yet.
     *
     */

    public Updates getPendingUpdates()
    {
	Index holding = getHoldingIndex();
	if (holding == null)
	    return null;

	Vector create = new Vector();
	Vector update = new Vector();
	Vector remove = new Vector();

	compareIndexes(getIndex(), holding, remove, create, update, "");

	// The Updates constructor takes the lists in a different order (update, create, remove) from
	// compareIndexes.
	return new Updates(update, create, remove);
    }

    static void pendingCreate(Index index, Vector create, String path)
    {
	create.addElement(path);
	if (index.isDirectory()) {
	    for (int i = 0 ; i < index.nchildren ; i++) {
		Index child = index.children[i];
		pendingCreate(child, create, path+'/'+child.name);
	    }
	}
    }

    /**
     * A merge over two child lists, which requires both to be sorted by name. A name present on
     * both sides as file and directory counts as an update. A new directory adds itself and every
     * descendant to create. Paths come out as "dir/name".
     */
    static void compareIndexes(Index local, Index holding, Vector remove, Vector create, Vector update, String path)
    {
	int l = 0, h = 0;
	while (l < local.nchildren && h < holding.nchildren) {
	    Index loc = local.children[l];
	    Index hld = holding.children[h];
	    int cmp = loc.name.compareTo(hld.name);
	    if (cmp == 0) {
		if (!loc.equals(hld)) {
		    if (loc.isDirectory() && hld.isDirectory()) {
			compareIndexes(loc, hld, remove, create, update, path+hld.name+'/');
		    } else {
			update.addElement(path+hld.name);
		    }
		}
		l++;
		h++;
	    } else if (cmp < 0) {
		remove.addElement(path+loc.name);
		l++;
	    } else {
		pendingCreate(hld, create, path+hld.name);
		h++;
	    }
	}
	while (l < local.nchildren) {
	    remove.addElement(path+local.children[l].name);
	    l++;
	}
	while (h < holding.nchildren) {
	    pendingCreate(holding.children[h], create, path+holding.children[h].name);
	    h++;
	}
    }

    /**
     * install.log is checked before the index. A channel with both files starts REPAIRING with
     * a 704 request rather than SUBSCRIBED.
     */
    void initChannelState()
    {
	if (!dir.exists()) {
	    chanState = CASTANET_CHANNEL_LISTED;
	} else if (new File(dir, "install.log").exists()) {
	    chanState = CASTANET_CHANNEL_REPAIRING;
	    request = new Request(this, 704, null, false);
	} else if (getIndexFile().exists()) {
	    chanState = CASTANET_CHANNEL_SUBSCRIBED;
	} else if (new File(dir, "server.mrb").exists()) {
	    chanState = CASTANET_CHANNEL_UNSUBSCRIBED;
	} else {
	    chanState = CASTANET_CHANNEL_LISTED;
	}
    }

    /*
     * frequency support
     */

    static Hashtable freq = new Hashtable(10);
    static {
	// Values are minutes between checks; -1 means never checked.
	freq.put("-",			new Integer(CASTANET_UPDATE_NEVER));
	freq.put("never",		new Integer(CASTANET_UPDATE_NEVER));
	freq.put("frequently",		new Integer(CASTANET_UPDATE_FREQUENTLY));
	freq.put("hourly",		new Integer(CASTANET_UPDATE_HOURLY));
	freq.put("daily",		new Integer(CASTANET_UPDATE_DAILY));
	freq.put("weekly",		new Integer(CASTANET_UPDATE_WEEKLY));
    }

    /**
     * Examples: "15min" gives 15, "Daily" gives 1440 and an unknown word gives -1. A missing value
     * gives -2, which callers treat as not yet computed. The "min" suffix test is case-sensitive,
     * while the word lookup is lowercased.
     */
    int getFrequency(String val)
    {
	if (val == null) {
	    return CASTANET_UPDATE_UNKNOWN;
	}
	if (val.endsWith("min")) {
	    try {
		// A suffix that does not parse, such as "xmin", falls through to the table lookup.
		return Integer.parseInt(val.substring(0, val.length()-3));
	    } catch (NumberFormatException e) {}
	}
	Integer i = (Integer) freq.get(val.toLowerCase());
	if (i != null) {
	    return i.intValue();
	}
	return CASTANET_UPDATE_NEVER;
    }

    boolean remapped()
    {
	return newipname == null ? false : true;
    }

    synchronized boolean checkRemap()
    {
	switch (chanState) {
	case CASTANET_CHANNEL_LISTED:
	case CASTANET_CHANNEL_UNSUBSCRIBED:
	case CASTANET_CHANNEL_SUBSCRIBED: {
	    // A new name is computed only once, until remap applies it, and only with networking
	    // enabled. The result has the form "dnsname:port".
	    if (newipname != null || !ws.env.networkEnabled()) {
		return false;
	    }
	    String name = ws.getDNSName(transmitter.host);
	    if (name == null) {
		return false;
	    }
	    String ipname = name+":"+transmitter.port;
	    if (ipname.equals(this.ipname)) {
		return false;
	    }
	    newipname = ipname;
	    return true;
	}
	}
	return false;
    }

    synchronized void remap()
    {
	if (remapped()) {
	    props.setProperty("ipname", newipname);
	    if (props.save()) {
		    ipname = newipname;
		    newipname = null;
		    // The transmitter is re-registered under the new ipname only when it differs.
		    if (!transmitter.ipname.equals(ipname)) {
			transmitter.ipname = ipname;
			ws.hash.remove(ipname);
			ws.hash.put(ipname, transmitter);
			ws.hash.put(transmitter.name, transmitter);
			transmitter.props.put("ipname", ipname);
			transmitter.props.save();
		    }
	    }
	}
    }

    Vector getRepeaters()
    {
	if (repeaters == null) {
	    repeaters = Repeater.load(props.getProperty("repeaters"));
	}
	return repeaters;
    }

    Repeater getRepeater()
    {
	// Returns the first repeater that is up, in stored order, or null if none is.
	if (repeaters == null) {
	    repeaters = Repeater.load(props.getProperty("repeaters"));
	}
	Enumeration e = repeaters.elements();
	while (e.hasMoreElements()) {
	    Repeater r = (Repeater) e.nextElement();
	    if (r.isUp()) {
		return r;
	    }
	}
	return null;
    }

    void clearRepeaters()
    {
	if (repeaters == null) {
	    repeaters = new Vector();
	} else {
	    repeaters.removeAllElements();
	}
	props.setProperty("repeaters", repeaters.toString());
	props.save();
    }

    void addRepeater(Repeater r)
    {
	if (repeaters == null) {
	    repeaters = Repeater.load(props.getProperty("repeaters"));
	}
	repeaters.addElement(r);
	props.setProperty("repeaters", Repeater.save(repeaters));
	props.save();
    }
}
