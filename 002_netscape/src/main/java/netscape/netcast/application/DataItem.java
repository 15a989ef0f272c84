package netscape.netcast.application;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Base for every item shown in the channel list, whether container, page or channel. Each item's
 * settings are stored as preference entries named after m_PrefsKey plus a suffix such as ".url".
 */
abstract public class DataItem
implements Alarmable {
    // Some constants.
    static final int CONTAINER = -1;
    static final int CATEGORY_CONTAINER = -2;
    static final int CONTENT_PAGE = -3;

    /**
     * Channel types are positive, while container and page types above are negative.
     */
    static final int POLLED_CHANNEL = 1;
    static final int CASTANET_CHANNEL = 2;
    static final int POLLED_MCF_CHANNEL = 3;

    static final int STATE_NONE = 0;

    static final int STATE_ERROR = -1;
    static final int STATE_CRITICAL_ERROR = -2;

    static final int STATE_UPDATED = 1;

    /**
     * These are single bits, so all three together give 7, the default written by loadDataSetup.
     */
    static final long PERM_SCHEDULED = 0x1L;
    static final long PERM_DELETABLE = 0x2L;
    static final long PERM_EDITABLE = 0x4L;

    // A reference to the applet running this channel object.
    protected ConstPR4 m_Applet = null;

    // Container holding this item.
    protected CategoryData parent;

    // Preferences key.
    protected String m_PrefsKey;

    // Type of channel.
    protected int m_Type;

    // Name displayed in the layer for this channel.
    protected String m_Name;

    // URL of the channel page.
    protected String m_URL;

    // Description of the channel.
    protected String m_Description;

    // Permission bits - Scheduled, Deletable, or editable
    protected long m_Permissions;

    // Update frequency.
    protected int m_Frequency;

    // The time the channel was last updated.
    protected long m_LastUpdate;

    // Channel's update times
    protected int m_UpdateTime;

    // Channel's update time boundaries 
    protected int m_StartTime;

    protected int m_EndTime;

    // Update mode.
    protected String m_Mode;

    // Maximum size allowed to download.
    protected int m_MaxSize;

    // State of the channel.
    protected int m_State;

    // Status of the channel.
    protected int m_Status;

    // A reference the JavaScript Layer.
    protected JSObject m_ItemView;

    // Error messages
    protected String m_Error;

    /**
     * setWebtopIcon compares this by reference to Boolean.TRUE, so only that shared instance
     * counts as on.
     */
    protected Boolean m_webtopStatus;

    // Has this channel changed?
    protected Boolean m_Changed;

    // Administrator update time settings
    protected static int m_AdminStart;
    protected static int m_AdminEnd;
    protected static int m_AdminUpdateTimes;

    protected static int m_NumItems;

    static {
        // This runs once when the class loads. A preference holding a non-numeric value makes
        // parseInt throw and the class fail to initialise.
        String prefKey [] = { "" }; // NOAUDIT
        prefKey[0] = "netcaster.admin.startTime";
        m_AdminStart = Integer.parseInt(NCPrefsManager.GetData(prefKey[0],
                                                               "9"));
        prefKey[0] = "netcaster.admin.endTime";
        m_AdminEnd = Integer.parseInt(NCPrefsManager.GetData(prefKey[0],
                                                             "17"));
        prefKey[0] = "netcaster.admin.times";
        m_AdminUpdateTimes =
            Integer.parseInt(NCPrefsManager.GetData(prefKey[0], "0"));
    }

    // Constructs an empty DataItem
    protected DataItem() {
        m_Type = 0;
        m_Name = "";
        m_Permissions = PERM_SCHEDULED | PERM_DELETABLE | PERM_EDITABLE;
        m_webtopStatus = Boolean.FALSE;
    }

    // Constructs a DataItem with the type and its name
    public DataItem(Applet theApplet, int type, String name) {
        // Throws ClassCastException unless the applet is a ConstPR4.
        m_Applet = (ConstPR4)theApplet;
        m_Type = type;
        m_Name = name;
        m_Permissions = PERM_SCHEDULED | PERM_DELETABLE | PERM_EDITABLE;
        m_webtopStatus = Boolean.FALSE;
    }

    // Return the name of this channel.
    public String getItemName() {
        return m_Name;
    }

    // Return the preferences key for this channel.
    public String getPrefsKey() {
        return m_PrefsKey;
    }

    // Return the URL of this channel.
    public String getURL() {
        return m_URL;
    }

    // Return the frequency of this channel.
    public int getFrequency() {
        return m_Frequency;
    }

    // Return the last update time of this channel.
    public long getLastUpdate() {
        return m_LastUpdate;
    }

    // Return the type of this channel.
    public int getType() {
        return m_Type;
    }

    // Return the update time of this channel.
    public int getUpdateTime() {
        return m_UpdateTime;
    }

    // Return the mode of this channel.
    public String getMode() {
        return m_Mode;
    }

    // Return the description of this channel.
    public String getDescription() {
        return m_Description;
    }

    // Return the maximum size allowed to download
    public int getMaxSize() {
        return m_MaxSize;
    }

    // Return the state of this item.
    public int getState() {
        return m_State;
    }

    // Return the status of this item.
    public int getStatus() {
        return m_Status;
    }

// Return the error of this item.

    public String getError() {
        return m_Error;
    }

    // Returns the reference to the JavaScript layer displayed for this item.
    public JSObject getItemView() {
        return m_ItemView;
    }

    // Get the parent
    public CategoryData getParent() {
        return parent;
    }

    // Returns the webtop status of this item
    public Boolean getWebtopStatus() {
        return m_webtopStatus;
    }

    public boolean isScheduled() {
        if ((m_Permissions & PERM_SCHEDULED) == 0) {
            return false;
        }
        return true;
    }

    public Boolean getScheduled() {
        return new Boolean(isScheduled());
    }

    /**
     * A parent that refuses removal overrides this item's own deletable bit. An item with no
     * parent relies on the bit alone.
     */
    public boolean isDeletable() {
        boolean canBeDeleted = true;

        if (parent != null) {
            canBeDeleted = parent.canRemove();
        }

        return (canBeDeleted && ((m_Permissions & PERM_DELETABLE) != 0));
    }

    public Boolean getDeletable() {
        return new Boolean(isDeletable());
    }

    public boolean isEditable() {
        if ((m_Permissions & PERM_EDITABLE) == 0) {
            return false;
        }
        return true;
    }

    // Return the Preferences Name for this item.
    public String getPrefsName() {
        if (m_PrefsKey != null) {
            // Keeps the text after the last dot, so "a.b.c" gives "c". A key without a dot comes
            // back whole, because lastIndexOf returns -1.
            return m_PrefsKey.substring(m_PrefsKey.lastIndexOf('.') + 1);
        }
        return null;
    }

    // Set the name of this channel.
    public void setItemName(String name) {
        m_Name = name;
    }

    // Set the preferences key
    public void setPrefsKey(String prefsKey) {
        m_PrefsKey = prefsKey;
    }

    // Set the Frequency of this channel.
    public void setFrequency(int frequency) {
        m_Frequency = frequency;
    }

    // Set the last update time of this channel.
    public void setLastUpdate(long lastUpdate) {
        m_LastUpdate = lastUpdate;
    }

    // Set the type of this channel.
    public void setType(int type) {
        m_Type = type;
    }

    // Set the update time of this channel.
    public void setUpdateTime(int updateTime) {
        m_UpdateTime = updateTime;
    }

    // Set the description of this channel.
    public void setDescription(String description) {
        m_Description = description;
    }

    // Set the state of this item.
    public void setState(int state) {
        m_State = state;
    }

    // Set the status of this item.
    public void setStatus(int status) {
        m_Status = status;
    }

    // Set the maximum size allowed to download
    public void setMaxSize(int size) {
        m_MaxSize = size;
    }

    // Set the webtop status.
    public void setWebtopStatus(Boolean status) {
        m_webtopStatus = status;
    }

    public void setMode(String mode) {
        m_Mode = mode;

        // A null mode throws NullPointerException here.
        if (m_Mode.compareTo("webtop") == 0) {
            setWebtopIcon();
        }
    }

    public void setScheduled(Boolean scheduled) {
        if (scheduled.booleanValue()) {
            m_Permissions |= PERM_SCHEDULED;
        }
        else {
            m_Permissions &= ~PERM_SCHEDULED;
        }
    }

    // Set the URL of this channel.
    public void setURL(String url) {
        // Prepend a protocol to the url if there is none
        try {
            new URL(url);
        }
        catch (MalformedURLException e) {
            url = "http://" + url; // NOAUDIT

            try {
                new URL(url);
            }
            catch (MalformedURLException ex) {
                m_URL = "about:jdoe";
                return;
            }
        }

        m_URL = url;
    }

    // Load an item's setup.  Subclasses override this to add their
    // own preference keys and values.
    //
    // Returns count of entries 
    // Throws IllegalArgumentException if the keys and value vectors
    // do not have the same count
    //
    protected int loadDataSetup(Vector keyVector, Vector valueVector)
        throws IllegalArgumentException {

        // Get preferences keys and values.
        if (keyVector.size() != valueVector.size())
            throw new IllegalArgumentException(
            "Different count of preference keys and values"); // NOAUDIT

        // Keys and values pair up by index, and these values are only defaults for the load. The
        // returned count must equal the total entries in the vectors, because loadData sizes its
        // arrays from it. An array too small makes copyInto throw.
        String prefKey = getPrefsKey(); // NOAUDIT

        keyVector.addElement(prefKey + ".type");
        valueVector.addElement("" + POLLED_CHANNEL);

        keyVector.addElement(prefKey + ".url");
        valueVector.addElement("");

        keyVector.addElement(prefKey + ".name");
        valueVector.addElement("None");

        keyVector.addElement(prefKey + ".description");
        valueVector.addElement("None");

        keyVector.addElement(prefKey + ".mode");
        valueVector.addElement("window");

        keyVector.addElement(prefKey + ".lastUpdate");
        valueVector.addElement("0");

        /* Make the default permissions PERM_SCHEDULED | PERM_DELETABLE | 
           PERM_EDITABLE
         */
        keyVector.addElement(prefKey + ".permissions");
        valueVector.addElement("" + (PERM_SCHEDULED | PERM_DELETABLE | PERM_EDITABLE)); // NOAUDIT

        return 7;
    }

    // Reflect the loaded data from the disk
    protected void reflectLoadedData(String[] keys, String[] values) {
        String key;

        for (int ix = 0; ix < keys.length; ++ix) {
            // Only the part after the last dot is matched, so "x.y.url" sets m_URL, and unknown
            // names are ignored. A bad number throws and leaves later keys unapplied.
            key = keys[ix].substring(keys[ix].lastIndexOf('.') + 1);

            if (key.compareTo("type") == 0) {
                m_Type = Integer.parseInt(values[ix]);
            }
            else if (key.compareTo("url") == 0) {
                m_URL = values[ix];
            }
            else if (key.compareTo("name") == 0) {
                m_Name = values[ix];
            }
            else if (key.compareTo("description") == 0) {
                m_Description = values[ix];
            }
            else if (key.compareTo("mode") == 0) {
                m_Mode = values[ix];
            }
            else if (key.compareTo("lastUpdate") == 0) {
                m_LastUpdate = Long.parseLong(values[ix]);
            }
            else if (key.compareTo("permissions") == 0) {
                m_Permissions = Long.parseLong(values[ix]);
            }
        }
    }

    // Load the item's setup.  This method uses the above
    // methods to achieve its goal.
    public void loadData(String key) {
        // This must come first, because loadDataSetup builds every key from the preferences key.
        setPrefsKey(key);

        // Create the vectors to hold keys and values
        Vector vecKeys = new Vector(15, 10); // NOAUDIT

        Vector vecValues = new Vector(15, 10); // NOAUDIT
        String[] keys = new String[0];
        String[] values = new String[0];

        try {
            // Get setup
            int ixLast = loadDataSetup(vecKeys, vecValues);

            keys = new String[ixLast];
            values = new String[ixLast];

            vecKeys.copyInto(keys);
            vecValues.copyInto(values);

            // reflectLoadedData reads the same values array passed here.
            NCPrefsManager.GetBatchData(keys, values);

            // Setup vars from data loaded in
            reflectLoadedData(keys, values);
        }
        catch (Exception e) {
            // Any failure is only logged, so the item keeps whatever fields were already set.
            System.out.println("An error occurred while trying to load an item"); // NOAUDIT
        }
    }

    // Save an item's setup.  Subclasses override this to add their
    // own preference keys and values.
    //
    // Returns number of entries in vecKeys and vecValues
    //
    // Throws IllegalArgumentException if the keys and value vectors
    // do not have the same count
    //
    protected int saveDataSetup(Vector keyVector, Vector valueVector)
        throws IllegalArgumentException {

        // Get preferences keys and values.
        if (keyVector.size() != valueVector.size())
            throw new IllegalArgumentException(
            "Different count of preference keys and values"); // NOAUDIT

        // Values other than type, name, lastUpdate and permissions may be null. Name becomes
        // "null" when unset. As when loading, the returned 7 must match the entries added.
        String prefKey = getPrefsKey(); // NOAUDIT

        keyVector.addElement(prefKey + ".type");
        valueVector.addElement("" + m_Type);

        keyVector.addElement(prefKey + ".url");
        valueVector.addElement(m_URL);

        keyVector.addElement(prefKey + ".name");
        valueVector.addElement("" + m_Name);

        keyVector.addElement(prefKey + ".description");
        valueVector.addElement(m_Description);

        keyVector.addElement(prefKey + ".mode");
        valueVector.addElement(m_Mode);

        keyVector.addElement(prefKey + ".lastUpdate");
        valueVector.addElement("" + m_LastUpdate);

        keyVector.addElement(prefKey + ".permissions");
        valueVector.addElement("" + m_Permissions);

        return 7;
    }

    // Save this item's setup.  This method uses the above
    // methods to achieve its goal.
    public void saveData(String key) {
        // Create the vectors to hold keys and values
        Vector vecKeys = new Vector(15, 10); // NOAUDIT

        Vector vecValues = new Vector(15, 10); // NOAUDIT
        String[] keys = new String[0];
        String[] values = new String[0];

        try {
            int ixLast = saveDataSetup(vecKeys, vecValues);

            keys = new String[ixLast];
            values = new String[ixLast];

            vecKeys.copyInto(keys);
            vecValues.copyInto(values);

            NCPrefsManager.SetBatchData(keys, values);
        }
        catch (Exception ex) {
            System.out.println(
                "An error occurred while trying to save \"" +
                m_Name + // NOAUDIT
                "\"");
            return;
        }
    }

    // Update this item.
    public void update() {}

    // Cancel updating this item.
    public void cancelUpdate() {}

    // Delete this item.
    public void deleteMe() {
        if (parent != null) {
            parent.deleteItem(this, true);
        }
    }

    // Bring up the properties for this item.
    public void properties() {
        // Each JavaScript call below runs only while both the applet and the layer exist, so it
        // does nothing after close().
        if (m_Applet != null && m_ItemView != null) {
            JSObject win = JSObject.getWindow(m_Applet);
            Object args [] = { this }; // NOAUDIT
            win.call("handleProperties", args);
        }
    }

    // Perform necessary cleanup of resources
    public void close() {
        // Clearing these turns every later view call into a no-op.
        m_ItemView = null;
        m_Applet = null;
    }

    // Create an item's layer in the javascript for this item.
    public void createView() {
        if (m_Applet != null) {
            JSObject win = JSObject.getWindow(m_Applet);
            Object args [] = { this }; // NOAUDIT
            win.call("createItemLayer", args);
        }
    }

    // Hide the layer for this item.
    public void deleteView() {
        if (m_Applet != null && m_ItemView != null) {
            JSObject win = JSObject.getWindow(m_Applet);
            Object args [] = new Object[] { this, m_ItemView };
            win.call("deleteItemLayer", args);
        }
    }

    // Set the javascript layer of this item.
    public void setItemView(JSObject layer) {
        m_ItemView = layer;
    }

    // Refresh the layer this channel displays.
    public void refreshView() {
        if (m_Applet != null && m_ItemView != null) {
            JSObject win = JSObject.getWindow(m_Applet);
            Object args [] = new Object[] { this, m_ItemView };
            win.call("refreshItemLayer", args);
        }
    }

    // Returns the menu items shown on a right click.
    public String[][] getMenuItems() {
        // Each row holds a label and a command. The "-" row is a separator with an empty command,
        // and the commands must match those tested in processMenuItem.
        String[][] props = new String[3][2];

        props[0][0] = "Delete"; // NOAUDIT
        props[0][1] = "delete";

        props[1][0] = "-";
        props[1][1] = "";

        props[2][0] = "Properties"; // NOAUDIT
        props[2][1] = "props";

        return props;
    }

    // Process the menu item that has been chosen.
    public void processMenuItem(String item) {
        // Unknown commands are ignored, and a null item throws NullPointerException.
        if (item.compareTo("delete") == 0) { // NOAUDIT
            deleteMe();
        }
        else if (item.compareTo("props") == 0) {
            properties();
        }
    }

    // Item has been added to this container.
    public void added(CategoryData parent, boolean autoUpdate_ok) {
        // Remember the parent
        this.parent = parent;

        if (autoUpdate_ok) {
            boolean setDefault = false;

            // Set this as the default channel if its name matches the preference.
            if (NCPrefsManager.m_defaultChannelName != null &&
                !NCPrefsManager.m_defaultChannelName.equals("")) {
                // A preference name without a dot is matched against the last key segment.
                // Otherwise it must equal the full key, so "abc" matches "x.abc" while "x.abc"
                // matches only "x.abc".
                if (NCPrefsManager.m_defaultChannelName.indexOf('.') == -1 &&
                    NCPrefsManager.m_defaultChannelName.equals(getPrefsName())) {
                    setDefault = true;
                }
                else if (NCPrefsManager.m_defaultChannelName.equals(
                    getPrefsKey())) {
                    setDefault = true;
                }

                if (setDefault && m_Applet != null) {
                    JSObject win = JSObject.getWindow(m_Applet);
                    Object args [] = new Object[] { this }; // NOAUDIT
                    win.call("setDefaultChannel", args);
                }
            }
        }

        // Create item's layer.
        if (parent != null) {
            // A layer is created only once the item has a container.
            createView();
        }
    }

    // Item has been deleted from this container.
    public void deleted(CategoryData parent) {
        deleteView();

        // Delete preference keys for the item as well.
        NCPrefsManager.DelPref(m_PrefsKey);
    }

    // Item has changed.
    public void changed() {
        // The view is refreshed before the settings are persisted.
        refreshView();
        saveData("");
    }

    // Handle item being opened
    public boolean opening() {
        boolean retVal;

        // Webtop status is set only when handleState allows the open. A null mode throws
        // NullPointerException.
        retVal = handleState();

        if (retVal && m_Mode.equals("webtop")) {
            setWebtopStatus(Boolean.TRUE);
            setWebtopIcon();
        }

        return retVal;
    }

    // Handle item closing
    public void closing() {
        if (m_Mode.equals("webtop")) {
            setWebtopStatus(Boolean.FALSE);
            setWebtopIcon();
        }
    }

    public void setWebtopIcon() {
        Object[] args;

        args = new Object[2]; // NOAUDIT

        if (m_Applet != null && m_ItemView != null) {
            JSObject win = JSObject.getWindow(m_Applet);
            args[0] = m_ItemView;
            // This compares by reference, so a Boolean equal to true but not Boolean.TRUE is sent
            // as "false".
            args[1] = m_webtopStatus == Boolean.TRUE ? "true" : "false"; // NOAUDIT

            win.call("contextSetWebtopStatus", args);
        }
    }

    // Determine if the administrator has set update times.
    public int getAdminUpdateTimes() {
        int start;
        int end;

        // The result is -1 for invalid, 0 for any time, 1 for inside start to end, and 2 for
        // outside it. With start 9 and end 17 the result is 1. With start 22 and end 6 it is 2,
        // and equal bounds give 0.
        if (m_AdminUpdateTimes == -1) { // no valid update time
            return m_AdminUpdateTimes;
        }

        if (m_AdminUpdateTimes == 0) { // update any time
            return 0;
        }

        start = getAdminStartTime();
        end = getAdminEndTime();

        if (start < end) { // update within given interval
            return 1;
        }
        else if (start > end) { // update outside given interval
            return 2;
        }
        else { // update any time
            return 0;
        }
    }

    // Get administrator start time
    public int getAdminStartTime() {
        return m_AdminStart;
    }

    public int getAdminEndTime() {
        return m_AdminEnd;
    }

    // Update automatically when timer goes off.
    synchronized public void autoUpdate() {}

    // Gets the times a DataItem can be updated according to the
    // update times set for the current item.
    public int getUpdateTimes() {
        int frequency;
        int start;
        int end;

        if (isScheduled() == true) {
            frequency = getFrequency();

            // handle any time
            if ((frequency == -5) || (frequency == -6)) {
                return 0;
            }

            start = getStartTime();
            end = getEndTime();

            if (start < end) { // update within given interval
                return 1;
            }
            else if (start > end) { // update outside given interval
                return 2;
            }
            else { // update any time
                return 0;
            }
        }

        // Uses the same codes as getAdminUpdateTimes, with -1 for items that are not scheduled.
        return -1; // cannot be modified, so return invalid result
    }

    // Get item start time
    public int getStartTime() {
        return m_StartTime;
    }

    public int getEndTime() {
        return m_EndTime;
    }

    public String toString() {
        return "DataItem: " + m_Name; // NOAUDIT
    }

    // Sets the error string for the item
    synchronized public void setError(String error) {
        m_Error = error;

        // Clearing the error resets the state unless the item is updated. Setting an error leaves
        // the state alone.
        if (m_Error == null && getState() != STATE_UPDATED) {
            setState(STATE_NONE);
        }
    }

    // Sets the image used to show the status, if any, of this channel.
    synchronized public void updateLEDImage(boolean upright) {
        if (parent != null) {
            Object[] args;
            args = new Object[2]; // NOAUDIT

            if (m_Applet != null && m_ItemView != null) {
                JSObject win = JSObject.getWindow(m_Applet);
                args[0] = m_ItemView;
                // The numeric state is sent, so the script's status display follows the STATE_
                // values.
                args[1] = new Integer(m_State); // NOAUDIT

                win.call("contextSetChannelStatus", args);
            }
        }
    }

    // Handles setting correct message for the correct state, and
    // returns true if everything is ok; false if there is an error
    synchronized public boolean handleState() {
        String error;
        JSObject win = null;

        boolean doUpdate = true;

        if (m_Applet != null) {
            win = JSObject.getWindow(m_Applet);
        }

        error = getError();

        // Negative states are errors. A plain error is shown once and then cleared, so the next
        // call returns true. A critical error persists and keeps blocking the open.
        if (m_State < STATE_NONE) { // error found
            String[] args = new String[] { error }; // NOAUDIT

            if (win != null) {
                win.call("showError", args);
            }

            if (m_State == STATE_CRITICAL_ERROR) {
                doUpdate = false;
                setState(STATE_CRITICAL_ERROR);
            }
            else {
                setState(STATE_NONE);
            }
        }
        else { // everything fine
            setState(STATE_NONE);
        }

        // The status image is refreshed after the state has settled.
        updateLEDImage(true);

        return doUpdate;
    }
}
