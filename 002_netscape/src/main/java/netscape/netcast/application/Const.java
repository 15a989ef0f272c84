/*
 * Connects the Netcaster applet, the saved channel list, the Castanet workspace and the browser's
 * JavaScript window. The constructor reads preferences, sets debug mode, runs the config and
 * starts the workspace, then loads the admin site data and the channel list into the static
 * selectorData shared by every instance. setCastanetWorkspace stores the workspace and adds this
 * object as its observer, so workspace events reach notify. notify finds the matching
 * CastanetDataItem in selectorData and updates its status, progress, error or properties, or shows
 * the channel by evaluating script in the applet's window. close saves the list, then shuts down
 * the caches, the scheduler and the workspace.
 */
package netscape.netcast.application;

import java.applet.Applet;
import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.ProgressInfo;

import netscape.applet.CastanetChannelInfo;
import netscape.javascript.JSObject;
import netscape.netcast.ApplicationThread;
import netscape.netcast.NSCastanetWorkspace;
import netscape.netcast.NSNetcast;
import netscape.netcast.infostream.ISMgr;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

// Const - controller tying the Netcaster applet (ConstPR4), the channel list,
// the Castanet workspace and the JS browser window together
public class Const implements NSNetcast, CastanetObserver, CastanetConstants {

    /**
     * Item type codes; addCastanetChannel tags every item it creates with CASTANET_CHANNEL.
     */
    static final int POLLED_CHANNEL = 1;
    static final int CASTANET_CHANNEL = 2;
    /**
     * Static, so every instance shares one scheduler, and close on any instance stops it for all.
     */
    public static ChannelScheduler scheduler = new ChannelScheduler();
    public static String VERSION_STRING;
    /**
     * Root of the channel list tree, static so getData can reach it without an instance; it stays
     * null when the first LoadChannelList call throws, which is why close and openAllCaches test
     * it first.
     */
    static CategoryData selectorData;
    SiteData adminCache;
    Vector items;
    /**
     * Cast from the Applet passed to the constructor, which also stores this object back into
     * applet.constManager.
     */
    public ConstPR4 applet;
    /**
     * Null until setCastanetWorkspace succeeds, and null again after a failed privilege request or
     * after close.
     */
    CastanetWorkspace ws;

