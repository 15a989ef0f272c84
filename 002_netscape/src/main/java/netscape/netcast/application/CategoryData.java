package netscape.netcast.application;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;

/**
 * Container of list items. The root holds the containers named by the preference entries
 * "netcaster.containers.container_N" = "id;name;description;url", and each of those holds the
 * items listed under "netcaster.<name>.count" and "netcaster.<name>.<name>_<i>". A container
 * with id -3 and a URL shows that one page instead.
 */
public class CategoryData extends DataItem {
    /**
     * Container permission bits, stored with the single item bits in
     * "netcaster.containers.<name>.permissions".
     */
    static final long PERM_ADD_ITEMS = 0x2000L;
    /**
     * Both bits share one long with the single item bits, so they must stay distinct from those.
     */
    static final long PERM_REMOVE_ITEMS = 0x4000L;

    // Items held by this container, in list order.
    protected Vector m_Items = new Vector(10, 10); // NOAUDIT

    // The first field of the container's entry, written back unchanged.
    protected String m_ID = "";

    // Constructs the root container, which has no entry of its own.
    public CategoryData(Applet theApplet, String name) {
        // The root's description is its name, and it has no URL.
        super(theApplet, CONTAINER, name);
        m_Description = name;
        m_URL = "";
    }

    // Constructs a container read from its entry.
    public CategoryData(Applet theApplet, String name, String description) {
        // A container read from an entry has type CATEGORY_CONTAINER unless LoadData finds the
        // page id.
        super(theApplet, CATEGORY_CONTAINER, name);
        m_Description = description;
        m_URL = "";
    }

    // Takes the id and URL fields of the container's entry, and its permissions.
    public void LoadData(String id, String url) {
        m_ID = id;

        // The finder's address is stored in quotes, which are not part of it.
        if (url.length() > 1 &&
            ((url.startsWith("'") && url.endsWith("'")) ||
             (url.startsWith("\"") && url.endsWith("\"")))) {
            // The length check keeps a lone quote, which both starts and ends the string, from
            // reaching substring(1, 0).
            url = url.substring(1, url.length() - 1);
        }
        m_URL = url;

        // Compared as text, so only the exact form String.valueOf gives matches, with no spaces or
        // leading zeros.
        if (String.valueOf(CONTENT_PAGE).equals(id)) {
            m_Type = CONTENT_PAGE;
        }

        // The key must be set first, since permissions are read under it. A stored value that is
        // not a decimal long makes parseLong throw NumberFormatException.
        setPrefsKey("netcaster.containers." + m_Name);

        // Without a stored value the container may both take and give up items.
        m_Permissions = Long.parseLong(NCPrefsManager.GetData(getPrefsKey() + ".permissions",
            "" + (PERM_SCHEDULED | PERM_DELETABLE | PERM_EDITABLE |
                  PERM_ADD_ITEMS | PERM_REMOVE_ITEMS)));
    }

    // Loads the items: the page for a page container, otherwise the listed channels.
    public void LoadItems() {
        // The page is added as if loading, so it gets no key and saves nothing.
        if (showsPage()) {
            addItem(new PageData(m_Applet, m_URL), true);
        }
        else {
            NCPrefsManager.GetChannelsOfType(m_Name, this);
        }
    }

    // A page container lists no items of its own; its page comes from the URL field.
    private boolean showsPage() {
        // A page-id container with an empty URL lists items like any other.
        return m_Type == CONTENT_PAGE && m_URL.length() > 0;
    }

    // Returns the container's entry, in the layout LoadChannelList reads.
    public String keyString() {
        String url = "";

        // Written in quotes, as the finder's default entry is.
        if (m_URL.length() > 0) {
            // LoadData strips these quotes again when the entry is read back.
            url = "'" + m_URL + "'";
        }

        return m_ID + ";" + m_Name + ";" + m_Description + ";" + url;
    }

