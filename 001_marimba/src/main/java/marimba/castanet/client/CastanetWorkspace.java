package marimba.castanet.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.http.HTTPManager;
import marimba.castanet.util.MD5;
import marimba.castanet.util.Props;
import marimba.castanet.util.ThreadPool;
import marimba.io.FastInputStream;
import marimba.util.QuickSort;

/**
  The Castanet workspace.
  This class provides all access to the internals of the Castanet
  engine.  It manages access to the local file system, and the
  background threads.  Among other things, it contains all of the
  transmitters and possesses intimate knowledge of the system.  All objects
  in the system hold a reference to their original workspace, and they
  must be initialized with a reference to their workspace when created.
*/
public final class
CastanetWorkspace extends CastanetObject {
    /**
       The environment associated with the workspace.
    */
    CastanetEnvironment env;

    /**
       The MD5 hash algorithm used by the workspace.
       @hide
    */
    MD5 md5;

    /**
       File representing the files directory.
       @hide
    */
    File files;

    /**
       Transmitters currently being managed.
       @hide
    */
    Vector list;

    /**
       Marker to indicate that the correct <tt>list</tt> is available.
       <tt>True</tt> if <tt>CastanetWorkspace.scan()</tt> has been called.
       @hide
    */
    boolean scanned;

    /**
       Notifier for this workspace.
       @hide
    */
    Notifier notifier;

    /**
       Garbage collector for this workspace.
       @hide
    */
    JunkCollector jc;

    /**
       Background file collector for this workspace.
    */
    FileCollector gc;

    /**
       Table mapping keys to transmitters.
       @hide
    */
    Hashtable hash;

    /**
       Number of <i>active</i> connections to <b>all</b> hosts.
    */
    int connections;

    /**
       Thread pool used for queued network requests.
       @hide
    */
    ThreadPool networkPool;

    /**
       Thread pool used for queued local requests.
       @hide
    */
    ThreadPool localPool;

    /**
       Wrapper for HTTP server connections.
       @hide
    */
    HTTPManager http;

    /**
       Next number in the unsubscription sequence.
       @hide
    */
    int unext;

    /**
       Last file externally unsubscribed.
    */
    int ulast = -1;

    /**
       The cache associated with this workspace.
    */
    CastanetCache cache;

    /**
       Create a Castanet workspace with default thread pool sizes.
       @param env       Processing environment.
       @param cache     Cache used to accelerate downloads.
       @param dir       Root directory for Castanet data.
       @exception CastanetException Unable to create workspace directory.
       @see CastanetEnvironment
    */
    public CastanetWorkspace(CastanetEnvironment env, CastanetCache cache,
                             File dir)
        throws CastanetException {
        // The defaults give each workspace its own MD5 engine, four network threads and two local
        // threads.
        this(env, cache, dir, new MD5(), new ThreadPool("Castanet Network", MAX_CONCURRENT_NETWORK),
                new ThreadPool("Castanet Local", MAX_CONCURRENT_LOCAL));
    }

    /**
       Create a Castanet workspace with user-defined thread pools.
       @param env       Processing environment.
       @param cache     Cache used to accelerate downloads.
       @param dir       Root directory for Castanet data.
       @param md5       The MD5 engine used by this workspace.
       @param networkPool Shared network thread pool.
       @param localPool   Shared local thread pool.
       @exception CastanetException Unable to create workspace directory.
       @see CastanetEnvironment
     */
    public CastanetWorkspace(CastanetEnvironment env, CastanetCache cache,
                             File dir, MD5 md5,
                             ThreadPool networkPool, ThreadPool localPool)
        throws CastanetException {

        super();

        this.list = new Vector();
        this.hash = new Hashtable(10);

        // The workspace is its own workspace. Inherited code and later calls such as update() go
        // through ws, so ws must point here before anything uses it.
        this.ws = this;
        this.dir = dir;
        this.env = env;
        this.name = "Castanet";
        this.cache = cache;
        this.md5 = md5;
        this.networkPool = networkPool;
        this.localPool = localPool;

        // Initialize the workspace.
        if (!dir.exists()) {
            // mkdirs also creates missing parents. A failure aborts construction with the
            // directory as the detail.
            if (!dir.mkdirs()) {
                throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MAKE_WORKSPACE, dir);
            }
        }

        // The files directory must be set before the FileCollector below is built, because its
        // constructor checks for files/gc.
        files = new File(dir, "files");
        if (!files.exists()) {
            // Only one level is created here; the root directory was made just above.
            if (!files.mkdir()) {
                throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MAKE_WORKSPACE, files);
            }
        }

        props = new Props(new File(dir, "properties.txt"));
        props.load();
        // Saving right after loading makes an unwritable properties file fail construction instead
        // of failing on a later background save.
        if (!props.save()) {
            throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MAKE_WORKSPACE, props.getFile());
        }

        jc = new JunkCollector(this, new File(dir, "junk"));
        notifier = new Notifier(this);
        http = new HTTPManager(env);
        // The age limit is in minutes: 10 becomes 600000 ms in the collector.
        gc = new FileCollector(this, 10);
    }

    /**
       Scan the root directory to find all of the existing transmitters.
       @return <tt>false</tt> if the root directory could not be listed.
       @hide
    */
    boolean scan() {
        // list() gives null when the root cannot be listed. The scanned flag then stays false, so
        // the next caller scans again.
        String[] list = dir.list();
        if (list == null) {
            return false;
        }

        // Sort the list so it is consistent across calls,
        // potentially on different platforms.
        QuickSort.sort(list, 0, list.length);
        for (int i = 0 ; i < list.length ; i++) {
            String host = list[i];
            // Only directories whose names contain '@' are transmitters, stored as host@port. Other
            // entries such as files, junk, unsubscribe and properties.txt are skipped.
            if (host.indexOf('@') >= 0 && new File(dir, host).isDirectory()) {
                // Because scanned is still false here, getTransmitter takes its directory branch
                // and builds the transmitter without a DNS lookup or a network check.
                getTransmitterCreate(host.replace('@',':'));
            }
        }
        // This is set only after the loop, so every lookup made during the scan uses the directory
        // branch.
        scanned = true;
        return true;
    }

    /**
       Access an existing transmitter.
       @param host   The name of the transmitter host to be located,
               optionally followed by a colon and the port number.
               If no port is given, port 80 is used.
       <li>The argument may be a raw IP address. <li> The case of any
               alphabetical characters in the hostname is
               unimportant. <P>
       @return The requested transmitter if it already exists,
               <TT>null</TT> otherwise.
       @see marimba.castanet.client.CastanetWorkspace#getTransmitterCreate(String)
       @see marimba.castanet.client.CastanetWorkspace#getTransmitters
       @see marimba.castanet.client.CastanetTransmitter
    */
    public synchronized CastanetTransmitter getTransmitter(String host) {
        // The colon marks the end of the host name. For example, "host" becomes "host:80" with
        // colon 4.
        int colon = host.indexOf(':');
        if (colon < 0) {
            colon = host.length();
            host = host + ":80";
        }

        // Check for matching hashed transmitter
        CastanetTransmitter result = (CastanetTransmitter) hash.get(host);
        if (result != null) {
            return result;
        }

        // Check for a mixed-case transmitter request.
        String lcase = host.toLowerCase();
        // The identity test skips the second lookup when lowering the case gave back the same
        // string.
        if (lcase != host) {
            result = (CastanetTransmitter) hash.get(lcase);
            if (result != null) {
                return result;
            }
        }
        // Check for matching transmitter, by name if the list is not yet
        // available, or by IP address if it is.
        if (!scanned) {
            // Use the name for a directory name.
            if (new File(dir, host.replace(':', '@')).isDirectory()) {

                // The directory exists.  Create a new transmitter with
                // this name.
                try {
                    // The domain comes from the lowercased text; the port comes from the original
                    // text, where case does not matter.
                    String domain = lcase.substring(0, colon);
                    // A non-numeric or empty port, as in "host:" or "host:x", ends in
                    // NumberFormatException and a null result.
                    int port = Integer.parseInt(host.substring(colon + 1));
                    return new CastanetTransmitter(this, domain, port);
                } catch (NumberFormatException num) {
                    return null;
                } catch (CastanetException exp) {
                    notifyException(exp);
                    return null;
                }
            }
            // Since not all transmitters have been found yet, scan the
            // directory so as to be ready for the next call.
            // Try again with the complete list, or give up if the root cannot be listed.
            return scan() ? getTransmitter(host) : null;
        } else {
            // All transmitters have been found.  Try to look up the address.
            if (!env.networkEnabled()) {
                // Once scanned, an unknown name can only be matched by its address. Without a
                // network no lookup is tried.
                return null;
            }

            String domain = lcase.substring(0, colon);
            // A null address means the name could not be resolved.
            String address = env.DNSLookup(domain);

            if (address == null) {
                // Nonexistent address.
                return null;
            }
            // Concatenate again.
            host = address + lcase.substring(colon);

            // Check if any existing CastanetTransmitter is working with this address.
            result = (CastanetTransmitter) hash.get(host);
            // This finds only a transmitter stored in the table under the resolved address and
            // port.
            if (result != null) {
                return result;
            }
            return null;
        }
    }

    /**
       Create a transmitter.
       @param host   The name of the transmitter host to be located,
               optionally followed by a colon and the port number.
               If no port is given, port 80 is used.  The
               argument may be a raw IP address.  The case of any alphabetical
               characters in the hostname is unimportant.
       @return The requested transmitter whether it already exists or not,
               <TT>null</TT> if the network is disabled or the
               transmitter could not be created.
       @see marimba.castanet.client.CastanetWorkspace#getTransmitter(String)
       @see marimba.castanet.client.CastanetTransmitter
    */
    public synchronized CastanetTransmitter getTransmitterCreate(String host) {
        // This may trigger a directory scan through getTransmitter.
        CastanetTransmitter result = getTransmitter(host);
        if (result != null) {
            return result;
        }

        // No matching transmitter was found.  Create a new one.
        if (!env.networkEnabled()) {
            return null;
        }

        // Unlike the directory branch of getTransmitter, the domain here keeps the caller's case.
        int colon = host.indexOf(':');
        if (colon < 0) {
            colon = host.length();
            host = host + ":80";
        }

        try {
            // Create a new CastanetTransmitter.
            String domain = host.substring(0, colon);
            int port = Integer.parseInt(host.substring(colon + 1));
            return new CastanetTransmitter(this, domain, port);
        } catch (NumberFormatException num) {
            return null;
        } catch (CastanetException exp) {
            notifyException(exp);
            return null;
        }
    }

    /**
       Return the current list of available transmitters. <P>
       @return The current list of CastanetTransmitter objects.
       <P>
       @see marimba.castanet.client.CastanetWorkspace#getTransmitter(String)
       @see marimba.castanet.client.CastanetWorkspace#getTransmitterCreate(String)
       @see marimba.castanet.client.CastanetTransmitter
    */
    public synchronized CastanetTransmitter[] getTransmitters() {

        // If not yet scanned, prepare a list of existing transmitters.
        if (!scanned) {
            // If the scan fails, the array holds only the transmitters created so far.
            scan();
        }

        // Convert the list into an array.  Make a copy for safety
        // then return the array.
        CastanetTransmitter[] result = new CastanetTransmitter[list.size()];
        list.copyInto(result);

        // Sort the list so it is consistent across calls, potentially
        // on different platforms.
        QuickSort.sort(result, 0, result.length, null);
        return result;
    }

    /**
       Cancel any running data transfers through this workspace. <P> This
     * method is called when closing, but can be used at other times to abort
     * the communication system. <P>
    */
    public synchronized void cancel() {
        // Transmitters are cancelled from the end of the list towards the front.
        int ix = list.size();
        while (ix-- > 0) {
            ((CastanetTransmitter) list.elementAt(ix)).cancel();
        }
    }

    /**
       Enable the background file collector of the workspace.
       @see marimba.castanet.client.CastanetWorkspace#stop
       @hide
    */
    public synchronized void start() {
        // The collector counter starts at -1, so the first start brings it to 0 and enables it.
        gc.enable();
        notify(CASTANET_START);
    }

    /**
       Disable and drop the background file collector of the workspace.
       @see marimba.castanet.client.CastanetWorkspace#start
       @hide
    */
    public synchronized void stop() {
        // A second stop, as close makes after stop, finds no collector and does nothing.
        if (gc == null) {
            return;
        }
        gc.disable();
        // After this, gc is null, so start may not follow stop on this workspace.
        gc = null;
        notify(CASTANET_STOP);
    }

    /**
       Close the workspace.
       @see marimba.castanet.client.CastanetWorkspace#start
       @see marimba.castanet.client.CastanetWorkspace#stop
       @hide
    */
    public synchronized void close() {
        // Transfers are cancelled first, then the collector is stopped (which waits for a running
        // worker), then listeners are told. All of this happens while the fields below are still
        // set.
        cancel();
        stop();
        notify(CASTANET_CLOSE);

        // Null references to ensure garbage collection.
        dir = null;
        props = null;
        jc = null;
        gc = null;
        env = null;
        ws = null;
        cache = null;
        md5 = null;
        files = null;
        notifier = null;
        networkPool = null;
        localPool = null;
        http = null;
        list = null;
        hash = null;
    }

    /**
       Get access to the HTTP server manager for this workspace.
       @return The HTTP manager currently in use.
     @hide
    */
    public HTTPManager getHTTPManager() {
        return http;
    }

    /**
       Resolve a host name, unless it is reached through a trusted proxy. <P>
       @param host The host name.
       @return The host name itself for a trusted proxy, otherwise the
               result of the DNS lookup.
    */
    public String getDNSName(String host) {
        // A non-null proxy means the host is reached through that proxy. Only a trusted proxy
        // skips the lookup.
        String addr = env.getHTTPProxy(host);
        if (addr != null) {
            if (env.trustHTTPProxy(addr)) {
                // trusted proxy, keep the name as it is
                return host;
            }
        }
        return env.DNSLookup(host);
    }

    /**
       Get the current cumulative connection count. <P> This method returns the
     * total number of active network connections being used by the
       transmitters in this workspace. <P>
       @return The number of currently active connections.
       @hide
    */
    public int getConnections() {
        return connections;
    }

    /**
       Add a new connection. <P>
       @param delta  The change to the connection count.
    */
    public synchronized void addConnection(int delta) {
        // A zero change sends no notifications.
        if (delta == 0) {
            return;
        }
        // The count never drops below zero. For example, 2 connections and a delta of -3 reports
        // ILLEGAL_ARGUMENT/CONNECTION_COUNT and applies -2.
        if (connections + delta < 0) {
            notifyException(CASTANET_ERROR_ILLEGAL_ARGUMENT, CASTANET_ERROR_CONNECTION_COUNT);
            delta = -connections;
        }

        // Going up from zero sends BUSY before the new count (CONNECTIONS). Falling to zero sends the
        // count before IDLE. Any other change sends only CONNECTIONS.
        if (connections == 0) {
            connections += delta;
            notify(CASTANET_BUSY, null);
            notify(CASTANET_CONNECTIONS, new Integer(connections));
        } else if ((connections += delta) == 0) {
            notify(CASTANET_CONNECTIONS, new Integer(connections));
            notify(CASTANET_IDLE, null);
        } else {
            notify(CASTANET_CONNECTIONS, new Integer(connections));
        }
    }

    /**
       Enqueue a request to save the properties to disk.
    */
    void save(Props props) {
        // Unchanged properties are not queued. Saves run on the local pool at priority 2.
        if (props.touched()) {
            addLocalTask(props, "Save Properties", 2);
        }
    }

    /**
       Get the workspace size.  This returns the stored total of the sizes
     * of all transmitters. <P>
       @return The total size of this workspace.
    */
    public long getSize() {
        // -1 means no size has been stored yet.
        return getLong("size", -1);
    }

    /**
       Get the live request time. <P>
       @return The time of the most recent request under this workspace.
    */
    public long getRequestTime() {
        return getLong("requested", -1);
    }

    /**
       Get the last workspace update time.
       @return The time of the most recent update under this workspace.
    */
    public long getUpdateTime() {
        return getLong("updated", -1);
    }

    /**
       Update workspace attributes from its transmitters. <P> If the
       properties changed, they are saved and a notification will be made. <P>
    */
    synchronized void update() {
        // The size sums only positive transmitter sizes, so unknown sizes do not lower it. The
        // update time is the latest of all.
        long size = 0;
        long update = 0;
        int ix = list.size();
        while (ix-- > 0) {
            CastanetTransmitter t = (CastanetTransmitter) list.elementAt(ix);
            long s = t.getSize();
            if (s > 0) {
                size += s;
            }
            long u = t.getUpdateTime();
            if (u > update) {
                update = u;
            }
        }
        props.setProperty("size", String.valueOf(size));
        props.setProperty("updated", String.valueOf(update));
        // The save and the CHANGE notification happen only when the properties report being touched.
        if (props.touched()) {
            ws.save(props);
            notify(CASTANET_CHANGE);
        }
    }

    /**
       Enqueue a new local task in the shared local thread pool. <P>
       @param runnable The worker thread.
       @param title    The title for priority queue viewing.
       @param priority The priority of the task.
    */
    public void addLocalTask(Runnable runnable, String title, int priority) {
        localPool.add(runnable, null, title, priority);
    }

    /**
       Enqueue a new network task in the shared network thread pool. <P>
       @param runnable The worker thread.
       @param title    The title for priority queue viewing.
       @param priority The priority of the task.
    */
    public void addNetworkTask(Runnable runnable, String title, int priority) {
        networkPool.add(runnable, null, title, priority);
    }

    /**
     * Every character outside a-z, A-Z, 0-9 and '_' becomes '_'. For example, "a.b-c" becomes
     * "a_b_c". Distinct names can map to the same result, and the empty string comes back
     * unchanged.
     */
    public String encodeName(String name) {
        /*
          First scan backwards to see if anything needs replacing, so that
          names which are already safe are returned without allocating an
          extra character array.
        */
        int length = name.length();
        int ix = length;
        // The loop stops at the last unsafe character. ix is then its index, or -1 when every
        // character is safe.
        while (ix-- > 0) {
            char ch = name.charAt(ix);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                 (ch >= '0' && ch <= '9') || (ch == '_')) {
                continue;
            }
            break;
        }
        if (ix < 0) {
            return name;
        }

        char[] nameArray = new char[length];
        name.getChars(0, length, nameArray, 0);

        // ix already points at an unsafe character, so it is replaced before checking the earlier
        // characters.
        nameArray[ix] = '_';
        while (ix-- > 0) {
            char ch = nameArray[ix];
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                 (ch >= '0' && ch <= '9') || (ch == '_')) {
                continue;
            }
            nameArray[ix] = '_';
        }
        return new String(nameArray);
    }

    /**
     * The first attempt assumes the parent exists. If it fails, missing parents are created once
     * and the open is retried. If the parent already exists or cannot be made, the original
     * exception is rethrown.
     */
    FileOutputStream createFile(File file)
        throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (IOException exp) {
            File parent = new File(file.getParent());
            if (!parent.exists() && parent.mkdirs()) {
                return new FileOutputStream(file);
            } else {
                throw exp;
            }
        }
    }

    /**
       Load a Props instance from a file.
       @param props A <tt>Props</tt> instance.
       @param file A <tt>CastanetFile</tt> or <tt>null</tt>.
       @return <tt>true</tt> if and only if we successfully opened and read
         the file as a <tt>Props</tt>.
    */
    public boolean loadProps(Props props, CastanetFile file) {
        InputStream src = null;
        boolean result = false;
        try {
            // A null file or a file without a stream gives false without an exception.
            if (file != null && (src = file.getInputStream()) != null) {
                try {
                    result = props.load(new FastInputStream(src));
                } finally {
                    // The stream is closed even when load throws.
                    src.close();
                }
            }
        } catch (java.io.IOException excp) {
            // An I/O failure while opening, reading or closing counts as not loaded.
            result = false;
        }
        return result;
    }

    synchronized File getUnsubscribeFile() {
        File dest = new File(dir, "unsubscribe");
        // Only the first call looks at the directory. Later calls just hand out the next number.
        if (unext == 0) {
            // First call: see if the directory exists.
            String[] list = dest.list();
            if (list == null) {
                // If not, make it now.
                unext = 1;
                dest.mkdirs();
            } else if (list.length != 0) {
                // Check for number meaning last item added
                int max = 0;
                for (int ix = list.length ; --ix >= 0 ;) {
                    String name = list[ix];
                    try {
                        // Non-numeric names are ignored. For example, "3", "7" and "x" give a next
                        // number of 8.
                        int num = Integer.parseInt(name);
                        if (num > max) {
                            max = num;
                        }
                    } catch (NumberFormatException ignore) {
                    }
                }

                // Start with the next free slot.
                unext = max + 1;
            } else {
                unext = 1;
            }
        }

        // The post-increment gives each call under this lock its own file name.
        return new File(dest, String.valueOf(unext++));
    }

    /**
       Attempt to process external unsubscriptions.
    */
    public synchronized void unsubscribe() {
        // This local name hides the root directory field for the rest of the method.
        File dir = new File(this.dir, "unsubscribe");

        // If no logging, discard everything.
        if (!this.env.loggingEnabled()) {
            // Without logging, the whole unsubscribe directory goes to the junk collector.
            ws.jc.junk(dir);
            return;
        }

        // Otherwise, get a list of guys, and look for one that's ready.
        String[] list = dir.list();
        if ((list != null) && (list.length != 0)) {
            int len = list.length;
            // At most ten ready entries are taken per call.
            int count = Math.min(10, len);

            // Scan from last position, looking for one we can handle.
            if (ulast == -1 || ulast >= len) {
                // The first call, or one after the directory shrank below the remembered position,
                // starts at a random index from 0 to len-1.
                ulast = (int) (Math.random() * len);
            }
            int ix = ulast;
            while (count > 0) {
                // The scan starts after ulast and wraps to 0. It stops once it has visited ulast,
                // so every entry is visited once in this pass.
                ix++;
                if (ix >= len) {
                    ix = 0;
                }
                try {
                    String name = list[ix];
                    UnsubscribeData data = new UnsubscribeData(ws, new File(dir, name));
                    if (data.ready()) {
                        // Create a new unsubscribe request.
                        new Request(data);
                        count--;
                    }
                } catch (java.io.IOException excp) {
                    // Skip this entry.
                }
                if (ix == ulast) {
                    break;
                }
            }
            // The next call resumes after the last entry looked at.
            ulast = ix;
        }
    }
}
