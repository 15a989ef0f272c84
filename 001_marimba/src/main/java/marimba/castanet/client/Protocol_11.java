/*
 * Implements version 11 of the client side of the transmitter protocol: it builds binary request
 * bodies, posts them over HTTP and interprets the binary reply. sendRequest picks the target URL
 * (a repeater if the channel has one, otherwise the transmitter host). It calls writeRequest to
 * serialize the operation into a buffer, posts it with retries, then dispatches on the reply code.
 * Update replies go to processCommands, which edits the request's Index tree, and getfiles replies
 * go to processFiles; other codes trigger redirects, re-sends under another protocol version, or
 * error reports. The Request object carries the shared state: channel, index, optimize flag,
 * cancellation, progress counters and the HTTP connection.
 */
package marimba.castanet.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.http.HTTPException;
import marimba.castanet.http.HTTPRequest;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.EncoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

// Purpose: Communication protocol v11.

class Protocol_11 extends Protocol {
    static final boolean debug = false;

    /**
     * Request type bytes written right after the common header in writeRequest; the OPT update
     * variant is chosen when only the index checksum is sent instead of the full tree.
     */
    static final int REQUEST_UPDATE      = 0x01;
    static final int REQUEST_OPT_UPDATE  = 0x02;
    static final int REQUEST_UNSUBSCRIBE = 0x03;
    static final int REQUEST_GETFILES    = 0x04;
    static final int REQUEST_REDIRECT    = 0x05;

    /**
     * Reply codes read as the first byte after the optional signature header in sendRequest; byte
     * 1 is handled separately as a protocol-version answer, and -1 means end of stream.
     */
    static final int UPDATES_FOLLOW     = 0x02;
    static final int NO_UPDATES_NEEDED  = 0x03;
    static final int NO_SUCH_CHANNEL    = 0x04;
    static final int INDEX_REQUIRED     = 0x05;
    static final int TRY_AGAIN_LATER    = 0x06;
    static final int REDIRECT_TO        = 0x07;
    static final int UNSUBSCRIBE_OK     = 0x08;
    static final int FILES_FOLLOW       = 0x09;
    static final int ERROR_OCCURRED     = 0x0a;

    /**
     * Commands inside an UPDATES_FOLLOW reply, consumed by processCommands; SET_DIR_CMD changes
     * the path prefix and is not counted against the command total.
     */
    static final int CREATE_FILE_CMD = 0x01;
    static final int CREATE_DIR_CMD  = 0x02;
    static final int UPDATE_FILE_CMD = 0x03;
    static final int DELETE_PATH_CMD = 0x04;
    static final int SET_DIR_CMD     = 0x05;

    /**
     * Per-file request kinds in a getfiles body: a diff request sends both the target and original
     * checksums, a complete request sends the target checksum plus a byte offset.
     */
    static final int COMPLETE_FILE_REQUEST = 0x01;
    static final int FILE_DIFF_REQUEST     = 0x02;

    /**
     * Per-file reply kinds in a FILES_FOLLOW reply, handled by processFiles.
     */
    static final int COMPLETE_FILE_CMD = 0x01;
    static final int FILE_DIFF_CMD     = 0x02;

    /**
     * Data mode byte that follows each file entry in an update reply; any value other than NO_DATA
     * makes processCommands hand the stream to transferImmediate. An entry counts as a diff only
     * when this byte equals FILE_DIFF_CMD, which has the same value as IMMEDIATE_DATA_NO_INDEX.
     */
    static final int NO_DATA                 = 0x00;
    static final int IMMEDIATE_DATA          = 0x01;
    static final int IMMEDIATE_DATA_NO_INDEX = 0x02;

    /**
     * GETFILES_VERSION is sent in the Request-type header for getfiles and redirect requests in
     * place of the value from getVersion.
     */
    static final int GETFILES_VERSION    = 0x02;
    static final int GETFILES_NOT_ORDERED = 0x01;

    /**
     * Sent in every request header when the environment's profiling is enabled; otherwise an empty
     * attribute block is written. writeAttributes casts its keys and values to String.
     */
    protected Hashtable defaultAttributes;

    /**
     * Written as the protocol version in each request header and appended to the Request-type
     * header for update and unsubscribe.
     */
    protected int getVersion() {
        return 11;
    }

    /**
     * A full index tree is a leading short 0 followed by the recursive encoding of the root node.
     */
    void writeIndex(Index node, FastOutputStream out) {
        out.writeShort(0);
        writeIndex0(node, out);
    }