    // Writes the container's permissions and its item list. The full save at close also writes
    // every item's settings and persists the preferences.
    public void Save(boolean forCrashProtect) {
        String prefix = "netcaster." + m_Name + ".";

        // Written for page containers too; only the item list is skipped for them.
        NCPrefsManager.SaveData(getPrefsKey() + ".permissions", "" + m_Permissions);

        if (!showsPage()) {
            int count = m_Items.size();

            // With three items this writes count = 3 and the entries <name>_1 to <name>_3.
            NCPrefsManager.SaveData(prefix + "count", "" + count);

            for (int i = 0; i < count; i++) {
                DataItem item = (DataItem)m_Items.elementAt(i);

                // Entries are numbered from 1, as GetChannelsOfType reads them.
                NCPrefsManager.SaveData(prefix + m_Name + "_" + (i + 1), item.getPrefsName());

                if (forCrashProtect) {
                    // Each item writes its settings under its own key, not under this container's.
                    item.saveData(item.getPrefsKey());
                }
            }
        }

        if (forCrashProtect) {
            // Preferences are persisted only on the full save, after all entries are written.
            NCPrefsManager.writePrefs();
        }
    }

    // Adds an item at the end of the list. Outside loading, a new item gets a key under this
    // container, and the list is saved in the background.
    public void addItem(DataItem item, boolean reconstructing) {
        // An item that already has a key keeps it, even one under another container.
        if (!reconstructing && item.getPrefsKey() == null) {
            item.setPrefsKey("netcaster." + m_Name + "." +
                             m_Applet.getEncodedName(item.getItemName(), m_Name));
        }

        m_Items.addElement(item);
        // Called after the item is in the list, so the item already sees itself there.
        item.added(this, reconstructing);

        if (!reconstructing) {
            // Saving while loading is skipped, so reading the list does not write it back.
            saveList();
        }
    }

    // Removes an item; save asks for the list to be saved in the background afterwards.
    public void deleteItem(DataItem item, boolean save) {
        // Removes the first occurrence only; deleted() is called even if the item was not in the
        // list.
        m_Items.removeElement(item);
        item.deleted(this);

        if (save) {
            saveList();
        }
    }

    // Saves the whole list, from the root down, on a background thread.
    private void saveList() {
        // The whole tree is saved from its root, whichever container changed.
        CategoryData root = this;

        while (root.parent != null) {
            root = root.parent;
        }

        new NCPrefsManager().threadedSaveChannelList(root);
    }

    // Returns the number of items directly in this container.
    public int size() {
        return m_Items.size();
    }

    // Returns the live list of items directly in this container.
    public Vector getVector() {
        // Changes made through this vector bypass added(), deleted() and the saving.
        return m_Items;
    }

    // Items may be deleted only from a container that gives up items.
    public boolean canRemove() {
        return (m_Permissions & PERM_REMOVE_ITEMS) != 0;
    }

    // Items stop their own updates when closed, so nothing holds the list open.
    public boolean canClose() {
        return true;
    }

    // True once every item, in every container, has its layer. A page is shown by the page
    // itself and hands back no layer, so pages are not waited for.
    public boolean allReady() {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            if (item instanceof CategoryData) {
                // A nested container must also have its own layer, checked below, since it is not
                // a PageData.
                if (!((CategoryData)item).allReady()) {
                    return false;
                }
            }

            if (!(item instanceof PageData) && item.getItemView() == null) {
                return false;
            }
        }