    /**
     * Preferences are initialized first because the debug flag ("netcaster.debug", default
     * "false"), the config and the admin site data all read them. The list loads last; if it
     * throws, the error is only printed and selectorData keeps its earlier value, which is null on
     * first construction.
     */
    public Const(Applet aa) {
        items = new Vector(0);
        // Throws ClassCastException if the applet is not a ConstPR4.
        applet = (ConstPR4) aa;
        applet.constManager = this;
        NCPrefsManager.Initialize(aa);
        DebugManager.setDebugMode(NCPrefsManager.GetData("netcaster.debug", "false"));
        new NetcasterConfig(this).run();
        initCastanetWorkspace();
        adminCache = NCPrefsManager.getSiteData(aa, "netcaster.NetcasterAdmin");
        try {
            selectorData = NCPrefsManager.LoadChannelList();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    public static void SetVersionString(String s) {
        VERSION_STRING = s;
    }

    public static void setInfoStreamObject(JSObject jso) {
        ISMgr.setInfoStreamObject(jso);
    }

    public static CategoryData getData() {
        return selectorData;
    }

    public Vector getVector() {
        return items;
    }

    /**
     * A null container name targets the root list; any other name goes through FindContainer, and
     * a miss throws ConstException "NO CONTAINER FOUND". The reconstructing flag is passed
     * unchanged to CategoryData.addItem.
     */
    public void addItem(DataItem di, String containername, boolean reconstructing) throws ConstException {
        CategoryData container = null;
        if (containername == null)
            container = selectorData;
        else
            container = selectorData.FindContainer(containername);
        if (container != null) {
            container.addItem(di, reconstructing);
        } else
            throw new ConstException("NO CONTAINER FOUND");
    }

    /**
     * Same as the three-argument form with reconstructing set to false.
     */
    public void addItem(DataItem di, String containername) throws ConstException {
        addItem(di, containername, false);
    }

    public void openAllCaches() {
        if (selectorData != null)
            selectorData.openAllCaches();
    }

    public DataItem FindItemByPrefKey(String pkey) {
        return selectorData.FindItemByPrefKey(pkey);
    }

    public DataItem findItemByName(String aName) {
        return selectorData.findItemByName(aName);
    }

    /**
     * Returns FALSE and changes nothing when the list refuses to close. Otherwise it runs the
     * shutdown steps and returns TRUE even if one of them threw. Any Exception is reported with a
     * single message and any other Throwable is swallowed. Either way the steps after the throw
     * are skipped, so a failed save leaves the caches, the scheduler and the workspace running.
     */
    public Boolean close() {
        if (selectorData != null) {
            if (!selectorData.canClose())
                return Boolean.FALSE;
        }
        try {
            // The list is saved before the caches and the workspace are shut down, so the saved
            // state reflects live items. A list that failed to load is neither saved nor closed.
            if (selectorData != null)
                NCPrefsManager.SaveChannelList(selectorData, true); // save the full list
            // The admin cache is closed before its data is saved under "netcaster".
            adminCache.close();
            adminCache.saveData("netcaster");
            if (selectorData != null)
                selectorData.close();
            // The scheduler is static, so this stops scheduling for every instance.
            scheduler.stop();
            // Skipped when no workspace was ever set or it was already closed. A
            // NullPointerException from ws.stop is ignored, so ws is still cleared and
            // doShutdownCleanup still runs.
            if (ws != null) {
                try {
                    ws.stop();
                } catch (java.lang.NullPointerException e) {
                }
                ws = null;
                NSCastanetWorkspace.doShutdownCleanup();
            }
        } catch (Exception e) {
            System.out.println("Errors occurred trying to close Netcaster.");
        } catch (Throwable t) {
        }
        return Boolean.TRUE;
    }

    /**
     * Hands this object to NSCastanetWorkspace.init; the workspace itself is stored later by
     * setCastanetWorkspace.
     */
    void initCastanetWorkspace() {
        NSCastanetWorkspace.init(this);
    }

    /**
     * The workspace is stored first. When a privilege manager and the "MarimbaAppContextTarget"
     * target both exist, that privilege is requested. If enablePrivilege throws, ws is reset to
     * null and the workspace is neither published nor observed. Otherwise its directory's absolute
     * path goes to CastanetChannelInfo, and this object is added as observer, which routes its
     * events to notify.
     */
    public void setCastanetWorkspace(CastanetWorkspace aWS) {
        ws = aWS;
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                try {
                    pm.enablePrivilege(t);
                } catch (Exception e) {
                    ws = null;
                    return;
                }
            }
        }
        CastanetChannelInfo.setWorkspacePath(ws.getDirectory().getAbsolutePath());
        ws.addObserver(this);
    }

    /**
     * Synchronized on this object like notify. A null channel yields null; otherwise the list is
     * searched for the item that wraps ci.
     */
    synchronized CastanetDataItem findCastanetDataItem(CastanetChannel ci) {
        if (ci == null)
            return null;
        return selectorData.findCastanetChannel(ci);
    }