    /**
     * A directory writes its count of non-excluded children, then each child's UTF name followed
     * by that child's encoding; a file writes -1 as its count, then its two checksum longs.
     * Example: a directory with three children, one excluded, writes 2 and then two name/encoding
     * pairs. A reader tells the two cases apart by the sign of the short.
     */
    void writeIndex0(Index node, FastOutputStream out) {
        if (node.isDirectory()) {
            Index[] ndxs = node.children;
            int nc = node.nchildren;

            // skip excluded files and dirs
            for (int i = nc; --i >= 0; ) {
                Index in = ndxs[i];
                if (in.exclude())
                    nc--;
            }
            out.writeShort(nc);
            // The count is reset because the first loop decremented it; the second loop must walk
            // every slot and skip excluded entries itself, so the written count matches the
            // entries written.
            nc = node.nchildren;

            for (int i = 0; i < nc; i++) {
                Index in = ndxs[i];
                if (in.exclude())
                    continue;
                out.writeUTF(in.name);
                writeIndex0(in, out);
            }
        } else {
            out.writeShort(-1);
            out.writeLong(node.getChecksum1());
            out.writeLong(node.getChecksum2());
        }
    }

    /**
     * Reads the block written by writeAttributes: an int total byte length (0 returns null), a
     * one-byte count, then per entry a UTF key, an int length and that many raw bytes. Values are
     * stored as byte arrays, not strings. Each length must fit within what remains of the declared
     * total, so a corrupt length fails with a RuntimeException before any array is allocated.
     */
    Object readAttributes(FastInputStream in) {
        int n = in.readInt();

        if (n == 0)
            return null;
        int remaining = n;
        // The & 0xff maps the count byte to the range 0 to 255.
        n = in.read() & 0xff;

        Hashtable attr = new Hashtable(n / 3, 3);

        while (--n >= 0) {

            String a = in.readUTF();
            int len = in.readInt();
            if (len < 0 || len > remaining)
                throw new RuntimeException("Invalid attribute length: " + len);
            // Example: with a declared total of 20, a first value of length 8 leaves 12, and a
            // later length of 13 is rejected.
            remaining -= len;
            byte[] b = new byte[len];
            in.readFully(b, 0, len);

            attr.put(a, b);
        }
        return attr;
    }

    /**
     * The block is built in a separate buffer because its byte length must be written before the
     * block itself. Null writes only a zero length, and more than 255 entries are rejected because
     * the count is stored in one byte. Each value's length is written from String.length and the
     * value is then written with print.
     */
    void writeAttributes(Object o, FastOutputStream out) {
        if (o == null) {
            out.writeInt(0);
            return;
        }
        FastOutputStream bout = new FastOutputStream(128);
        Hashtable attr = (Hashtable) o;
        int n = attr.size();

        if (n > 255)
            throw new RuntimeException("Too many attributes: " + n);
        bout.write(n);

        // The loop is bounded by the size read above, not by hasMoreElements.
        for (Enumeration e = attr.keys(); --n >= 0; ) {
            String key = (String) e.nextElement();
            String val = (String) attr.get(key);

            bout.writeUTF(key);
            bout.writeInt(val.length());
            bout.print(val);
        }
        // The outer length is what readAttributes uses to bound the value lengths it accepts.
        out.writeInt(bout.bufCount());
        out.write(bout.getByteArray(), 0, bout.bufCount());
    }