        return true;
    }

    // Creates the layers of all items, in every container.
    public void createViews() {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            // A container's own layer is created before those of its items.
            item.createView();

            if (item instanceof CategoryData) {
                ((CategoryData)item).createViews();
            }
        }
    }

    // Opens the caches of all sites, in every container.
    public void openAllCaches() {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            if (item instanceof SiteData) {
                ((SiteData)item).openCache();
            }
            else if (item instanceof CategoryData) {
                ((CategoryData)item).openAllCaches();
            }
        }
    }

    // Closes all items, in every container, then this container.
    public void close() {
        // Items are closed before the container itself.
        for (int i = 0; i < m_Items.size(); i++) {
            ((DataItem)m_Items.elementAt(i)).close();
        }

        super.close();
    }

    // Finds a container by its name or its id, searching this one and all below it.
    public CategoryData FindContainer(String name) {
        // This container is checked before its items, depth first; the first match wins.
        if (name.equals(m_Name) || name.equals(m_ID)) {
            return this;
        }

        for (int i = 0; i < m_Items.size(); i++) {
            Object item = m_Items.elementAt(i);

            if (item instanceof CategoryData) {
                CategoryData found = ((CategoryData)item).FindContainer(name);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    // Finds an item by its displayed name or by its encoded preferences name.
    public DataItem findItemByName(String name) {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            // An item is checked before anything inside it, so the first match in list order wins.
            if (name.equals(item.getItemName()) || name.equals(item.getPrefsName())) {
                return item;
            }

            if (item instanceof CategoryData) {
                DataItem found = ((CategoryData)item).findItemByName(name);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    // Finds an item by its full preferences key.
    public DataItem FindItemByPrefKey(String key) {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            if (key.equals(item.getPrefsKey())) {
                return item;
            }

            if (item instanceof CategoryData) {
                DataItem found = ((CategoryData)item).FindItemByPrefKey(key);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    // Finds the item showing the given channel.
    public CastanetDataItem findCastanetChannel(CastanetChannel ci) {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            // Compared by identity, not equals().
            if (item instanceof CastanetDataItem && ((CastanetDataItem)item).channel == ci) {
                return (CastanetDataItem)item;
            }

            if (item instanceof CategoryData) {
                CastanetDataItem found = ((CategoryData)item).findCastanetChannel(ci);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    // Finds the item showing the channel a URL names. Only the transmitter address and the
    // channel name count, so "castanet://host:port/name?start,a,b" matches the item of
    // "castanet://host:port/name?start".
    public CastanetDataItem findCastanetChannel(String url) {
        String host_port;
        String name;

        try {
            URL u = new URL(url);
            int port = u.getPort();

            if (port < 0) port = 80;
            host_port = u.getHost() + ":" + port;

            name = u.getFile();
            // Leading slashes are dropped and only the first path segment before any query is
            // kept: "/name/sub?x" gives "name".
            while (name.startsWith("/")) {
                name = name.substring(1);
            }
            int idx = name.indexOf('/');
            if (idx >= 0) name = name.substring(0, idx);
            idx = name.indexOf('?');
            if (idx >= 0) name = name.substring(0, idx);
        }
        catch (MalformedURLException e) {
            // Also reached when no handler for the URL's protocol is installed.
            return null;
        }

        return findCastanetChannel(host_port, name);
    }

    private CastanetDataItem findCastanetChannel(String host_port, String name) {
        for (int i = 0; i < m_Items.size(); i++) {
            DataItem item = (DataItem)m_Items.elementAt(i);

            if (item instanceof CastanetDataItem) {
                CastanetChannel ch = ((CastanetDataItem)item).channel;

                // The address is compared ignoring case; the name may match either the encoded or
                // the plain form.
                if (ch != null &&
                    ch.getTransmitter().getAddress().equalsIgnoreCase(host_port) &&
                    (name.equals(ch.getEncodedName()) || name.equals(ch.getName()))) {
                    return (CastanetDataItem)item;
                }
            }
            else if (item instanceof CategoryData) {
                CastanetDataItem found = ((CategoryData)item).findCastanetChannel(host_port, name);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    // Returns the name of the container new channels go to.
    public static String getDefaultContainerName() {
        // "channel" when no default container is stored.
        return NCPrefsManager.GetData("netcaster.defaultContainer", "channel");
    }
}
