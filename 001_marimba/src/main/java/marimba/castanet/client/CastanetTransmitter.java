package marimba.castanet.client;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.util.Props;
import marimba.util.QuickSort;

/**
 * Represents a Castanet transmitter. Transmitters are
 * containers for channels, identified by host:port.
 */
public final class CastanetTransmitter extends CastanetObject  implements CastanetConstants {
    String host;
    int port;
    String ipname;
    boolean scanned;
    long id;
    ListingRequest request;
    int protocolVersion = 12;

    Vector list = new Vector();
    Hashtable hash = new Hashtable(10);

    /**
     * Registers the transmitter in the workspace. The first time, it resolves the host, creates
     * the directory and writes properties.txt. Later times it reloads the saved name and ipname.
     */
    CastanetTransmitter(CastanetWorkspace ws, String host, int port) throws CastanetException {
        this.ws = ws;
        // The host is lowercased so that every spelling maps to the same entry. Host "Foo" with
        // port 80 gives directory "foo@80" and name "foo:80".
        this.host = host = host.toLowerCase();
        this.port = port;
        dir = new File(ws.dir, host + "@" + port);
        props = new Props(new File(dir, "properties.txt"));
        if (props.load()) {
            ipname = props.getProperty("ipname");
            name = props.getProperty("name");
        } else {
            // Resolution happens only when no properties were loaded. A saved transmitter keeps
            // its stored ipname.
            String ip = ws.getDNSName(host);
            if (ip == null) {
                throw new CastanetException(CASTANET_ERROR_UNKNOWN_HOST, -1, host);
            }
            if (!dir.exists() && !dir.mkdir()) {
                throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MAKE_TRANSMITTER, dir);
            }
            name = host + ":" + port;
            ipname = ip + ":" + port;
            props.setProperty("name", name);
            props.setProperty("ipname", ipname);
        }
        // The identifier is stored in the workspace properties under ipname, written in base 36.
        // The same id is therefore reused on every later load.
        String sid = ws.getProperty(ipname);
        if (sid != null) {
            try {
                id = Long.parseLong(sid, 36);
            } catch (NumberFormatException e) {
                throw new CastanetException(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_TRANS_ID, sid);
            }
        } else {
            // A new id mixes a random value with user and system properties, the directory and the
            // current time. It is then stored so it is generated only once.
            id = new Random().nextLong();
            id ^= System.getProperty("user.name").hashCode() * 8117L;
            id ^= ((long) System.getProperty("user.home").hashCode() * 3491L) << 8;
            id ^= ((long) System.getProperty("user.dir").hashCode() * 2897L) << 16;
            id ^= ((long) System.getProperty("os.name").hashCode() * 5351L) << 24;
            id ^= ((long) System.getProperty("os.arch").hashCode() * 5867L) << 32;
            id ^= ((long) dir.hashCode() * 7331L) << 48;
            id ^= System.currentTimeMillis() * 8081L;
            id = Math.abs(id);
            ws.setProperty(ipname, Long.toString(id, 36));
        }
        if (!props.save()) {
            throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MAKE_TRANSMITTER, props.getFile());
        }
        // Registration happens only after properties.txt is saved, so a failed save leaves nothing
        // in ws.list or ws.hash. Both name and ipname lead to this object, and remove() takes out
        // both.
        ws.list.addElement(this);
        ws.hash.put(name, this);
        ws.hash.put(ipname, this);
        ws.notify(CASTANET_ADD, this);
    }

    /**
     * Get a channel by name.
     *
     * @param name the channel name
     * @return the CastanetChannel or null if not found.
     */
    public synchronized CastanetChannel getChannel(String name) {
        // Lookup tries the plain name, then the encoded name. If both miss, it loads the saved
        // channel list once and tries again.
        CastanetChannel chan = (CastanetChannel) hash.get(name);
        if (chan == null) {
            String encname = ws.encodeName(name);
            chan = (CastanetChannel) hash.get(encname);
            if (chan == null) {
                if (!scanned) {
                    scan();
                    // scan() sets scanned before loading, so this retry does not scan a second
                    // time and the recursion ends.
                    return getChannel(name);
                }
            }
        }
        return chan;
    }

    /**
     * Create a channel with a given name and return it. If the channel
     * name does not currently exists, its NONLISTED.
     */
    public synchronized CastanetChannel getChannelCreate(String name) {
        // Creates the channel if neither key finds it. A creation failure is reported to observers
        // and null is returned.
        CastanetChannel chan = (CastanetChannel) hash.get(name);
        if (chan == null) {
            String encname = ws.encodeName(name);
            chan = (CastanetChannel) hash.get(encname);
            if (chan == null) {
                try {

                    chan = new CastanetChannel(this, name, encname);

                } catch (CastanetException e) {
                    notifyException(e);
                    return null;
                }
            }
        }
        return chan;
    }

    /**
     * @return the transmitter host.
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the transmitter port.
     */
    public int getPort() {
       return port;
    }

    /**
     * @return the transmitter address, the equivalent of calling
     * getHost() + ":" + getPort().
     */
    public String getAddress() {
        return host + ":" + port;
    }

    /**
     * @return true if this transmitter does not contain any channels.
     */
    public synchronized boolean empty() {
        if (!scanned) {
            scan();
        }
        return list.size() != 0 ? false : true;
    }

    void scan() {
        // scanned is set first so that lookups made during the scan never start another one.
        scanned = true;
        String channels = getProperty("channels");
        if (channels != null) {
            // "channels" holds encoded names separated by commas, in the form updateChannels()
            // writes, such as "a,b,c".
            StringTokenizer tokens = new StringTokenizer(channels, ",");
            while (tokens.hasMoreTokens()) {
                String channel = tokens.nextToken();
                getChannelCreate(channel);
            }
        }
    }

    /**
     * Get the listed channels, sorted by name.
     *
     * @return an array of valid channels.
     */
    public CastanetChannel[] getChannels() {
        return getChannels(CASTANET_CHANNEL_LISTED);
    }

    /**
     * Get channels sorted by name. The returned channels include only
     * those meeting the passed minimum state that are not removed.
     *
     * @param minChanState one of the CastanetConstants CASTANET_CHANNEL_*
     * @return an array of valid channels.
     */
    public synchronized CastanetChannel[] getChannels(int minChanState) {
        // list is null after a successful remove().
        if (list == null) {
            return new CastanetChannel[0];
        }
        if (!scanned) {
            scan();
        }
        Vector bridge = new Vector();
        for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
            CastanetChannel chan = (CastanetChannel) e.nextElement();
            int state = chan.chanState;
            if (state >= minChanState && state < CASTANET_CHANNEL_REMOVED) {
                bridge.addElement(chan);
            }
        }
        CastanetChannel chan[] = new CastanetChannel[bridge.size()];
        bridge.copyInto(chan);
        // The channels are sorted by name through compareTo().
        QuickSort.sort(chan, 0, chan.length, null);
        return chan;
    }

    public long getIdentifier() {
       // With cookies disabled, Long.MAX_VALUE is reported and the stored id is withheld.
       return ws.env.cookiesEnabled() ? id : Long.MAX_VALUE;
    }

    /**
     * @return the total size in bytes of the transmitter.
     */
    public long getSize() {
        return getLong("size", -1);
    }

    /**
     * @return the time of the most recent request, or -1.
     */
    public long getRequestTime() {
        return getLong("requested", -1);
    }

    /**
     * @return the time of the most recent listing request, or -1.
     */
    public long getListingRequestTime() {
        return getLong("listing", -1);
    }

    /**
     * Get the date this transmitter comprised a listing.
     * @return the date in milliseconds of the most recent listing, or -1.
     */
    public long getListingTime() {
        return getLong("listed", -1);
    }

    /**
     * Get the date info for this transmitter.
     * @return the most recent update time of its channels, or -1.
     */
    public long getUpdateTime() {
        return getLong("updated", -1);
    }

    /**
     * Cancel the listing request and all channel activity.
     */
    public void cancel() {
        cancelListing();
        // The loop walks from the end, so an element leaving the list does not shift the ones
        // still to visit.
        for (int i = list.size(); i-- > 0; ) {
            CastanetChannel cli = (CastanetChannel) list.elementAt(i);
            cli.cancel();
        }
    }

    /**
     * Cancel the most recent issued listing request.
     */
    public void cancelListing() {
    	// The outer test avoids taking the lock when there is no request. The inner test covers a
    	// request cleared by another thread in the meantime.
    	if (request != null) {
    		synchronized (this) {
    			if (request != null) {
		            request.cancel();
	        	    request = null;
    			}
    		}
        }
    }

    /**
     * @return true if deletion (no longer exists) was successful.
     */
    public synchronized boolean remove() {
        Props p = props;
        // props stays null while channels are removed, so update() and setProperty() skip this
        // transmitter. The value is restored on each failure path.
        props = null;
        for (int i = list.size(); i-- > 0; ) {

            CastanetChannel cli = (CastanetChannel) list.elementAt(i);
            cli.remove();

        }
        // If any channel remains, removal has failed and the transmitter is kept as it was.
        if (list.size() > 0) {
            props = p;
            return false;
        }
        if (!ws.jc.junk(dir)) {
            props = p;
            notifyException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_RMDIR, dir);
            return false;
        }
        // From here on the transmitter is detached. getChannels() returns an empty array because
        // list is null.
        dir = null;
        list = null;
        hash = null;
        ws.list.removeElement(this);
        ws.hash.remove(name);
        ws.hash.remove(ipname);
        ws.notify(CASTANET_DELETE, this);
        clearObservers();
        return true;

    }

    /**
     * Recompute property size for transmitter.
     */
    synchronized void update() {
        if (props == null) {
            return;
        }

        long size = 0;
        long updated = 0;
        for (int i = list.size(); i-- > 0; ) {
            CastanetChannel cli = (CastanetChannel) list.elementAt(i);
            // LISTED and REMOVED channels add nothing to the size, but their update time still
            // counts.
            switch (cli.chanState) {
            case CASTANET_CHANNEL_LISTED:
            case CASTANET_CHANNEL_REMOVED:
                break; // ignore
            default:
                long chanSize = cli.getSize();
                // Sizes of zero or below, such as the -1 for unknown, are not added.
                if (chanSize > 0) {
                    size += chanSize;
                }
            }
            long time = cli.getUpdateTime();
            if (time > updated) {
                updated = time;
            }
        }
        props.setProperty("size", String.valueOf(size));
        props.setProperty("updated", String.valueOf(updated));
        if (props.touched()) {
            ws.save(props);
            notify(CASTANET_CHANGE);
            ws.update();
        }
    }

    /**
     * Recompute props for transmitter based on set of channels.
     */
    synchronized void updateChannels() {
        // This local shadows the list field. The string built here is the comma list that scan()
        // reads back.
        StringBuffer list = new StringBuffer();
        // Only channels from LISTED up to but not including REMOVED are written.
        CastanetChannel cis[] = getChannels();
        for (int i = 0; i < cis.length; i++) {
            if (i > 0) {
                list.append(',');
            }
            list.append(cis[i].encname);
        }
        props.setProperty("channels", list.toString());
        ws.save(props);
    }
    /**
     * Issues a listing request to this transmitter.
     */
    public synchronized void listing() {
        // At most one listing request is outstanding. cancelListing() clears it so another can be
        // issued.
        if (request == null) {
            request = new ListingRequest(this);
        }
    }
}