    /**
     * Serializes one request into out and returns true when the body is complete; on failure it
     * reports an error on the request and returns false, which makes sendRequest stop. The header
     * is the signature, the version, a transmitter identity, a header count of one and the
     * attribute block; the type-specific body follows.
     */
    boolean writeRequest(Request r,
                         int type,
                         FastOutputStream out) {
        CastanetChannel ch = r.channel;

        out.writeInt(0xCAFEBEEF); // signature
        out.writeShort(getVersion()); // protocol version

        UnsubscribeData udata;

        // Operation 701 is the unsubscribe case below, which works from the stored unsubscribe
        // data, so the transmitter identity is taken from there rather than from the channel.
        if (type == 701) {
            udata = r.udata;
            out.writeLong(udata.tunerid);
            out.writeUTF(udata.trans);
            out.writeInt(udata.port);
        } else {
            out.writeLong(ch.transmitter.getIdentifier());
            out.writeUTF(ch.transmitter.host);
            out.writeInt(ch.transmitter.port);
        }
        out.writeShort(1); // number of headers

        if (r.ws.env.profileEnabled()) {
            writeAttributes(defaultAttributes, out);
        } else {
            writeAttributes(null, out);
        }

        switch (type) {
            // Update request: the optimized form is kept only when the channel allows it and the
            // request index has children. In that case only the root checksum is sent; otherwise
            // the whole tree goes through writeIndex. The body also carries OS details, the time
            // zone offset, the channel name, and length-prefixed log and profile data, with 0
            // lengths when they are absent.
            case 700: {
                Index ndx = r.requestIndex;

                if (r.optimize &&
                        (!ch.optimize || ndx.nchildren == 0)) {
                    r.optimize = false;
                }
                out.write(r.optimize
                        ? REQUEST_OPT_UPDATE
                        : REQUEST_UPDATE);

                out.writeUTF(OS_NAME);        // operating system
                out.writeUTF(OS_ARCH);        // operating system arch
                out.writeUTF(OS_VERSION);     // operating system version
                // The offset is divided by 60000 before being narrowed to a short; for example
                // -18000000 is written as -300.
                out.writeShort((int) (CastanetConstants.TIMEZONE_OFFSET / 60000L));

                out.writeUTF(ch.encname);

                byte[] b;

                if ((b = ch.getLogData()) != null) {
                    out.writeInt(b.length);
                    out.write(b, 0, b.length);
                } else {
                    out.writeInt(0);
                }
                if ((b = ch.getProfile()) != null) {
                    out.writeInt(b.length);
                    out.write(b, 0, b.length);
                } else {
                    out.writeInt(0);
                }

                if (r.optimize) {
                    ndx.writeChecksum(out);
                } else {
                    writeIndex(ndx, out);
                }
                return true;
            }

            // Unsubscribe request: the encoded channel name and the log bytes. If the log cannot
            // be read, a filesystem read error naming the log file is reported, and the break
            // leads to returning false.
            case 701: {
                udata = r.udata;

                out.write(REQUEST_UNSUBSCRIBE);
                out.writeUTF(udata.encname);
                try {
                    byte[] b = udata.getLog();

                    out.writeInt(b.length);
                    out.write(b, 0, b.length);
                    return true;
                } catch (IOException e) {
                    r.requestError(CASTANET_ERROR_FILESYSTEM,
                            CASTANET_ERROR_READ,
                            udata.getFile());
                    break;
                }
            }

            // Getfiles request: the channel name, the number of files, then one entry per file. A
            // diff is requested only when the file has an original and the transfer starts at
            // offset 0; a nonzero offset always asks for the complete file from that offset.
            // Example: offset 4096 with an original still sends COMPLETE_FILE_REQUEST followed by
            // 4096.
            case 702: {
                out.write(REQUEST_GETFILES);
                out.writeUTF(ch.encname);

                Vector files = r.files;
                int n = files.size();

                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    GetfileCmd fcmd = (GetfileCmd) files.elementAt(i);

                    if (fcmd.offset == 0 && fcmd.orig != null) {
                        out.write(FILE_DIFF_REQUEST);
                        fcmd.node.writeChecksum(out);
                        fcmd.orig.writeChecksum(out);
                    } else {
                        out.write(COMPLETE_FILE_REQUEST);
                        fcmd.node.writeChecksum(out);
                        out.writeInt(fcmd.offset);
                    }
                }
                return true;
            }

            // Redirect request: the same OS, time zone, channel name and profile fields as an
            // update, but no log data, followed by the channel's unexpired repeaters as host and
            // port pairs.
            case 705: {
                out.write(REQUEST_REDIRECT);
                out.writeUTF(OS_NAME);        // operating system
                out.writeUTF(OS_ARCH);        // operating system arch
                out.writeUTF(OS_VERSION);     // operating system version
                out.writeShort((int) (CastanetConstants.TIMEZONE_OFFSET / 60000L));

                out.writeUTF(ch.encname);
                byte[] b;

                if ((b = ch.getProfile()) != null) {
                    out.writeInt(b.length);
                    out.write(b, 0, b.length);
                } else {
                    out.writeInt(0);
                }

                // Unexpired repeaters are collected into a second vector first because their count
                // has to be written before the entries.
                Vector v = ch.getRepeaters();
                Vector w = new Vector();

                for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
                    Repeater rp = (Repeater) e.nextElement();

                    if (!rp.isExpired()) {
                        w.addElement(rp);
                    }
                }
                out.writeShort(w.size());
                for (Enumeration e = w.elements(); e.hasMoreElements(); ) {
                    Repeater rp = (Repeater) e.nextElement();
                    out.writeUTF(rp.host);
                    // Repeater ports are written as shorts here.
                    out.writeShort(rp.port);
                }
                return true;
            }

