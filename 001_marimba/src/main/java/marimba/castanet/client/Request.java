/*
 * Runs one queued Castanet channel operation on a worker thread: checking a transmitter index and
 * fetching missing or changed files into the checksum-verified cache, unsubscribing, installing a
 * fetched index into the channel directory, or repairing an interrupted install. The constructor
 * queues the request on the workspace network pool or local task list, and run() dispatches on
 * type to Protocol.handleRequest, performGetfiles, install or repair. checkGetFiles,
 * transferImmediate, processFiles and processFile receive the index and file streams of a transfer
 * from callers outside this class. State, progress and errors reach the channel through
 * requestState, requestError and requestDone, each under the channel lock, and installs record
 * their current phase in install.log so that repair can replay from it.
 */
package marimba.castanet.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.http.HTTPRequest;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.DiffReader;
import marimba.castanet.util.MD5InputStream;
import marimba.castanet.util.MD5OutputStream;
import marimba.castanet.util.ProgressInfo;
import marimba.castanet.util.Props;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFInputStream;
import marimba.io.RAFOutputStream;

/**
 * One request per channel operation; its progress counters come from ProgressInfo through add(),
 * and it runs once as a Runnable on the pool or task queue it was added to.
 */
final
class Request
    extends ProgressInfo
    implements CastanetConstants, InternalConstants, Runnable {

    // =====================================================================
    // Members
    // =====================================================================

    CastanetWorkspace ws;

// unsubscribed, but executing not-yet-finished unsubscribe request
    CastanetChannel     channel;
    /**
     * Selects the branch taken in run(); performGetfiles switches it from the check branch to 702
     * before fetching files.
     */
    int                 type;
    /**
     * Zero means no failure; only requestError sets it, and run(), install() and repair() read it
     * to decide between success and error handling.
     */
    int                 error;
    /**
     * For installs, the relative root to install, or null or an empty string for a whole-index
     * install; repair reloads it from install.log.
     */
    Object              arg;
    /**
     * Copied from channel.optimize just before the check branch calls Protocol.handleRequest.
     */
    boolean             optimize;
    /**
     * Set by cancel(); makes requestError swallow connection and network errors and makes run()
     * report pending files as failed.
     */
    boolean             canceled;
    /**
     * When true the channel's transmitter is passed to the network pool, and checkGetFiles calls
     * channel.fill() after an on-demand check.
     */
    boolean             auto;
    /**
     * Read only in performGetfiles: when the requested index already matches the installed one, it
     * still forces the holding index to be saved.
     */
    boolean             holdingRequired;
    /**
     * Taken from the channel's transmitter, or fixed at 12 for an unsubscribe request.
     */
    int                 protocolVersion;
    /**
     * The index being requested: the server or local index for a check, the pending on-demand
     * index for a file fetch, or the server index passed to checkGetFiles.
     */
    Index               requestIndex;
    /**
     * GetfileCmd records built by gatherFiles, one per file whose content must be fetched.
     */
    Vector              files;
    /**
     * Checksums taken from channel.pendingFiles; on cancel or error run() reports each to the
     * cache as failed.
     */
    Vector              pendingFiles;
    /**
     * Maps each file checksum to its GetfileCmd, so content shared by several paths is fetched
     * once; processFile removes entries as files complete, and doneFiles requires it to be empty.
     */
    Hashtable           seen;
    /**
     * Copy buffer of 4096 bytes, allocated on first use and shared by transferImmediate,
     * processFile and copyStream, so these must not overlap within one request.
     */
    byte[]              data;
    /**
     * Buffer for makeFastOutputStream, shared by every FastOutputStream it builds, so only one
     * such stream may be open at a time.
     */
    byte[]              fosdata;
    UnsubscribeData     udata;   // the unsubscribe request data
    /**
     * Connection closed by close(), which cancel() also calls to interrupt a transfer.
     */
    HTTPRequest         http;

    // Install state
    static final int INSTALL_START            = 0;
    /**
     * Install phase codes, written as the first byte of install.log; install() falls through from
     * START to FILE_CACHE in numeric order, so a replay from any phase runs every later one.
     */
    static final int INSTALL_PLAIN_DELETING   = 1;
    static final int INSTALL_PLAIN_INSTALLING = 2;
    static final int INSTALL_INDEX_WHOLE      = 3;
    static final int INSTALL_INDEX_PARTIAL    = 4;
    static final int INSTALL_FILE_CACHE       = 5;
    static final int INSTALL_CVT_PLAIN        = 6;
    static final int INSTALL_CVT_MD5          = 7;

    // Plain Install State.
    static final int PASS_DELETE = 1;
    /**
     * Pass selector for installPlain: the delete pass runs first so that a path changing between
     * file and directory is cleared before it is recreated.
     */
    static final int PASS_INSTALL = 2;

    // Plain Install command
    static final int DELETE = 1;
    /**
     * Commands for installCmd, which handles only DELETE and CREATE.
     */
    static final int CREATE = 2;
    static final int UPDATE = 3;

    // =====================================================================
    // Request creation
    // =====================================================================

    Request(CastanetChannel channel, int type, Object arg,
            boolean auto) {
        // The workspace and protocol version come from the channel so the request can run without
        // touching the channel again for them.
        this.ws = channel.ws;
        this.channel = channel;
        this.type = type;
        this.arg = arg;
        this.auto = auto;
        this.protocolVersion = channel.transmitter.protocolVersion;

        switch (type) {
        // The check branch needs a fully evaluated index before queueing, so the server copy is
        // preferred and the installed index is the fallback.
        case 700:
            // if we don't have remote index read local index
            if ((requestIndex = channel.getServerIndex()) == null) {
                requestIndex = channel.getIndex();
            }
            // Forces lazily loaded entries to be evaluated now rather than on the network thread.
            requestIndex.validate();    // hurry up lazy entries
            // fall through
        case 701:
            // Network requests are pooled with the transmitter only when auto is set; other types
            // are run as local tasks.
            ws.networkPool.add(this,
                    auto ? channel.transmitter : null,
                    "Castanet Request", 4);
            break;
        case 702:
            ws.networkPool.add(this,
                    auto ? channel.transmitter : null,
                    "Castanet Request", 4);
            break;
        default:
            // Install, repair and unknown types go to the local task list; an unknown type fails
            // in run() with UNKNOWN_REQUEST.
            ws.addLocalTask(this, "Castanet Request", 5);
            break;
        }
        // QUEUED is always delivered, even on a channel whose last request was canceled, because
        // requestState exempts it from the cancel filter.
        requestState(CASTANET_REQUEST_QUEUED, null);
    }

    // create a request object for executing unsubscribe operation
    Request(UnsubscribeData udata) {
        // An unsubscribe request has no channel, so requestState ignores its state changes and
        // requestError records only the error code, which run() then reports through udata.
        this.udata       = udata;
        this.type       = 701;
        this.ws = udata.ws;
        this.protocolVersion = 12;
        ws.addLocalTask(this, "Castanet Unsubscribe Request", 5);
        requestState(CASTANET_REQUEST_QUEUED, null);
    }

    // =====================================================================
    // notifications
    // =====================================================================

    // Request uses channel's notify. Provides convenience.
    protected void notify(int type, Object arg) {
        // Delegates to the channel so listeners of the channel see request events; this assumes
        // channel is non-null, which holds for every request except unsubscribe.
        channel.notify(type, arg);
    }

    // =====================================================================
    // Execution
    // =====================================================================

    public void run() {
        try {
            switch (type) {
            case 700:
                // ws.addConnection counts open network operations; the paired decrement in finally
                // keeps the count balanced when handleRequest throws.
                ws.addConnection(1);
                try {
                    optimize = channel.optimize;
                    // optimize is copied from the channel first so the setting used for this
                    // request does not change while it runs.
                    Protocol.handleRequest(this);
                } finally {
                    ws.addConnection(-1);
                }
                break;

            case 701:
                ws.addConnection(1);
                try {
                    Protocol.handleRequest(this);
                } finally {
                    ws.addConnection(-1);
                }
                break;

            case 702:
                // A 200 ms pause before collecting pending files; an interrupt ends the branch
                // without fetching, and the finally block still runs.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    break;              // bail out on interruption
                }
                // The pending index and files are taken and cleared under the channel lock, so
                // anything added to channel.pending after this point is left for a later request.
                synchronized (channel) {
                    requestIndex = channel.pending;
                    pendingFiles = channel.pendingFiles;
                    channel.pending = null;
                    channel.pendingFiles = null;
                    if (requestIndex != null) {
                        requestIndex.validate();    // evaluate the lazy
                    }
                }
                // Nothing was pending, so the request completes at once without opening a
                // connection.
                if (requestIndex == null) {
                    requestDone();
                    return;
                }
                ws.addConnection(1);
                try {
                    performGetfiles();
                } finally {
                    ws.addConnection(-1);
                }
                break;

            case 703:
                // INSTALLING is reported before install() so listeners see the phase even if it
                // fails early.
                requestState(CASTANET_REQUEST_INSTALLING, null);
                install();
                break;

            case 704:
                repair();
                break;

            default:
                requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_UNKNOWN_REQUEST, new Integer(type));
                break;
            }
        } catch (CastanetException ce) {
            // Protocol and install failures that reach here become channel errors; cancellations
            // of IO are absorbed inside requestError.
            requestError(ce);
        } finally {
            // The connection is closed on every exit path before results are reported.
            close();
            // An unsubscribe request reports only through udata: complete when error stayed zero,
            // otherwise error.
            if (type == 701) {
                if (error == 0) {
                    udata.complete();
                } else {
                    udata.error();
                }
            } else {
                // Any request that ends without being canceled, finished or failed is reported as
                // error TERMINATED. Pending on-demand files are reported failed to the cache on error or
                // cancel.
                synchronized (channel) {
                    // requestDone and requestError both clear channel.request, so a request still
                    // registered here with no ERROR state ended without either and is reported as
                    // TERMINATED.
                    if (!canceled && channel.request == this &&
                        channel.reqState != CASTANET_REQUEST_ERROR) {
                        requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_TERMINATED, null);
                    }
                    // Pending on-demand checksums are told to the cache as failed so waiters on
                    // those files do not block forever.
                    if ((canceled || error != 0) && pendingFiles != null) {
                        for (Enumeration e = pendingFiles.elements();
                             e.hasMoreElements(); ) {
                            ws.cache.notifyError((Checksum)e.nextElement());
                        }
                    }
                    // Only this request is unregistered; a newer request already installed on the
                    // channel is left alone.
                    if (channel.request == this) {
                        channel.request = null;
                    }
                }
            }
        }
    }

    // =====================================================================
    // states
    // =====================================================================

    void requestState(int reqState, Object arg) {
        // Does nothing for unsubscribe requests, which have no channel.
        if (channel != null) {
            synchronized (channel) {
                // Once a request is canceled (CANCELLED), later states are dropped, except QUEUED,
                // which starts a new request.
                if (reqState == CASTANET_REQUEST_QUEUED ||
                    channel.reqState != CASTANET_REQUEST_CANCELLED) {
                    // The state is stored and the notification sent in one locked block so
                    // listeners see states in the order they were set.
                    channel.reqState = reqState;
                    notify(reqState, arg);
                }
            }
        }
    }

    // =====================================================================
    // errors
    // =====================================================================

    void requestError(CastanetException ce) {
        // Passing -1 codes is safe because the CastanetException's own error and detail replace
        // them in the three-argument form.
        requestError(-1, -1, ce);
    }

    void requestError(int error, int errcode, Object info) {
        // When info is a CastanetException its error and detail override the passed codes, and it
        // is forwarded unchanged in the notification.
        if (info instanceof CastanetException) {
            CastanetException ce = (CastanetException)info;
            error = ce.error;
            errcode = ce.errorDetail;
        }
        if (channel != null) {
            synchronized (channel) {
                // Any index being held for a pending install is dropped on every error.
                channel.holding = null;
            }
        }
        // After cancel(), the connection and network errors caused by closing the socket set the
        // channel to CANCELLED and return without setting error, so run() treats the request as
        // canceled, not failed.
        if (canceled) {
            switch (error) {
            case CASTANET_ERROR_CONNECT_FAILED: // not an error to cancel IO
            case CASTANET_ERROR_NETWORK:        // ditto
                synchronized (channel) {
                    channel.immediate = null;
                    channel.reqState = CASTANET_REQUEST_CANCELLED;
                }
                return;
            default:
                break;
            }
        }
        if (channel != null) {
            synchronized (channel) {
                // The same timestamp is stored as the "requested" property on the channel, its
                // transmitter and the workspace, marking when the last request ended.
                String val = String.valueOf(System.currentTimeMillis());    // set error time
                channel.setProperty("requested", val);
                channel.transmitter.setProperty("requested", val);
                ws.setProperty("requested", val);
                this.error = error;
                channel.reqState = CASTANET_REQUEST_ERROR;
                // Unregistering here is what keeps run() from also reporting TERMINATED for this
                // request.
                channel.request = null;
                if (info instanceof CastanetException) {
                    notify(CASTANET_REQUEST_ERROR, info);
                } else {
                    notify(CASTANET_REQUEST_ERROR, new CastanetException(error, errcode, info));
                }
                // Every reported error ends with noUpdates(TRUE) on the channel; performGetfiles
                // calls it with FALSE when nothing changed.
                channel.noUpdates(Boolean.TRUE);
            }
        } else {
            // Without a channel the error code is all that is kept; run() uses it to choose
            // between udata.complete() and udata.error().
            this.error = error;
        }
    }

    // =====================================================================
    // Done
    // =====================================================================

    void requestDone() {
        if (channel != null) {
            synchronized (channel) {
                // Success stamps the same "requested" property as requestError, on channel,
                // transmitter and workspace.
                String val = String.valueOf(System.currentTimeMillis());
                channel.setProperty("requested", val);
                channel.transmitter.setProperty("requested", val);
                ws.setProperty("requested", val);
                // If we have a temporary server, clean up.
                if (channel.getIndex().equals(channel.getServerIndex())) {
                    channel.getServerFile().delete();
                    channel.server = null;
                }
                channel.request = null;
                // Immediate files are only protected from collection while a request runs, so the
                // list is cleared at completion.
                channel.immediate = null;
                channel.reqState = CASTANET_REQUEST_DONE;
                notify(CASTANET_REQUEST_DONE, null);    // request is done
            }
        }
    }

    // =====================================================================
    // Close
    // =====================================================================

    void close() {
        // Safe to call repeatedly; the field is cleared so a second close does nothing.
        if (http != null) {
            http.close();
            http = null;
        }
    }

    // =====================================================================
    // immediate files
    // =====================================================================

    FastOutputStream makeFastOutputStream(OutputStream out) {
        // The 4096-byte buffer is reused for every stream, so a caller must close one stream
        // before asking for the next.
        if (fosdata == null) {
            fosdata = new byte[4096];
        }
        return new FastOutputStream(out, fosdata);
    }

    boolean transferImmediate(Index index, FastInputStream in) {
        // The index is added to channel.immediate while ws.gc is disabled, and ws.gc is re-enabled
        // in finally even if the add throws.
        ws.gc.disable();
        try {
            if (channel.immediate == null) {
                channel.immediate = new Vector(5);
            }
            channel.immediate.addElement(index);
        } finally {
            ws.gc.enable();
        }

        // The stream carries a four-byte length before the file bytes; exactly that many bytes are
        // copied.
        int size = in.readInt();

        // A null from cache.create means the cache entry could not be made, reported as a MKFILE
        // failure against the index.
        RAFOutputStream raf = ws.cache.create(index, size);
        if (raf == null) {
            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, index);
            return false;
        }

        // Bytes pass through an MD5 digest on their way to the cache file so the content can be
        // checked against the index afterwards.
        MD5OutputStream md5out = new MD5OutputStream(raf, ws.md5);
        FastOutputStream fos = makeFastOutputStream(md5out);
        try {
            if (data == null) {
                data = new byte[4096];
            }
            byte[] d = data;
            int sz = size;
            // Reads at most the buffer size or the bytes left; for example 10000 bytes are read as
            // 4096, 4096 and 1808, each chunk added to progress.
            while (sz > 0) {
                int l;
                // End of stream before size bytes arrived means the connection dropped.
                if ((l = in.read(d, 0, (sz > d.length ? d.length : sz))) < 0) {
                    requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_LOST_CONNECTION, null);
                    return false;
                }
                if (l > 0) {
                    fos.write(d, 0, l);
                    if (fos.getError()) {
                        requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, index);
                        return false;
                    }
                    sz -= l;
                    add(l);
                }
            }
        } finally {
            // Closing flushes the buffered tail to the cache file; a close failure is treated like
            // a write failure.
            try {
                fos.close();
            } catch (IOException ioe) {
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, index);
                return false;
            }
        }
        // A checksum mismatch deletes the just-written cache entry so corrupt content is never
        // left under that checksum.
        if (md5out.getChecksum().equals(index) == false) {
            requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_BAD_CHECKSUM, index);
            ws.cache.delete(index);
            return false;
        }

        return true;
    }

    // =====================================================================
    // Getfiles
    // =====================================================================

    void performGetfiles() {
        // The fetch is compared against the index already held for install, or the installed index
        // when none is held, so files fetched for an earlier holding are not asked for twice.
        Index holding = channel.getHoldingIndex();  // already installed
        if (holding == null) {
            holding = channel.getIndex();           // no install yet
        }
        // Dropping the immediate list here lets files kept only for a previous transfer be
        // collected.
        channel.immediate = null;       // flush all immediate files

        // Only a different requested index needs files; an equal one falls through to completion
        // below.
        if (!requestIndex.equals(holding)) {
            // The holding index is set and the file list built while ws.gc is disabled, and
            // re-enabled in finally.
            ws.gc.disable();
            try {
                channel.holding = requestIndex;
                seen = new Hashtable();
                files = new Vector();
                gatherFiles(holding, requestIndex);
                // Every needed file is already complete in the cache, so the fetch is finished
                // without a network round trip.
                if (files.size() == 0) {
                    doneFiles();            // no files to transfer
                    return;
                }
            } finally {
                ws.gc.enable();
            }

            // The check connection is closed and type becomes 702 so Protocol.handleRequest sends
            // the file fetch as a new exchange.
            close();
            type = 702;

            // ws.gc.addDirty(1) before the fetch is paired with addDirty(-1) in finally; after a
            // failed or canceled fetch, fullRequired is set first.
            ws.gc.addDirty(1);
            try {
                Protocol.handleRequest(this);   // get all the needed files
            } finally {
                if (canceled || error != 0) {   // only when not successful
                    ws.gc.fullRequired = true;  // force full so any holding gets GC'ed
                }
                ws.gc.addDirty(-1);
            }
            return;
        }

        requestDone();
        // With holdingRequired the unchanged index is still saved as the holding file; a save
        // failure is reported and the callbacks below are skipped.
        if (holdingRequired) {
            synchronized (channel) {
                channel.holding = requestIndex;
                try {
                    IndexStore.save(channel.getHoldingFile(), channel.holding);
                } catch (CastanetException e) {
                    requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, channel.getHoldingFile());
                    return;
                }
            }
        }
        // A held index means an install is waiting, so available() fires; otherwise the channel is
        // told nothing changed and moves on via remap() and next().
        if (channel.getHoldingIndex() != null) {
            channel.available();                // call the callback
        } else {
            channel.noUpdates(Boolean.FALSE);
            channel.remap();
            channel.next();             // try next transmitter source
        }
    }

    void checkGetFiles(Index server) {
        // Saves the server index to disk only when it differs from both the stored server copy and
        // the installed index, avoiding a redundant write.
        requestIndex = server;

        try {
            if (!requestIndex.equals(channel.server) &&
                !requestIndex.equals(channel.getIndex())) {
                IndexStore.save(channel.getServerFile(), requestIndex);
                channel.server = requestIndex;
            }
            String val = String.valueOf(System.currentTimeMillis());   // set check time
            channel.setProperty("checked", val);
        } catch (CastanetException ce) {
            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, channel.getServerFile());
            return;
        }

        // A channel not yet on demand whose index has index.html and either no parameters.txt or
        // one of at most 21 bytes is switched to on-demand mode; only properties.txt is fetched
        // and it is marked installed with no root.
        if (!channel.onDemand &&
            requestIndex.lookup("index.html") != null) {
            Index parameters = requestIndex.lookup("parameters.txt");
            if (parameters == null || parameters.size <= 21) {
                channel.setOnDemand();
                channel.getFile("properties.txt");
                requestDone();
                channel.installed(null);
                return;
            }
        }

        // On-demand channels fetch nothing now: installed files that the server changed or removed
        // are dropped from the local and pending indexes so they will be fetched again on use.
        if (channel.onDemand) {
            synchronized (channel) {
                Index current = channel.getIndex();
                if (current != null) {
                    current.validate();         // hurry up (can be lazy)
                    Vector filesToDelete = new Vector();
                    gatherUpdates(current, requestIndex, filesToDelete, "");
                    for (Enumeration files = filesToDelete.elements(); files.hasMoreElements(); ) {
                        String name = (String)files.nextElement();
                        // Index.delete returns an index without that path, so a changed result
                        // identity below shows that something was removed.
                        current = current.delete(name);
                        if (channel.pending != null) {
                            channel.pending = channel.pending.delete(name);
                        }
                    }
                    // The local index is saved, and ws.gc.start() called, only when at least one
                    // entry was deleted.
                    if (current != channel.getIndex()) {
                        channel.index = current;
                        ws.gc.start();
                        try {
                            IndexStore.save(channel.getIndexFile(), current);
                        } catch (CastanetException e) {
                            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, channel.getIndexFile());
                            return;
                        }
                    }
                }
            }
            requestDone();
            if (auto) {
                channel.fill();   // queue up additional requests
            }
        } else {
            // Channels not on demand fetch every changed file before installing.
            performGetfiles();
        }
    }

    // =====================================================================
    // Find updates
    // =====================================================================

    void gatherUpdates(Index orig, Index node, Vector files, String prefix) {
        // Merge walk over two child lists sorted by name, the same order as String.compareTo; each
        // step advances one or both sides.
        int oi = 0, si = 0;
        // Collects paths of installed entries that the server removed, changed in content, or
        // changed between file and directory, prefixed with their parent path and '/'. For example
        // local children a, b, d and server children b, c, d with d changed give a and d; c is new
        // and ignored.
        while (oi < orig.nchildren && si < node.nchildren) {
            Index oe = orig.children[oi];
            Index se = node.children[si];

            int c = oe.name.compareTo(se.name);
            if (c == 0) {
                String name = prefix + se.name;
                if (oe.isDirectory()) {
                    if (se.isDirectory()) {
                        gatherUpdates(oe, se, files, name + '/');
                    } else {
                        files.addElement(name);
                        // Each collected entry is also passed to ws.gc.addCandidate with TRUE.
                        ws.gc.addCandidate(oe, Boolean.TRUE);
                    }
                } else if (se.isDirectory()) {
                    files.addElement(name);
                    ws.gc.addCandidate(oe, Boolean.TRUE);
                } else if (!oe.equals(se)) {
                    files.addElement(name);
                    ws.gc.addCandidate(oe, Boolean.TRUE);
                }
                ++oi;
                ++si;
            } else if (c < 0) {
                files.addElement(prefix + oe.name);
                ws.gc.addCandidate(oe, Boolean.TRUE);
                ++oi;
            } else {
                ++si;
            }
        }
        // Local entries left after the server list ends were all removed on the server.
        while (oi < orig.nchildren) {
            Index oe = orig.children[oi];
            files.addElement(prefix + oe.name);
            ws.gc.addCandidate(oe, Boolean.TRUE);
            ++oi;
        }
    }

    // =====================================================================
    // Gather files
    // =====================================================================

    void gatherFile(Index orig, Index entry) {
        // Excluded entries are never fetched.
        if (entry.exclude()) {
            return;
        }
        // A new or replaced directory has no counterpart to compare, so each child is gathered
        // with a null original.
        if (entry.isDirectory()) {
            for (int i = 0 ; i < entry.nchildren ; i++) {
                gatherFile(null, entry.children[i]);
            }
            return;
        }
        // seen is keyed by checksum, so identical content under two paths yields one GetfileCmd.
        if (seen.get(entry) != null) {
            return;
        }
        int offset = 0;
        CastanetFile f = ws.cache.get(entry);
        // A file is fetched when the cache lacks it or holds fewer bytes than its size; a complete
        // cache entry needs no transfer.
        if (f == null || (offset = (int)f.length()) < entry.size) {
            GetfileCmd rec = new GetfileCmd();
            // The resume offset is rounded down to a multiple of 64; for example a 200-byte
            // partial file resumes at 192, and a file shorter than 64 bytes restarts at 0.
            rec.offset = offset & ~63;      // resume at a 64-byte boundary
            rec.node = entry;
            // orig is the old entry at the same path, or null for new paths.
            rec.orig = orig;
            seen.put(entry, rec);
            files.addElement(rec);
        }
    }

    /**
     * Same sorted merge walk as gatherUpdates, but in the other direction: new and changed server
     * entries are gathered, and entries only in orig are skipped.
     */
    void gatherFiles(Index orig, Index node) {
        int oi = 0, si = 0;
        while (oi < orig.nchildren && si < node.nchildren) {
            Index oe = orig.children[oi];
            Index se = node.children[si];
            int c = oe.name.compareTo(se.name);
            if (c == 0) {
                // Directories on both sides recurse; any other mismatch is gathered with the old
                // entry as orig, which gatherFile ignores if the new entry is a directory.
                if (oe.isDirectory() && se.isDirectory()) {
                    gatherFiles(oe, se);
                } else if (!oe.equals(se)) {
                    gatherFile(oe, se);
                }
                ++oi;
                ++si;
            } else if (c < 0) {
                ++oi;
            } else {
                gatherFile(null, se);
                ++si;
            }
        }
        // Entries after the end of orig are all new.
        while (si < node.nchildren) {
            gatherFile(null, node.children[si++]);
        }
    }

    /**
     * Depth-first search, last child first, for a file whose checksum equals entry; on success sb
     * holds its relative path with '/' between levels, else null. For example a child lib holding
     * file y that matches gives "lib/y".
     */
    StringBuffer reverseLookup(Index index, Checksum entry, StringBuffer sb) {
        int off = sb.length();
        for (int i = index.nchildren; --i >= 0; ) {
            Index child = index.children[i];
            sb.append(child.name);
            if (child.isDirectory()) {
                sb.append('/');
                if (reverseLookup(child, entry, sb) != null) {
                    return sb;
                }
            } else if (child.equals(entry)) {
                return sb;
            }
            // Truncating back to off removes the name just tried before the next sibling, so a
            // failed branch leaves no trace in sb.
            sb.setLength(off);
        }
        return null;
    }

    int processFiles(int estimated, int total) {
        // A positive total is returned as is; otherwise the remaining bytes are summed, such as a
        // 5000-byte file resumed at 192 counting 4808.
        if (total > 0) {
            return total;
        }
        for (int i = files.size(); --i >= 0; ) {
            GetfileCmd rec = (GetfileCmd)files.elementAt(i);
            total += rec.node.size - rec.offset;
        }
        return total;
    }

    boolean processFile(FastInputStream in, Checksum req, Checksum ref, int offset) {
        // An invalid checksum in the stream header means the stream broke, reported as a lost
        // connection.
        if (!req.valid()) {
            requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_LOST_CONNECTION, null);
            return false;
        }
        // The file must be one this request asked for and at the offset it asked for; anything
        // else is an internal protocol error.
        GetfileCmd rec = (GetfileCmd)seen.get(req);
        if (rec == null) {
            requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_UNEXPECTED_FILE, req);
            return false;
        } else if (offset != rec.offset) {
            requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_OFFSET_MISMATCH, req);
            return false;
        }
        if (data == null) {
            data = new byte[4096];
        }
        byte[] d = data;

            // The length prefix is the byte count of either the plain content or the patch that
            // follows.
            int size = in.readInt();    // plain or patch size
            MD5OutputStream out;

            // For a resumed file, the first offset bytes already in the cache are read back
            // through MD5 so the digest continues from the right state.
            if (offset > 0) {           // finish off partial file
                CastanetFile f = ws.cache.get(req);
                MD5InputStream ap = new MD5InputStream(f.getInputStream(), ws.md5);
                try {
                    int sz = offset;
                    try {
                        while (sz > 0) {
                            int l = ap.read(d, 0, Math.min(sz, d.length));
                            if (l < 0) {    // read error
                                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_OFFSET_MISMATCH, req);
                                return false;
                            }
                            sz -= l;
                        }
                    } finally {
                        ap.close();
                    }
                    // The cache entry is reopened at the full size and positioned at offset, and
                    // the output digest is seeded with the digest of the bytes already read.
                    RAFOutputStream raf = ws.cache.create(req, size);
                    raf.seek(offset);
                    out = new MD5OutputStream(raf, ws.md5, ap.getDigest(), offset);
                } catch (IOException ioe) {
                    requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, req);
                    return false;
                }
            } else {
                RAFOutputStream raf = ws.cache.create(req, size);
                if (raf == null) {
                    requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, req);
                    return false;
                }
                out = new MD5OutputStream(raf, ws.md5);
            }

            FastOutputStream fos = null;
            try {
                fos = makeFastOutputStream(out);

                // Without a valid reference checksum the content arrives plain and is copied size
                // bytes at a time, each chunk added to progress.
                if (ref == null || !ref.valid()) {
                    while (size > 0 && !fos.getError()) {
                        int l;
                        if ((l = in.read(d, 0, (size > d.length ? d.length : size))) < 0) {
                            requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_LOST_CONNECTION, null);
                            return false;
                        }
                        if (l > 0) {
                            fos.write(d, 0, l);
                            size -= l;
                            add(l);     // update the progress
                        }
                    }
                } else {                        // using patch file
                    // A patch is shorter than the file it builds, so the difference is credited to
                    // progress up front; for example a 1200-byte patch for a 10000-byte file
                    // credits 8800.
                    if (size < rec.node.size) {
                        this.add(rec.node.size - size);     // update the progress
                    }
                    CastanetFile rf = null;     // reference file
                    // In plain mode the reference content lives in the installed tree, so its path
                    // is found by checksum in the channel index; otherwise it is read from the
                    // cache by checksum.
                    if (channel.plain) {        // look it up in the local version
                        StringBuffer rb = new StringBuffer(32);
                        StringBuffer rp = reverseLookup(channel.getIndex(), ref, rb);
                        if (rp != null) {
                            rf = channel.getFile(rp.toString());
                        }
                    } else {
                        rf = ws.cache.get(ref);     // get the reference file
                    }
                    if (rf == null) {
                        requestError(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, ref);
                        return false;
                    }
                    RAFInputStream p = rf.getInputStream();    // open a patch stream
                    try {
                        // The patch read from the network is applied to the reference file's
                        // content, and the result is written through the digesting output stream.
                        DiffReader.apply(new FastInputStream(p), in, fos);
                    } finally {
                        p.close();
                    }
                }
                // Closing before the checksum check flushes the last buffered bytes into the
                // digest; fos is nulled so finally does not close it again.
                fos.close();
                fos = null;

                // now check the file
                if (out.getChecksum().equals(req) == false) {
                    requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_BAD_CHECKSUM, req);
                    ws.cache.delete(req);
                    return false;
                }
            } catch (IOException ioe) {
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, req);
                return false;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }
                } catch (IOException ioe) {
                    requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, req);
                    return false;
                }
            }

        // Removing the record marks the file complete; doneFiles fails if any remain.
        seen.remove(rec.node);
        return true;
    }

    boolean doneFiles() {
        // now flush the immediate files
        channel.immediate = null;
        // All cache writes are synced before the index that refers to them is saved.
        ws.cache.sync();
        if (seen.size() != 0) {
            requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_MISSING_FILE, null);
            return false;
        }
        // On-demand channels install at once: the requested index becomes the live index file
        // without a holding step, then pending on-demand files are requested.
        if (channel.onDemand) {
            // special case on-demand install
            try {
                IndexStore.save(channel.getIndexFile(), requestIndex);
                channel.index = requestIndex;
            } catch (CastanetException e) {
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, channel.getIndexFile());
                return false;
            }
            channel.holding = null;
            channel.updateProperties();
            channel.notify(CASTANET_CHANGE, channel);
            channel.transmitter.update();
            requestDone();
            channel.requestPendingFiles();
            return true;
        }

        try {
            synchronized (channel) {
                // A null holding means another path already cleared it, such as an error; the
                // result is false without a new error.
                if (channel.holding == null) {
                    return false;
                }
                // The holding index is written under the channel lock so it cannot be cleared
                // between the check and the save.
                IndexStore.save(channel.getHoldingFile(), channel.holding);
                requestDone();
                channel.available();            // call the callback
                return true;
            }
        } catch (CastanetException e) {
            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, channel.getHoldingFile());
        } catch (Exception ex) {
            requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_UNEXPECTED, ex.getMessage());
        }

        return false;
    }

    // =====================================================================
    // Cancellation
    // =====================================================================

    synchronized void cancel() {
        // Closing the connection is what interrupts a blocked transfer; the resulting network
        // error is then absorbed by requestError because canceled is set.
        canceled = true;
        close();
    }

    // =====================================================================
    // Plain Install
    // =====================================================================

    RandomAccessFile openLog(File log) {
        // Opening is retried only when the parent directory was missing and mkdirs created it; a
        // second failure then finds the directory present and reports MKFILE.
        while (true) {
            try {
                return new RandomAccessFile(log, "rw");
            } catch (IOException ioe) {
                File path = new File(log.getParent());
                if (!path.exists() && path.mkdirs()) {
                    continue;
                }
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, log);
                return null;
            }
        }
    }

    /**
     * Overwrites only the first byte of the log, the phase code, leaving the stored argument in
     * place.
     */
    boolean logState(RandomAccessFile log, int state) {
        try {
            log.seek(0);
            log.write(state);
            return true;
        } catch (IOException ioe) {
            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, null);
            return false;
        }
    }

    void installIndex(RandomAccessFile log, String newRoot, Index newIndex) {
        // A null or empty root means the whole holding index replaces the installed one.
        boolean wholesale = (newRoot == null || newRoot.length() == 0);
        File dest = channel.getIndexFile();
        if (wholesale) {
            logState(log, INSTALL_INDEX_WHOLE);
            // Wholesale install swaps files: index file to the old name, holding file to the index
            // name, then the old file is deleted.
            File xfer = channel.getHoldingFile();
            String idx = dest.getPath();
            // The old and new file names replace the last three characters of the index file path
            // with "old" or "new".
            File old = new File(idx.substring(0, idx.length() - 3) + "old");
            if (dest.exists()) {        // rename to old file
                old.delete();
                if (!dest.renameTo(old)) {
                    requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, old);
                    return;
                }
            }
            if (!xfer.renameTo(dest)) { // rename holding to index
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, dest);
                return;
            }
            old.delete();               // get rid of old file
            channel.index = newIndex;   // in-memory representation too
            channel.holding = null;     // forget about holding file
            return;
        }

        String idx = dest.getPath();
        File old = new File(idx.substring(0, idx.length() - 3) + "old");
        File neu = new File(idx.substring(0, idx.length() - 3) + "new");

        try {
            FastOutputStream fos = new FastOutputStream(neu);
            try {
                IndexStore.save(fos, newIndex);
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, neu);
            return;
        }
        // PARTIAL is logged only after the new file is fully written, so repair can always finish
        // the rename from it.
        if (!logState(log, INSTALL_INDEX_PARTIAL)) {
            return;
        }
        // The current index is moved aside before the new file takes its name.
        dest.renameTo(old);
        if (!neu.renameTo(dest)) {
            requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, dest);
            return;
        }
        old.delete();

        channel.index = newIndex;       // finish off in-memory representation
    }

    boolean convertFS(RandomAccessFile log, boolean plain)
        throws CastanetException {
        // The conversion phase is logged first so repair restarts it if the process stops midway.
        if (!logState(log, plain ? INSTALL_CVT_PLAIN : INSTALL_CVT_MD5)) {
            return false;
        }
        if (!channel.chanDir.exists()) {
            channel.chanDir.mkdir();    // may convert before dir is created
        }
        // Files are converted first, and the plain flag and properties change only after every
        // file succeeded; a failure throws before them.
        convert(channel.getIndex(), null, plain);
        channel.plain = plain;
        channel.props.setProperty("plain", (plain ? "true" : "false"));
        // Switching to plain passes the index to ws.gc.addCandidate and calls
        // channel.uncacheFiles; switching back passes the channel directory to ws.jc.junk and
        // caches properties.txt again.
        if (plain) {
            // get rid of the md5 cache files if not used
            ws.gc.addCandidate(channel.getIndex(), Boolean.TRUE);
            channel.uncacheFiles();     // kill cache files in channel install tree
        } else {
            // get rid of any plain files leftover from previous conversions
            ws.jc.junk(channel.getChannelDirectory());
            channel.cacheFile("properties.txt");
        }
        // The plain flag is committed to the saved properties last, so its stored value names the
        // layout the files are in.
        return channel.props.save();    // commit meta data copy of state
    }

    void convert(Index index, String name, boolean plain)
        throws CastanetException {
        // Directories are walked depth first with paths joined by the platform separator; the root
        // has a null name and no directory of its own.
        if (index.isDirectory()) {
            String prefix = "";
            if (name != null) {
                prefix = name + File.separatorChar;
                // In plain mode each directory is created before its children are copied into it.
                if (plain) {                // preallocate directory
                    File dest = channelFile(new File(channel.chanDir, name), name);
                    if (!dest.exists() && !dest.mkdir()) {
                        throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKDIR, name);
                    }
                }
            }
            for (int i = 0; i < index.nchildren; i++) {
                Index child = index.children[i];
                convert(child, prefix + child.name, plain);
            }
            // Leaving plain mode removes each directory after its files were moved to the cache,
            // together with anything else left in it.
            if (!plain && name != null) {         // pop out of plain land if empty
                remove(channelFile(new File(channel.chanDir, name), name));
            }
            return;
        }
        if (plain) {        // MD5 contents to plain file in installed tree
            File dest = channelFile(new File(channel.chanDir, name), name);
            // Existing plain files with the indexed length are kept, so a rerun after a failure
            // skips finished files.
            if (!dest.exists() || dest.length() != index.size) {
                CastanetFile file = ws.cache.get(index);    // get the original file from cache
                RAFInputStream in = file.getInputStream();
                if (in == null) {
                    throw new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, index);
                }
                try {
                    copyStream(in, ws.createFile(dest), index, dest);
                } catch (IOException ioe) {
                    throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, name);
                }
            }
        } else {            // move installed tree plain file to cache
            // Leaving plain mode copies each installed file into the cache unless a full-length
            // cache entry already exists, then deletes the installed copy.
            File plainkid = channelFile(new File(channel.chanDir, name), name);
            CastanetFile cache = ws.cache.get(index);
            if (cache == null || cache.length() != index.size) {
                try {
                    InputStream ins = new FileInputStream(plainkid);
                    MD5InputStream in = new MD5InputStream(ins, ws.md5);
                    // A plain file whose length differs from the index size cannot hold the
                    // indexed content and fails the conversion.
                    if (index.size != (int)plainkid.length()) {
                        in.close();
                        throw new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_OFFSET_MISMATCH, name);
                    }
                    RAFOutputStream raf = ws.cache.create(index, index.size);
                    if (raf == null) {
                        in.close();
                        throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, index);
                    }
                    copyStream(in, raf, plainkid, index);
                    // The checksum is read after copyStream has consumed the whole stream; a
                    // mismatch deletes the cache entry and fails the conversion.
                    if (in.getChecksum().equals(index) == false) {
                        ws.cache.delete(index);
                        throw new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_BAD_CHECKSUM, name);
                    }
                } catch (IOException ioe) {
                    throw new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, plainkid);
                }
            }
            plainkid.delete();
        }
    }

    /**
     * Rejects any path whose canonical form lies outside chanDir, for example a name with ".."
     * parts, by throwing error FILESYSTEM/MKFILE with the given tag.
     */
    private File channelFile(File f, Object tag)
        throws CastanetException {
        try {
            // The separator is appended so a sibling such as chanDir2 does not pass the prefix
            // test, and chanDir itself is rejected because its canonical path lacks the trailing
            // separator.
            String base = channel.chanDir.getCanonicalPath() + File.separatorChar;
            if (f.getCanonicalPath().startsWith(base)) {
                return f;
            }
        } catch (IOException ioe) {
        }
        throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, tag);
    }

    /**
     * Copies in to out with the shared buffer and always closes both streams. The first error found
     * wins, a close failure on out included.
     */
    void copyStream(InputStream in, OutputStream out, Object src, Object dest)
        throws CastanetException {
        if (data == null) {
            data = new byte[4096];
        }
        byte[] d = data;
        CastanetException cx = null;
        try {
            while (true) {
                int l;
                try {
                    l = in.read(d, 0, d.length);
                } catch (IOException ioe) {
                    cx = new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_OFFSET_MISMATCH, src);
                    break;
                }
                // A read of zero or fewer bytes ends the copy.
                if (l <= 0) {
                    break;
                }
                try {
                    out.write(d, 0, l);
                    // Each chunk is flushed as written, so write errors surface inside the loop
                    // with the destination as the error tag.
                    out.flush();
                } catch (IOException ioe) {
                    cx = new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, dest);
                }
            }
        } finally {
            try {
                // out is closed before in, and close errors are recorded only if nothing failed
                // earlier.
                out.close();
            } catch (IOException ioe) {
                if (cx == null) {
                    cx = new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, dest);
                }
            }
            try {
                in.close();
            } catch (IOException ioe) {
                if (cx == null) {
                    cx = new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_OFFSET_MISMATCH, src);
                }
            }
        }
        if (cx != null) {
            throw cx;
        }
    }

    void installCreate(String tag, Index index)
        throws CastanetException {
        if (index.isDirectory()) {
            // A new directory is created with any missing parents, and an already existing one is
            // accepted, before its children are created inside it.
            File dir = channelFile(new File(tag), tag);
            if (!dir.mkdirs() && !dir.exists()) {
                throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKDIR, tag);
            }
            for (int i = 0; i < index.nchildren; i++) {
                installCreate(tag + File.separatorChar + index.children[i].name,
                              index.children[i]);
            }
            return;
        }
        installCmd(CREATE, tag, index);
    }

    /**
     * delete() handles files and empty directories in one step; only a failed delete leads to the
     * recursive path.
     */
    void remove(File dir)
        throws CastanetException {
        if (!dir.delete()) {
            // may be directory
            if (dir.isDirectory()) {
                String[] files = dir.list();
                if (files != null) {
                    // Children are removed before their directory; a path that vanished meanwhile
                    // is not an error because only existing paths fail.
                    for (int i = files.length ; i-- > 0 ;) {
                        remove(new File(dir, files[i]));
                    }
                }
                if (ws.env.rmdir(dir) == false && dir.exists()) {
                    throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_RMDIR, dir);
                }
            } else if (dir.exists()) {
                throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_RMFILE, dir);
            }
        }
    }

    void installCmd(int cmd, String tag, Index f)
        throws CastanetException {
        switch (cmd) {
        case DELETE:
            // The path is checked against the channel directory before anything is deleted.
            File dest = channelFile(new File(tag), tag);
            remove(dest);
            break;
        case CREATE:
            // CREATE copies the cached content for f's checksum to the installed path, closing
            // both streams.
            CastanetFile file = ws.cache.get(f);
            RAFInputStream in = file.getInputStream();
            if (in == null) {
                throw new CastanetException(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, f);
            }
            dest = channelFile(new File(tag), tag);
            try {
                copyStream(in, ws.createFile(dest), file, dest);
            } catch (IOException ioex) {
                throw new CastanetException(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, tag);
            }
            break;
        default:
            // Commands other than DELETE and CREATE only print a stack trace.
            Thread.dumpStack();
            break;
        }
    }

    void installPlain(String parent, Index pi, Index ni, int pass)
        throws CastanetException {
        int pindex = 0, nindex = 0;
        // Same sorted merge walk as gatherFiles, run twice on the installed tree: the delete pass
        // removes removed, changed and type-changed paths, and the install pass creates new and
        // changed ones. A file x that becomes directory x is deleted in the first pass and created
        // as a directory in the second.
        while (pindex < pi.nchildren && nindex < ni.nchildren) {
            Index pe = pi.children[pindex];
            Index ne = ni.children[nindex];

            int c = pe.name.compareTo(ne.name);
            if (c == 0) {
                String tag = parent + ne.name;
                if (pe.isDirectory()) {
                    if (ne.isDirectory()) {
                        installPlain(tag + File.separatorChar, pe, ne, pass);
                    } else if (pass == PASS_DELETE) {
                        installCmd(DELETE, tag, null);
                    } else {
                        installCreate(tag, ne);
                    }
                } else if (ne.isDirectory()) {
                    if (pass == PASS_DELETE) {
                        installCmd(DELETE, tag, null);
                    } else {
                        installCreate(tag, ne);
                    }
                } else if (!pe.equals(ne)) {
                    if (pass == PASS_DELETE) {
                        installCmd(DELETE, tag, ne);
                    } else {
                        installCmd(CREATE, tag, ne);
                    }
                }
                ++pindex;
                ++nindex;
            } else if (c < 0) {
                if (pass == PASS_DELETE) {
                    installCmd(DELETE, parent + pe.name, null);
                }
                ++pindex;
            } else {
                if (pass == PASS_INSTALL) {
                    installCreate(parent + ne.name, ne);
                }
                ++nindex;
            }
        }
        // Leftovers after the merge are old-only entries to delete or new-only entries to create,
        // depending on the pass.
        if (pass == PASS_DELETE) {
            while (pindex < pi.nchildren) {
                Index pe = pi.children[pindex++];
                installCmd(DELETE, parent + pe.name, null);
            }
        } else {
            while (nindex < ni.nchildren) {
                Index ne = ni.children[nindex++];
                installCreate(parent + ne.name, ne);
            }
        }
    }

    Index getNewIndex(String newRoot) {
        boolean wholesale = (newRoot == null || newRoot.length() == 0);
        Index holding = channel.getHoldingIndex();
        // get the appropriate index
        if (!wholesale && holding != null) {
            // The root is turned into '/'-separated form for index lookup; if the holding index
            // has it, it is grafted into the installed index, otherwise it is removed from it.
            newRoot = newRoot.replace(File.separatorChar, '/');
            Index h = holding.lookup(newRoot);
            Index o = (h == null) ? channel.getIndex().delete(newRoot) : channel.getIndex().insert(newRoot, h);
            // Forces evaluation now so the install works on a fully evaluated index.
            o.validate();       // force evaluation now
            return o;
        }
        // Wholesale installs use the holding index as is, which may be null.
        return holding;
    }

    void install()
        throws CastanetException {
        install(INSTALL_START);
    }

    void install(int start)
        throws CastanetException {

        // The log lives in the channel directory and holds the phase byte followed by the install
        // root as a UTF string.
        File log = new File(channel.dir, "install.log");
        RandomAccessFile install = openLog(log);
        if (install == null) {
            return;
        }
        Index oldIndex = channel.getIndex();
        Index newIndex = getNewIndex((String)arg);

        try {
            try {
                // The log is rewritten from the start with the starting phase and root, replacing
                // any earlier contents at those positions.
                install.write(start);
                install.writeUTF(arg == null ? "" : (String)arg);
            } catch (IOException ioe) {
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, log);
                return;
            }

            switch (start) {
            case INSTALL_START:
                // A null new index means nothing is held, so the request ends and the channel
                // moves to its next step without touching files.
                if (newIndex == null) {
                    requestDone();      // don't overwrite new index with null
                    channel.next();
                    return;
                }
            // Cases fall through in phase order, so starting at any phase runs that phase and
            // every later one; CVT phases are separate entries used by repair.
            case INSTALL_PLAIN_DELETING:
                if (channel.plain) {
                    if (!logState(install, INSTALL_PLAIN_DELETING)) {
                        return;
                    }
                    try {
                        installPlain(channel.chanDir.getPath() + File.separatorChar,
                                     oldIndex, newIndex, PASS_DELETE);
                    } catch (CastanetException ce) {
                        requestError(ce);
                        return;
                    }
                }
            case INSTALL_PLAIN_INSTALLING:
                if (channel.plain) {
                    if (!logState(install, INSTALL_PLAIN_INSTALLING)) {
                        return;
                    }
                    try {
                        installPlain(channel.chanDir.getPath() + File.separatorChar,
                                     oldIndex, newIndex, PASS_INSTALL);
                    } catch (CastanetException ce) {
                        requestError(ce);
                        return;
                    }
                }
            case INSTALL_INDEX_WHOLE:
            case INSTALL_INDEX_PARTIAL:
                // installIndex reports its own failures through requestError, so error is checked
                // to stop before the file-cache phase.
                installIndex(install, (String)arg, newIndex);
                if (error != 0) {
                    return;
                }
            case INSTALL_FILE_CACHE:
                if (!logState(install, INSTALL_FILE_CACHE)) {
                    return;
                }
                // check if fstype has changed (moot for md5 -> plain)
                if (!channel.updateProperties()) {  // get fstype from property.txt file
                    requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_MKFILE, null);
                    return;
                }
                Props nprops = new Props(null); // new properties
                boolean plainfs = false;
                // order sensitive (must be after index installed)
                Index nprop = channel.getIndex().lookup("properties.txt");
                if (nprop != null) {
                    CastanetFile nfile = ws.cache.get(nprop);
                    // The new layout is plain when properties.txt sets plainfs to true or fstype
                    // to plain; a missing or unreadable file means not plain.
                    if (ws.loadProps(nprops, nfile) == true) {
                        plainfs = nprops.getProperty("plainfs", "").equals("true") ||
                                  nprops.getProperty("fstype", "").equals("plain");
                    }
                }
                // Files are converted only when the layout actually changes.
                if (channel.plain != plainfs) {
                    if (!convertFS(install, plainfs)) {
                        return;
                    }
                }
                break;
            case INSTALL_CVT_PLAIN:
            case INSTALL_CVT_MD5:
                if (!convertFS(install, start == INSTALL_CVT_PLAIN)) {
                    return;
                }
                break;
            default:
                break;
            }
        } catch (RuntimeException ex) {
            requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_UNEXPECTED, ex);
            throw ex;
        } finally {
            if (install != null) {
                try {
                    install.close();
                } catch (IOException ioe) {}
            }
            // The log is deleted only on success; after a failure it stays so repair can resume
            // from the logged phase.
            if (error == 0) {
                log.delete();
            }
        }

        // Completion, the installed callback and the old-versus-new delete scan run only when no
        // early return happened.
        requestDone();
        channel.installed((String)arg);
        gatherDeletes(oldIndex, channel.getIndex());
        ws.gc.start();                  // GC any deletes
    }

    void gatherDeletes(Index oi, Index ni) {
        // In plain mode the candidates are taken from the new index, otherwise from the old one;
        // every entry is passed to ws.gc.addCandidate with FALSE.
        boolean backward = channel.plain;
        int oindex = 0, nindex = 0;
        while (oindex < oi.nchildren && nindex < ni.nchildren) {
            Index oe = oi.children[oindex];
            Index ne = ni.children[nindex];

            int c = oe.name.compareTo(ne.name);
            // Changed files, removed paths and entries whose file or directory kind changed are
            // picked from the side chosen by backward; matching directories recurse.
            if (c == 0) {
                if (oe.isDirectory()) {
                    if (ne.isDirectory()) {
                        gatherDeletes(oe, ne);
                    } else if (backward) {
                        ws.gc.addCandidate(ne, Boolean.FALSE);
                    }
                } else if (ne.isDirectory()) {
                    if (!backward) {        // may have hit a dir in old
                        ws.gc.addCandidate(oe, Boolean.FALSE);
                    }
                } else if (!oe.equals(ne)) {
                    ws.gc.addCandidate(backward ? ne : oe, Boolean.FALSE);
                }
                ++oindex;
                ++nindex;
            } else if (c < 0) {
                if (!backward) {
                    ws.gc.addCandidate(oe, Boolean.FALSE);
                }
                ++oindex;
            } else {
                if (backward) {
                    ws.gc.addCandidate(ne, Boolean.FALSE);
                }
                ++nindex;
            }
        }
        if (!backward) {
            while (oindex < oi.nchildren) {
                Index oe = oi.children[oindex++];
                ws.gc.addCandidate(oe, Boolean.FALSE);
            }
        } else {
            while (nindex < ni.nchildren) {
                Index ne = ni.children[nindex++];
                ws.gc.addCandidate(ne, Boolean.FALSE);
            }
        }
    }

    void repair()
        throws CastanetException {
        File log = new File(channel.dir, "install.log");
        File dir = channel.dir;
        // With no log the last install finished, so there is nothing to replay.
        if (!log.exists()) {
            requestDone();      // no recovery necessary
            return;
        }
        // A log shorter than three bytes, a phase byte plus the two-byte length of an empty root,
        // was cut short before the install began; it is deleted and the channel marked repaired.
        if (log.length() < 3) {
            log.delete();
            channel.repaired();
            return;
        }
        RandomAccessFile install = openLog(log);
        if (install == null) {
            return;
        }

        int start;
        try {
            try {
                // The phase byte and the install root are read back so the replay uses the same
                // arguments as the stopped install.
                start = install.read();
                arg = install.readUTF();
            } catch (IOException ioe) {
                requestError(CASTANET_ERROR_FILESYSTEM, CASTANET_ERROR_READ, log);
                return;
            }
            // replay the install phases
            File idir = channel.getIndexFile();
            File hdir = channel.getHoldingFile();
            switch (start) {
            case INSTALL_INDEX_WHOLE:
                // A missing holding file with an existing index means the wholesale rename
                // finished, so the replay starts at the file-cache phase; if both are missing
                // there is nothing to install from.
                if (!hdir.exists()) {
                    if (!idir.exists()) {
                        requestError(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, idir);
                        return;
                    } else {
                        // assume logState write failure, mark as installed
                        start = INSTALL_FILE_CACHE;
                    }
                }
                break;
            case INSTALL_INDEX_PARTIAL:
                // A partial install that stopped after writing the new index is finished here by
                // swapping the new file in, then the file-cache phase is replayed.
                File neu = new File(dir, "index.new");
                File old = new File(dir, "index.old");
                if (!neu.exists()) {
                    requestError(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, neu);
                    return;
                }
                old.delete();
                idir.renameTo(old); // index -> index.old
                if (!neu.renameTo(idir)) {
                    requestError(CASTANET_ERROR_CACHE, CASTANET_ERROR_MISSING_FILE, idir);
                    return;
                }
                start = INSTALL_FILE_CACHE;
                break;
            default:
                break;
            }
        } finally {
            if (install != null) {
                try {       // close the handle before nuking the file
                    install.close();
                } catch (IOException ioe) { }
            }
            // The log is deleted before the replay, which writes a fresh one.
            log.delete();
        }

        // install() replays from the chosen phase; for the early plain phases it reads the holding
        // index again through getNewIndex.
        install(start);     // restart
        // repaired() and requestDone() are called only when the replay left no error.
        if (error == 0) {
            channel.repaired();
            requestDone();
        }
    }
}