    // escapes a value for use inside a single-quoted JavaScript string
    static String escapeJS(String s) {
        // Null passes through unchanged.
        if (s == null)
            return s;
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again; a'b\ becomes a\'b\\.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The URL is escaped because it is spliced into script text run by eval. Webtop mode passes
     * the item's string form, escaped likewise, as a second quoted argument.
     */
    public void showCastanetChannel(String url, CastanetChannel ci) {
        // A null result, for a channel not in the list, falls to the last branch.
        DataItem adi = findCastanetDataItem(ci);
        JSObject mainWindow = JSObject.getWindow(applet);
        String safeUrl = escapeJS(url);
        // Mode is compared ignoring case: "webtop" calls openWebtopURL with the item's string
        // form, "full" calls openSiteURL(true, url), and every other mode, such as "window", calls
        // openSiteURL(false, url).
        if (adi != null && adi.getMode().equalsIgnoreCase("webtop"))
            mainWindow.eval("parent.selector.openWebtopURL('" + safeUrl + "','" + escapeJS(adi.toString()) + "')");
        else if (adi != null && adi.getMode().equalsIgnoreCase("full"))
            mainWindow.eval("parent.selector.openSiteURL(true,'" + safeUrl + "')");
        else {
            mainWindow.eval("parent.selector.openSiteURL(false,'" + safeUrl + "')");
        }
    }

    public boolean showDocument(String url, String target) {
        if (url.startsWith("tuner:"))
            url = "castanet:" + url.substring("tuner:" .length());
        if (target == null)
            target = "channel";
        JSObject jso = JSObject.getWindow(applet);
        String args[] = {url, target};
        jso.call("open", args);
        return true;
    }

    /**
     * Status text is discarded.
     */
    public void showStatus(String s) {
    }

    public AppletContext getAppletContext() {
        return applet.getAppletContext();
    }

    /**
     * Delegates to the applet, which receives the URL and property strings unchanged.
     */
    public void add(String anURL, String[] props) {
        applet.AddNewCastanetChannel(anURL, props);
    }

    public void remove() {
        /* not implemented yet */
    }

    /**
     * This setter and the channel property setters and getters after it store nothing; the getters
     * return null, 0 or false whatever was set.
     */
    public void setChannelURL(String anURL) {
    }

    public String getChannelURL() {
        return null;
    }

    public void setChannelDescription(String aDescription) {
    }

    public String getChannelDescription() {
        return null;
    }

    public void setChannelEstCacheSize(int maxSize) {
    }

    public int getChannelEstCacheSize() {
        return 0;
    }

    public void setChannelMaxCacheSize(int maxSize) {
    }

    public int getChannelMaxCacheSize() {
        return 0;
    }

    public void setChannelCrawlDepth(int crawlDepth) {
    }

    public int getChannelCrawlDepth() {
        return 0;
    }

    public void setChannelDisplayMode(String aMode) {
    }

    public String getChannelDisplayMode() {
        return null;
    }

    public void setChannelWidthHint(int width) {
    }

    public int getChannelWidthHint() {
        return 0;
    }

    public void setChannelHeightHint(int height) {
    }

    public int getChannelHeightHint() {
        return 0;
    }

    public void setChannelTopHint(int top) {
    }

    public int getChannelTopHint() {
        return 0;
    }

    public void setChannelLeftHint(int left) {
    }

    public int getChannelLeftHint() {
        return 0;
    }

    public void setChannelUpdateInterval(int interval) {
    }

    public int getChannelUpdateInterval() {
        return 0;
    }

    public void setChannelUpdateAbsolute(int minutesAfter) {
    }

    public int getChannelUpdateAbsolute() {
        return 0;
    }

    public void setChannelScheduleUpdate(boolean autoScheduledUpdate) {
    }

    public boolean getChannelScheduleUpdate() {
        return false;
    }

    public void setChannelPreviewGIF(String previewGIF) {
    }

    public String getChannelPreviewGIF() {
        return null;
    }

    /**
     * Turns a channel URL into a transmitter address, a channel name and an action. For example,
     * with host "host", port 5282 and file "/chan?start,a,b", addr is "host:5282", path is "chan"
     * and action is "start,a,b", so the channel is started with ["a","b"]. With no explicit port,
     * 80 is used. Only MalformedURLException is caught here.
     */
    public void openCastanetURL(String url) {
        try {
            // The "MarimbaInternalTarget" privilege is requested only when a privilege manager and
            // the target both exist.
            PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
            if (pm != null) {
                Target t = Target.findTarget("MarimbaInternalTarget");
                if (t != null)
                    pm.enablePrivilege(t);
            }
            URL aURL = new URL(url);
            String transmitterAddress = aURL.getHost();
            int port = aURL.getPort();
            if (port < 0)
                port = 80;
            String addr = transmitterAddress + ":" + port;
            String path = aURL.getFile();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            // The path is cut at its first '/' before the '?' is looked for, so
            // "chan/index.html?x" gives path "chan" and the default action "start", because the
            // query text is discarded.
            int thisIndex = path.indexOf('/');
            if (thisIndex >= 0)
                path = path.substring(0, thisIndex);
            String action = "start";
            thisIndex = path.indexOf('?');
            if (thisIndex >= 0) {
                action = path.substring(thisIndex + 1);
                path = path.substring(0, thisIndex);
            }
            // An unknown transmitter, or a channel that has no item in the list, leaves the call
            // with nothing done.
            CastanetTransmitter transmitter = ws.getTransmitter(addr);
            if (transmitter != null) {
                CastanetChannel channel = transmitter.getChannel(path);
                CastanetDataItem cdi = selectorData.findCastanetChannel(channel);
                if (cdi != null) {
                    // While the item's first download is still running, an error is shown in the
                    // selector frame instead of starting the channel.
                    if (cdi.bInitialDownload) {
                        JSObject mainWindow = JSObject.getWindow(applet);
                        ResourceBundle local = ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");
                        mainWindow.eval("parent.selector.showError('" + local.getString("This channel can not be opened during the initial update.") + "');");
                        return;
                    }
                    // Only a "start," prefix passes arguments; any other action, including a bare
                    // "start", calls start() with none. StringTokenizer drops empty tokens, so
                    // "start,a,,b" gives ["a","b"].
                    if (action.startsWith("start,")) {
                        String arglist = action.substring("start," .length());
                        Vector args = new Vector();
                        StringTokenizer st = new StringTokenizer(arglist, ",");
                        while (st.hasMoreTokens())
                            args.addElement(st.nextToken());
                        String[] argsArray = new String[args.size()];
                        args.copyInto(argsArray);
                        channel.start(argsArray);
                    } else
                        channel.start();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    synchronized void addCastanetChannel(CastanetChannel ci) {
        CastanetDataItem cdi = new CastanetDataItem(applet, ci);
        cdi.setType(Const.CASTANET_CHANNEL);
        cdi.setURL("castanet://" + ci.getTransmitter().getAddress() + "/" + ci.getEncodedName() + "?start");
        cdi.setItemName(ci.getName());
        cdi.setPrefsKey("netcaster.channel." + ci.getEncodedName());
        cdi.setMode("window");
        try {
            addItem(cdi, CategoryData.getDefaultContainerName(), true);
        } catch (ConstException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the channel had no item and one was just added; returns false when no
     * list is loaded or an item already exists.
     */
    synchronized boolean checkCastanetChannel(CastanetChannel ci) {
        if (selectorData == null)
            return false;
        CastanetDataItem di = findCastanetDataItem(ci);
        if (di == null) {
            addCastanetChannel(ci);
            return true;
        }
        return false;
    }

    /**
     * Walks every channel of every transmitter in the workspace and adds the ones missing from the
     * list. The non-short-circuiting |= makes sure every channel is checked, and the result is
     * true if at least one item was added. With no workspace it returns false.
     */
    synchronized boolean checkCastanetChannels() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaInternalTarget");
            if (t != null)
                pm.enablePrivilege(t);
        }
        boolean res = false;
        if (ws != null) {
            CastanetTransmitter transmitters[] = ws.getTransmitters();
            for (int i = 0; i < transmitters.length; i++) {
                CastanetChannel channels[] = transmitters[i].getChannels();
                for (int j = 0; j < channels.length; j++)
                    res |= checkCastanetChannel(channels[j]);
            }
        }
        return res;
    }

    /**
     * This method and the next two do nothing when the channel has no item in the list.
     */
    void setCastanetProps(CastanetChannel ci) {
        CastanetDataItem cdi = findCastanetDataItem(ci);
        if (cdi != null)
            cdi.setCastanetProps(ci);
    }

    void setStatus(CastanetChannel ci, String status, int code) {
        CastanetDataItem cdi = findCastanetDataItem(ci);
        if (cdi != null)
            cdi.setStatus(status, code);
    }

    void setProgress(CastanetChannel ci, ProgressInfo pi, int code) {
        CastanetDataItem cdi = findCastanetDataItem(ci);
        if (cdi != null)
            cdi.setProgress(pi, code);
    }

    /**
     * Maps a Castanet error code, and for some codes its detail, to a localized message. Messages
     * for named classes, files, hosts and HTTP replies append the exception's argument. A null
     * exception yields null.
     */
    String getError(CastanetException ce) {
        if (ce == null)
            return null;
        Object arg = ce.getArgument();
        int error = ce.getErrorCode();
        int detail = ce.getErrorDetail();
        ResourceBundle local = ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");
        // A CHANNEL, FILESYSTEM or NETWORK code whose detail has no case breaks out to the generic
        // "Unknown error: code/detail/argument" message at the end.
        switch (error) {
        case CASTANET_ERROR_CACHE:
            return local.getString("Cache inconsistency");
        case CASTANET_ERROR_CHANNEL:
            switch (detail) {
            case CASTANET_ERROR_NO_MAIN:
                return local.getString("No 'main' property defined in channel");
            case CASTANET_ERROR_CONSTRUCTOR:
                return local.getString("No default constructor in class: ") + arg;
            case CASTANET_ERROR_NO_CLASS:
                return local.getString("Class not found: ") + arg;
            case CASTANET_ERROR_NO_INSTANCE:
                return local.getString("Can't instantiate main: ") + arg;
            case CASTANET_ERROR_NO_PERMISSION:
                return local.getString("No access to class: ") + arg;
            case CASTANET_ERROR_NOT_APPLICATION:
                return local.getString("Main class does not implement Application: ") + arg;
            case CASTANET_ERROR_SET_CONTEXT:
                return local.getString("Error in setContext: ") + arg;
            case CASTANET_ERROR_STOP:
                return local.getString("Error while stopping: ") + arg;
            }
            break;
        case CASTANET_ERROR_CONNECT_FAILED:
            // A connection failure uses the argument's own text when one is present.
            if (arg != null)
                return arg.toString();
            return local.getString("Connection failed");
        case CASTANET_ERROR_FILESYSTEM:
            switch (detail) {
            case CASTANET_ERROR_MAKE_WORKSPACE:
            case CASTANET_ERROR_MAKE_TRANSMITTER:
            case CASTANET_ERROR_MAKE_CHANNEL:
            case CASTANET_ERROR_MKDIR:
            case CASTANET_ERROR_MKFILE:
                return local.getString("Error creating: ") + arg;
            case CASTANET_ERROR_READ:
                return local.getString("Error reading: ") + arg;
            case CASTANET_ERROR_RMDIR:
            case CASTANET_ERROR_RMFILE:
                return local.getString("Error deleting: ") + arg;
            }
            break;
        case CASTANET_ERROR_ILLEGAL_ARGUMENT:
        case CASTANET_ERROR_ILLEGAL_CHANNEL_STATE:
        case CASTANET_ERROR_INTERNAL:
            // These codes show the raw error and detail numbers after the localized prefix.
            return local.getString("Internal error: ") + error + "/" + detail;
        case CASTANET_ERROR_NETWORK:
            switch (detail) {
            case CASTANET_ERROR_BAD_FILE_COMMAND:
            case CASTANET_ERROR_BAD_MAGIC_NUMBER:
            case CASTANET_ERROR_BAD_REPLY_CODE:
            case CASTANET_ERROR_CONNECTION_COUNT:
                return local.getString("Network error: ") + detail;
            case CASTANET_ERROR_BAD_CHECKSUM:
                return local.getString("Network error: checksum mismatch");
            case CASTANET_ERROR_HTTP_REPLY:
                return local.getString("HTTP error: ") + arg;
            case CASTANET_ERROR_LOST_CONNECTION:
                return local.getString("Network connection lost");
            }
            break;
        case CASTANET_ERROR_UNKNOWN_HOST:
            return local.getString("Unknown host: ") + arg;
        case CASTANET_ERROR_PROTOCOL_NOT_SUPPORTED:
            return local.getString("Protocol not supported");
        case CASTANET_ERROR_NO_SUCH_CHANNEL:
            return local.getString("No such channel");
        case CASTANET_ERROR_TRANSMITTER_BUSY:
            return local.getString("Transmitter busy");
        case CASTANET_ERROR_AUTHENTICATION:
            return local.getString("Authentication required");
        case CASTANET_ERROR_TRANSMITTER_EXPIRED:
            return local.getString("Transmitter expired");
        case CASTANET_ERROR_TRANSMITTER_ERROR:
            return local.getString("Transmitter error: ") + arg;
        case CASTANET_ERROR_TRANSMITTER_USER_LIMIT:
            return local.getString("Transmitter user limit exceeded");
        }
        return local.getString("Unknown error: ") + error + "/" + detail + "/" + arg;
    }

    /**
     * The message is computed first, so a null exception gives a null message. A channel with no
     * item in the list drops the message. Only objects that are not channels reach
     * setError(String), which discards it.
     */
    void setError(CastanetObject co, CastanetException ce) {
        String error = getError(ce);
        if (co instanceof CastanetChannel) {
            CastanetDataItem cdi = findCastanetDataItem((CastanetChannel) co);
            if (cdi != null) {
                cdi.setError(error);
                return;
            }
        } else
            setError(error);
    }

    void setError(String error) {
    }

    // code is the Castanet notification event number
    public synchronized void notify(CastanetObject co, int code, Object arg) {
        // Loaded on every notification, before the code is examined.
        ResourceBundle local = ResourceBundle.getBundle("netscape.netcast.application.NetcasterStrings");
        switch (code) {
        case CASTANET_BUSY:
            break;
        case CASTANET_IDLE:
            break;
        case CASTANET_CONNECTIONS:
            break;
        case CASTANET_EXCEPTION:
            // A CastanetException is routed to the item's error; any Throwable, including that
            // exception, is also printed.
            if (arg instanceof CastanetException) {
                setError(co, (CastanetException) arg);
            }
            if (arg instanceof Throwable) {
                ((Throwable) arg).printStackTrace();
            }
            break;
        // Objects added to the workspace get this observer too, so their events also arrive here.
        case CASTANET_ADD:
            ((CastanetObject) arg).addObserver(this);
            break;
        case CASTANET_DELETE:
            // The deleted channel's item removes itself, and its transmitter is removed when it
            // has no channels left.
            if (arg instanceof CastanetChannel) {
                CastanetChannel ci = (CastanetChannel) arg;
                CastanetDataItem cdi = findCastanetDataItem(ci);
                if (cdi != null)
                    cdi.deleteMe();
                CastanetTransmitter ctx = ci.getTransmitter();
                if (ctx.empty())
                    ctx.remove();
            }
            break;
        case CASTANET_CHANGE:
            break;
        case CASTANET_CHANNEL_REPAIRING:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("repairing"), code);
            }
            break;
        case CASTANET_CHANNEL_LISTED:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("listed"), code);
            }
            break;
        case CASTANET_CHANNEL_UNSUBSCRIBED:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("unsubscribed"), code);
            }
            break;
        case CASTANET_CHANNEL_SUBSCRIBED:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("subscribed"), code);
            }
            break;
        case CASTANET_CHANNEL_NOTIFYING:
            // On-demand channels and channels whose "type" is html (any case) are marked stopped
            // right away. Others start an ApplicationThread only when "install.inactive" is
            // "notify" in any case, and are otherwise marked stopped.
            setStatus((CastanetChannel) co, "notifying", code);
            if (co instanceof CastanetChannel) {
                CastanetChannel ci = (CastanetChannel) co;
                if (ci.getOnDemand() || "html".equalsIgnoreCase(ci.getChannelProperty("type"))) {
                    ci.stopped();
                    break;
                }
                String action = ci.getChannelProperty("install.inactive");
                if (action != null && action.equalsIgnoreCase("notify"))
                    new ApplicationThread(ci, code, arg);
                else
                    ci.stopped();
            }
            break;
        case CASTANET_CHANNEL_STARTING:
            setStatus((CastanetChannel) co, "starting", code);
            if (co instanceof CastanetChannel) {
                CastanetChannel ci = (CastanetChannel) co;
                if (ci.getOnDemand() || "html".equalsIgnoreCase(ci.getChannelProperty("type"))) {
                    String indexPage = ci.getChannelProperty("index.page");
                    if (indexPage == null)
                        indexPage = "index.html";
                    showCastanetChannel("castanet://" + ci.getTransmitter().getAddress() + "/" + ci.getEncodedName() + "/" + indexPage, ci);
                    ci.stopped();
                    JSObject mainWindow = JSObject.getWindow(applet);
                    mainWindow.eval("parent.titlebar.AutoHide();");
                    break;
                }
                new ApplicationThread(ci, code, arg);
            }
            break;
        case CASTANET_CHANNEL_RUNNING:
            setStatus((CastanetChannel) co, local.getString("running"), code);
            break;
        case CASTANET_CHANNEL_STOPPING:
            setStatus((CastanetChannel) co, local.getString("stopping"), code);
            break;
        case CASTANET_CHANNEL_KILLING:
            setStatus((CastanetChannel) co, local.getString("killing"), code);
            break;
        case CASTANET_CHANNEL_REMOVED:
            setStatus((CastanetChannel) co, local.getString("removed"), code);
            break;
        case CASTANET_CHANNEL_SUBSCRIBING:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("subscribing"), code);
            }
            break;
        case CASTANET_CHANNEL_UPDATING:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("updating"), code);
            }
            break;
        case CASTANET_CHANNEL_STARTED:
            // A started channel also auto-hides the title bar before falling through.
            if (co instanceof CastanetChannel) {
                JSObject mainWindow = JSObject.getWindow(applet);
                mainWindow.eval("parent.titlebar.AutoHide();");
            }
            // falls through to refresh the item's properties
        case CASTANET_CHANNEL_STOPPED:
            if (co instanceof CastanetChannel) {
                CastanetDataItem cdi = findCastanetDataItem((CastanetChannel) co);
                if (cdi != null)
                    cdi.updateProps();
            }
            break;
        case CASTANET_REQUEST_QUEUED:
            // A null exception gives a null message, so the item's error is set to null when a new
            // request is queued.
            setStatus((CastanetChannel) co, local.getString("queued"), code);
            setError(co, null);
            break;
        // These intermediate request stages update nothing.
        case CASTANET_REQUEST_CONNECTING:
        case CASTANET_REQUEST_SENDING:
        case CASTANET_REQUEST_WAITING:
        case CASTANET_REQUEST_RECEIVING:
        case CASTANET_REQUEST_INSTALLING:
        case CASTANET_REQUEST_REPAIRING:
            break;
        case CASTANET_REQUEST_DONE:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("done"), code);
            }
            break;
        case CASTANET_REQUEST_ERROR:
            // arg is cast to CastanetException; a null arg gives a null message.
            setError(co, (CastanetException) arg);
            if (co instanceof CastanetChannel)
                setStatus((CastanetChannel) co, local.getString("error"), code);
            if (arg instanceof Throwable)
                ((Throwable) arg).printStackTrace();
            break;
        case CASTANET_REQUEST_CANCELLED:
            if (co instanceof CastanetChannel) {
                setStatus((CastanetChannel) co, local.getString("cancelled"), code);
            }
            break;
        case CASTANET_HTTP_GET:
            if (co instanceof CastanetChannel) {
                CastanetChannel ci = (CastanetChannel) co;
                // Logging happens only when the channel property "http.log" is "true" in any case.
                // The deprecated getBytes form keeps only the low eight bits of each char before
                // the bytes are appended to the channel's log.
                if ("true".equalsIgnoreCase(ci.getChannelProperty("http.log"))) {
                    String log = (String) arg;
                    int logLength = log.length();
                    byte logArray[] = new byte[logLength];
                    log.getBytes(0, logLength, logArray, 0);
                    ci.appendLog(logArray);
                }
            }
            break;
        case CASTANET_PROGRESS_DONE:
            // A finished transfer first refreshes the item's Castanet properties, then reports
            // progress like the other progress codes.
            setCastanetProps((CastanetChannel) co);
            // falls through to report progress
        case CASTANET_PROGRESS_START:
        case CASTANET_PROGRESS_UPDATE:
        case CASTANET_PROGRESS_PERCENT:
            setProgress((CastanetChannel) co, (ProgressInfo) arg, code);
            break;
        }
    }
}