            // Any other operation code is reported as an unknown request and yields false.
            default: {
                r.requestError(CASTANET_ERROR_INTERNAL,
                        CASTANET_ERROR_UNKNOWN_REQUEST,
                        new Integer(type));
                break;
            }
        }
        return false;
    }

    /**
     * Sends one operation and handles its reply, recursing for redirects, version changes, index
     * retries, remaps and failed repeaters. oper may switch from update to redirect, while op
     * keeps the caller's code, so re-sends after a redirect or version reply ask for the original
     * operation again. The finally of the second try closes the request once the exchange has
     * begun, whatever its outcome.
     */
    void sendRequest(Request r, int oper) {
        CastanetChannel ch = r.channel;

        int op = oper;
        Repeater rp = null;
        boolean ipbased = false;
        String trans = null;
        String host = null;
        String url = null;
        String ename = null;
        URL postURL = null;
        String proxy = null;
        int port = 0;

        try {

            // For unsubscribe, the target comes from the stored unsubscribe data, and host is the
            // transmitter name joined with its port. Otherwise it comes from the channel, and host
            // is newipname when remapped() is true, else ipname.
            if (oper == 701) {
                UnsubscribeData udata = r.udata;

                rp = udata.repeater;
                trans = udata.trans;
                port = udata.port;
                host = trans + ":" + port;
                ename = udata.encname;
            } else {
                rp = ch.getRepeater();
                trans = ch.transmitter.host;
                port = ch.transmitter.port;
                ipbased = ch.remapped();
                host = ipbased ? ch.newipname : ch.ipname;
                ename = ch.encname;
            }
            // With a repeater, the post goes to the repeater's host and port, and the proxy is
            // still chosen by the transmitter name. Without one, a non-unsubscribe operation on a
            // channel that has repeaters is switched to a redirect request (705); a REDIRECT_TO
            // reply then refills the repeater list and re-sends op.
            if (rp != null) {
                url = "http://" + rp.host + ':' + rp.port + '/' + ename;

                proxy = r.ws.env.getHTTPProxy(trans);
                postURL = new URL(url);
            } else {
                proxy = r.ws.env.getHTTPProxy(trans);
                url = "http://" + host + '/' + ename;

                postURL = new URL(url);
                if (oper != 701) {
                    Vector vt = ch.getRepeaters();

                    if (vt != null && vt.size() > 0) {
                        oper = 705;
                    }
                }
            }

        } catch (MalformedURLException e) {
            r.requestError(CASTANET_ERROR_INTERNAL,
                    CASTANET_ERROR_MALFORMED_URL,
                    url);
            return;
        }

        // A cancellation seen before connecting finishes the request without sending anything.
        if (r.canceled) {
            r.done();
            return;
        }

        // The HTTP request is stored on the Request, so it is reachable from there while the
        // transfer runs.
        HTTPRequest http = r.ws.getHTTPManager().create(postURL, proxy);

        r.http = http;

        FastOutputStream out = new FastOutputStream(1024);

        if (!writeRequest(r, oper, out)) {
            return;
        }
        int size = out.size();
        byte[] bytes = out.getByteArray();

        // Through a proxy the body is encoded, and the size is taken from the encoded array
        // because its length can differ; the matching Content-Encoding header is added after each
        // connect.
        if (http.proxy()) {
            bytes = EncoderStream.encode(bytes, size);
            size = bytes.length;
        }

        try {
            // The post repeats while the server replies with HTTP_RETRY and the request is not
            // canceled; each round reconnects, re-adds every header and resends the whole body.
            do {
                r.requestState(CASTANET_REQUEST_CONNECTING, trans);
                http.connect();

                if (http.proxy()) {
                    http.addField("Content-Encoding", "true");
                }
                http.addField("Pragma", "no-cache");
                http.addField("Content-type", "application/marimba");

                // The Request-type header is chosen from oper, so an update that was switched to a
                // redirect is labeled as a redirect.
                switch (oper) {
                    case 700:
                        http.addField("Request-type", "update/" + getVersion());
                        break;

                    case 701:
                        http.addField("Request-type", "unsubscribe/" + getVersion());
                        break;

                    case 702:
                        http.addField("Request-type", "getfiles/" + GETFILES_VERSION);
                        break;

                    case 705:
                        http.addField("Request-type", "redirect/" + GETFILES_VERSION);
                        break;
                }
                r.requestState(CASTANET_REQUEST_SENDING, trans);
                http.post(size);
                OutputStream httpos = http.getOutputStream();

                r.start(size);
                try {
                    int l = 0;

                    // The body goes in chunks of at most HTTP_BUF_SIZE, with a flush and a
                    // progress report after each; if HTTP_BUF_SIZE were 4096, 10000 bytes would go
                    // as 4096, 4096 and 1808.
                    while (l < size) {
                        int n = Math.min(HTTP_BUF_SIZE, size - l);

                        httpos.write(bytes, l, n);
                        httpos.flush();
                        l += n;
                        r.add(n);
                    }

                } finally {
                    r.done();
                }
                r.requestState(CASTANET_REQUEST_WAITING, trans);

            } while (http.reply() == HTTP_RETRY && !r.canceled);

            // Only HTTP_OK carries a protocol reply. A result of 555 is reported as an expired
            // transmitter. Any other status first tries a remap of the channel address, re-sending
            // op if that succeeds.
            switch (http.getResult()) {
                case HTTP_OK: {
                    if (r.canceled) {
                        r.done();
                        break;
                    }
                    FastInputStream in = new FastInputStream(http.getInputStream());
                    // A reply either starts with the full header (signature, version, attributes)
                    // or begins directly with a code byte; without the header, only 1 and -1 are
                    // accepted.
                    int b = in.read();

                    // 202 is the first byte of the signature
                    if (b == 202) {
                        in.backup(1);
                        int sig = in.readInt();

                        if (sig != 0xCAFEBEEF) {
                            r.requestError(CASTANET_ERROR_NETWORK,
                                    CASTANET_ERROR_BAD_MAGIC_NUMBER, new Integer(sig));
                        }
                        // The version and attributes are read only to move past them.
                        in.readShort(); // lose version
                        readAttributes(in);
                        b = in.read();
                    } else if (b != 1 && b != -1) {
                        r.requestError(CASTANET_ERROR_INTERNAL, -1, null);
                        break;
                    }

                    switch (b) {
                        case -1: {
                            r.requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_LOST_CONNECTION, null);
                            break;
                        }

                        case 1: {
                            // the transmitter answers with its protocol version
                            short version = in.readShort();

                            // A reported version 12 is handled with the version 11 protocol. When
                            // a protocol exists for the version, it is recorded on the transmitter
                            // and the request, the current connection is closed and op is re-sent
                            // through that protocol; otherwise the version is reported as
                            // unsupported.
                            if (version == 12) {
                                version = 11;
                            }
                            Protocol proto = Protocol.getProtocol(version);

                            if (proto != null) {
                                if (ch != null) {
                                    ch.transmitter.protocolVersion = version;
                                }
                                r.protocolVersion = version;
                                r.close();
                                proto.sendRequest(r, op);
                                break;
                            }
                            r.requestError(CASTANET_ERROR_PROTOCOL_NOT_SUPPORTED, -1,
                                    new Integer(version));
                            break;
                        }

                        // The channel log is cleared before processCommands applies the changes to
                        // the request index.
                        case UPDATES_FOLLOW: {
                            r.channel.clearLog();
                            processCommands(r, in);
                            break;
                        }

                        // With nothing to change, the log is cleared and the unchanged request
                        // index goes straight to checking which files still have to be fetched.
                        case NO_UPDATES_NEEDED: {
                            r.channel.clearLog();
                            r.checkGetFiles(r.requestIndex);
                            break;
                        }

                        case NO_SUCH_CHANNEL: {
                            r.requestError(CASTANET_ERROR_NO_SUCH_CHANNEL, -1, null);
                            break;
                        }

                        // The transmitter needs the full index, so optimize is turned off and the
                        // same operation is sent again with the whole tree.
                        case INDEX_REQUIRED: {
                            r.optimize = false;
                            r.close();
                            sendRequest(r, oper);
                            break;
                        }

                        // A delay of zero is reported as the transmitter's user limit; any other
                        // value becomes a busy error carrying that delay.
                        case TRY_AGAIN_LATER: {
                            int delay = in.readShort();

                            if (delay == 0) {
                                r.requestError(CASTANET_ERROR_TRANSMITTER_USER_LIMIT, -1, null);
                                break;
                            }
                            r.requestError(CASTANET_ERROR_TRANSMITTER_BUSY, -1, new Integer(delay));
                            break;
                        }

                        // The reply gives a version shared by all the listed repeaters. The
                        // channel's list is replaced, and op is re-sent, so the next attempt asks
                        // the channel for a repeater from the new list.
                        case REDIRECT_TO: {
                            short version = in.readShort();
                            int length = in.readShort();

                            ch.clearRepeaters();

                            while (--length >= 0) {
                                String rhost = in.readUTF();
                                int rport = in.readInt();

                                ch.addRepeater(new Repeater(rhost, rport, version));
                            }
                            sendRequest(r, op);
                            break;
                        }

                        case UNSUBSCRIBE_OK: {
                            r.requestDone();
                            break;
                        }

                        case FILES_FOLLOW: {
                            processFiles(r, in);
                            break;
                        }

                        case ERROR_OCCURRED: {
                            int erc = in.readInt();
                            String emsg = in.readUTF();

                            r.requestError(CASTANET_ERROR_TRANSMITTER_ERROR, erc, emsg);
                            break;
                        }

                        // An unknown code drains the rest of the stream before it is reported.
                        default: {
                            for (int skip = in.read(); skip != -1; skip = in.read()) {
                                ;
                            }
                            r.requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_BAD_REPLY_CODE,
                                    new Integer(b));
                        }
                    }

                    break;
                }

                case 555:
                    r.requestError(CASTANET_ERROR_TRANSMITTER_EXPIRED, -1, null);
                    break;

                default:
                    if (oper != 701 && ch.checkRemap()) {
                        sendRequest(r, op);
                        break;
                    }
                    r.requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_HTTP_REPLY,
                            http.getResult() + " " + http.getMessage());
            }

        } catch (UnknownHostException e) {
            // An unreachable repeater is marked down and the same operation is retried, so the
            // next attempt asks the channel for its repeater again; without a repeater, the host
            // error is final.
            if (rp != null) {
                rp.markDown();
                sendRequest(r, oper);
            } else {
                r.requestError(CASTANET_ERROR_UNKNOWN_HOST, -1, e.getMessage());
            }
        } catch (IOException e) {
            // Unless canceled, an I/O failure first retries past a failed repeater, then tries a
            // remap of the channel address. Only when neither applies is it mapped to an error:
            // HTTP errors map three known codes and leave -1 for others, while other failures
            // become connection errors, prefixed with Proxy when a proxy was used.
            if (!r.canceled) {
                if (rp != null) {
                    rp.markDown();
                    sendRequest(r, oper);
                    return;
                } else if (oper != 701 && ch.checkRemap()) {
                    sendRequest(r, op);
                    return;
                }
            }
            if (e instanceof HTTPException) {
                int ecode = -1;

                switch (((HTTPException) e).getErrorCode()) {
                    case HTTP_ERROR_NETWORK_DISABLED:
                        ecode = CASTANET_ERROR_NETWORK_DISABLED;
                        break;
                    case HTTP_ERROR_EOF_REPLY:
                        ecode = CASTANET_ERROR_LOST_CONNECTION;
                        break;
                    case HTTP_ERROR_MALFORMED_HEADER:
                        ecode = CASTANET_ERROR_HTTP_REPLY;
                        break;
                }
                r.requestError(CASTANET_ERROR_NETWORK, ecode, e.getMessage());
            } else {
                String msg = e.getMessage();

                if (http.proxy() && msg != null) {
                    msg = "Proxy " + msg.toLowerCase();
                }
                r.requestError(CASTANET_ERROR_CONNECT_FAILED, -1, msg);
            }
        } finally {
            r.close();
        }

    }

    /**
     * Applies an update reply to the request index. The stream gives a byte total for progress,
     * the number of commands, then the commands themselves. Each path is relative to the prefix
     * from the last SET_DIR_CMD. insert and delete return the new root, which is kept for the
     * final checkGetFiles call.
     */
    void processCommands(Request req, FastInputStream in) {
        int bytes = in.readInt();
        int c = in.readInt();

        req.requestState(CASTANET_REQUEST_RECEIVING, null);
        req.start(bytes);
        String prefix = "";
        Index root = req.requestIndex;

        try {
            while (c > 0) {
                int b = in.read();
                String name;

                switch (b) {
                    // A file entry builds a new Index from its content length and two checksums.
                    // When the entry has data, transferImmediate reads it from the stream, and a
                    // false result stops processing; with no data, progress advances by the name
                    // length.
                    case CREATE_FILE_CMD:
                    case UPDATE_FILE_CMD: {
                        name = in.readUTF();
                        if (prefix.length() > 0) {
                            name = prefix + '/' + name;
                        }

                        long checksum1 = in.readLong();
                        long checksum2 = in.readLong();
                        int clen = in.readInt();
                        int type = in.read();
                        boolean diff = (type == FILE_DIFF_CMD);
                        Index ndx = new Index(clen, checksum1, checksum2, diff);

                        // For a diff, holdingRequired is set when the new entry differs from the
                        // index entry already stored at that path.
                        if (diff) {
                            Index xndx = root.lookup(name);

                            if (!ndx.equals(xndx)) {
                                req.holdingRequired = true;
                            }
                        }
                        root = root.insert(name, ndx);

                        if (type != NO_DATA) {
                            if (!req.transferImmediate(ndx, in))
                                return;
                        } else {
                            req.add(name.length());
                        }
                        break;
                    }

                    case DELETE_PATH_CMD: {
                        name = in.readUTF();
                        if (prefix.length() > 0) {
                            name = prefix + '/' + name;
                        }

                        req.add(name.length());
                        root = root.delete(name);
                        break;
                    }

                    case CREATE_DIR_CMD: {
                        name = in.readUTF();
                        if (prefix.length() > 0) {
                            name = prefix + '/' + name;
                        }

                        req.add(name.length());
                        root = root.insert(name, new Index());
                        break;
                    }

                    // The prefix replaces the previous one rather than nesting; with prefix a/b, a
                    // later name c becomes a/b/c, and an empty prefix leaves names unchanged.
                    case SET_DIR_CMD: {
                        prefix = in.readUTF();
                        continue; // not counted as a command
                    }

                    // End of stream before all commands arrive is reported as a lost connection.
                    case -1: {
                        req.requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_LOST_CONNECTION, null);
                        return;
                    }

                    default: {
                        req.requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_BAD_FILE_COMMAND, new Integer(b));
                        return;
                    }
                }
                // c counts only real commands, so the loop ends after the declared number even
                // when SET_DIR_CMD entries are interleaved.
                c--;
            }
            req.done();
            // checkGetFiles receives the root as changed by all the inserts and deletes above.
            req.checkGetFiles(root);

        } catch (Throwable t) {
            // Any exception while applying commands becomes an unexpected internal error carrying
            // its text.
            req.requestError(CASTANET_ERROR_INTERNAL, CASTANET_ERROR_UNEXPECTED, t.toString());

        } finally {
            req.done();
        }
    }

    /**
     * Reads a getfiles reply: a file count and a byte total, which req.processFiles turns into the
     * progress total, then one entry per file. Each entry skips a short and reads the target
     * checksum, plus the original checksum for diffs. A complete file also carries an int, passed
     * to processFile (0 for diffs). A false result or an unknown entry returns false at once;
     * otherwise doneFiles gives the result.
     */
    boolean processFiles(Request req, FastInputStream in) {
        int nTotal = in.readInt();
        int bytes = in.readInt();
        Checksum checksum1;
        Checksum checksum2;

        req.requestState(CASTANET_REQUEST_RECEIVING, null);
        try {
            req.start(req.processFiles(nTotal, bytes));
            for (int i = 0; i < nTotal; i++) {
                int b = in.read();

                switch (b) {
                    case COMPLETE_FILE_CMD: {
                        in.readShort();
                        checksum1 = new Checksum(in);
                        if (!req.processFile(in, checksum1, null, in.readInt()))
                            return false;
                        break;
                    }

                    case FILE_DIFF_CMD: {
                        in.readShort();
                        checksum1 = new Checksum(in);
                        checksum2 = new Checksum(in);
                        if (!req.processFile(in, checksum1, checksum2, 0))
                            return false;
                        break;
                    }

                    default: {
                        req.requestError(CASTANET_ERROR_NETWORK, CASTANET_ERROR_BAD_FILE_COMMAND, new Integer(b));
                        return false;
                    }
                }
            }

        } finally {
            req.done();
        }

        return req.doneFiles();
    }
}
