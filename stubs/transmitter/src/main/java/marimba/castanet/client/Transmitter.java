// Stand-in for the real transmitter server, which publishes channels to the tuner.
// Each subfolder of the folder it serves is a channel, and everything it
// answers (listing, updates, files, diffs) is computed from the files there
// at the time of the request. Every file version it has read is kept by
// checksum, so that later diffs can be made against it.
// Usage: Transmitter <port> <folder>; it listens on 127.0.0.1 only.
package marimba.castanet.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import marimba.castanet.util.Checksum;
import marimba.castanet.util.DecoderStream;
import marimba.castanet.util.DiffReader;
import marimba.castanet.util.MD5;
import marimba.castanet.util.Props;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

public class Transmitter implements Runnable {
    static MD5 md5 = new MD5();
    static Hashtable versions = new Hashtable();	// Checksum -> byte[]
    File folder;
    Socket socket;

    Transmitter(File folder, Socket socket) {
	this.folder = folder;
	this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
	ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
					       InetAddress.getByName("127.0.0.1"));
	File folder = new File(args[1]);
	System.out.println("transmitter on 127.0.0.1:" + server.getLocalPort() + " serving " + folder);
	while (true) {
	    new Thread(new Transmitter(folder, server.accept())).start();
	}
    }

    // One HTTP/1.0 exchange per connection: the reply has no Keep-Alive, so the tuner closes.
    public void run() {
	try {
	    FastInputStream in = new FastInputStream(socket.getInputStream());
	    String request = in.readLine();
	    Hashtable fields = new Hashtable();
	    for (String line; (line = in.readLine()) != null && line.length() > 0; ) {
		int colon = line.indexOf(':');
		if (colon > 0) {
		    fields.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
	    }
	    if (request == null) {
		return;
	    }
	    FastOutputStream body = new FastOutputStream(4096);
	    String status = "200 OK";
	    String type = "application/marimba";
	    if (request.startsWith("GET /channels?listing")) {
		listing(body);
		type = "text/html";
	    } else if (request.startsWith("POST ")) {
		byte[] data = new byte[Integer.parseInt((String) fields.get("content-length"))];
		in.readFully(data);
		InputStream bin = new ByteArrayInputStream(data);
		// a body sent through a proxy is 6-of-8 encoded
		if ("true".equals(fields.get("content-encoding"))) {
		    bin = new DecoderStream(bin);
		}
		post(new FastInputStream(bin), body);
	    } else {
		status = "404 Not Found";
		type = "text/html";
		body.print("<h1>Not Found</h1>\n");
	    }
	    FastOutputStream out = new FastOutputStream(socket.getOutputStream());
	    out.print("HTTP/1.0 " + status + "\r\nContent-Type: " + type +
		      "\r\nContent-Length: " + body.size() + "\r\n\r\n");
	    out.write(body.getByteArray(), 0, body.size());
	    out.flush();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		socket.close();
	    } catch (IOException e) {
	    }
	}
    }

    // The channel listing: an info block (name, title, size, description) per channel.
    void listing(FastOutputStream out) throws IOException {
	out.print("<html><head><title>Channels</title></head><body>\n<h1>Channels</h1>\n");
	String[] names = folder.list();
	for (int i = 0; names != null && i < names.length; i++) {
	    File dir = new File(folder, names[i]);
	    if (dir.isDirectory()) {
		Index root = index(dir);
		Props props = new Props(null);
		Index p = root.lookup("properties.txt");
		if (p != null && !p.isDirectory()) {
		    props.load(new FastInputStream((byte[]) versions.get(p)));
		}
		String title = props.getProperty("name", names[i]);
		out.print("<!--info\n" + names[i] + "\n" + title + "\n" + root.getSize() + "\n" +
			  props.getProperty("description", "") + "\n-->\n<p>" + title + "</p>\n");
	    }
	}
	out.print("</body></html>\n");
    }

    // A request from the tuner: the envelope, then an update, getfiles or unsubscribe.
    void post(FastInputStream in, FastOutputStream out) throws IOException {
	in.readInt();				// signature
	in.readShort();				// protocol version, 11 or 12
	in.readLong();				// tuner id
	in.readUTF();				// transmitter host
	in.readInt();				// transmitter port
	in.readShort();				// number of headers
	in.readFully(new byte[in.readInt()]);	// attributes
	int request = in.read();
	if (request != Protocol_11.REQUEST_GETFILES && request != Protocol_11.REQUEST_UNSUBSCRIBE) {
	    in.readUTF();			// os name, arch, version
	    in.readUTF();
	    in.readUTF();
	    in.readShort();			// time zone
	}
	String encname = in.readUTF();
	if (request == Protocol_11.REQUEST_UNSUBSCRIBE) {
	    int n = in.readInt();
	    in.readFully(new byte[n]);
	    System.out.println("unsubscribe " + encname + ": log of " + n + " bytes");
	    reply(out, Protocol_11.UNSUBSCRIBE_OK);
	    return;
	}
	File dir = channel(encname);
	if (dir == null) {
	    System.out.println("no such channel " + encname);
	    reply(out, Protocol_11.NO_SUCH_CHANNEL);
	    return;
	}
	Index root = index(dir);
	if (request == Protocol_11.REQUEST_GETFILES) {
	    getfiles(encname, in, out);
	    return;
	}
	in.readFully(new byte[in.readInt()]);	// log
	in.readFully(new byte[in.readInt()]);	// profile
	if (request == Protocol_11.REQUEST_OPT_UPDATE) {
	    boolean same = root.equals(new Checksum(in));
	    System.out.println("check " + encname + ": " + (same ? "no updates" : "index required"));
	    reply(out, same ? Protocol_11.NO_UPDATES_NEEDED : Protocol_11.INDEX_REQUIRED);
	} else if (request == Protocol_11.REQUEST_UPDATE) {
	    in.readShort();
	    FastOutputStream cmds = new FastOutputStream(1024);
	    int n = commands("", read(in), root, cmds);
	    System.out.println("update " + encname + ": " + n + " commands");
	    reply(out, Protocol_11.UPDATES_FOLLOW);
	    out.writeInt(root.getSize());
	    out.writeInt(n);
	    out.write(cmds.getByteArray(), 0, cmds.size());
	} else {
	    reply(out, Protocol_11.ERROR_OCCURRED);
	    out.writeInt(request);
	    out.writeUTF("unknown request " + request);
	}
    }

    // The reply envelope: signature, version, no attributes, the reply code.
    static void reply(FastOutputStream out, int code) {
	out.writeInt(0xCAFEBEEF);
	out.writeShort(Protocol.PROTOCOL_VERSION);
	out.writeInt(0);
	out.write(code);
    }

    // The channel folder whose encoded name is encname, or null.
    File channel(String encname) {
	String[] names = folder.list();
	for (int i = 0; names != null && i < names.length; i++) {
	    if (names[i].replaceAll("[^A-Za-z0-9_]", "_").equals(encname) &&
		new File(folder, names[i]).isDirectory()) {
		return new File(folder, names[i]);
	    }
	}
	return null;
    }

    // The index of the files in dir now; each file's contents are kept by checksum.
    Index index(File dir) throws IOException {
	Index root = new Index();
	String[] names = dir.list();
	for (int i = 0; i < names.length; i++) {
	    File f = new File(dir, names[i]);
	    if (f.isDirectory()) {
		root = root.insert(names[i], index(f));
	    } else {
		byte[] data = Files.readAllBytes(f.toPath());
		Checksum sum = md5.MD5(data, 0, data.length);
		versions.put(sum, data);
		root = root.insert(names[i], new Index(data.length, sum, false));
	    }
	}
	return root;
    }

    // The tree the tuner sends: a directory is a count and its named children, a file is -1 and
    // its checksum.
    static Index read(FastInputStream in) {
	int n = in.readShort();
	if (n < 0) {
	    return new Index(0, in.readLong(), in.readLong(), false);
	}
	Index dir = new Index();
	while (n-- > 0) {
	    String name = in.readUTF();
	    dir = dir.insert(name, read(in));
	}
	return dir;
    }

    // Writes the commands that turn the tuner's tree c into s, with names from the root (the
    // directory prefix stays ""); returns how many.
    static int commands(String path, Index c, Index s, FastOutputStream out) {
	int n = 0;
	for (int i = 0; i < c.nchildren; i++) {
	    if (s.lookup(c.children[i].name) == null) {
		out.write(Protocol_11.DELETE_PATH_CMD);
		out.writeUTF(path + c.children[i].name);
		n++;
	    }
	}
	for (int i = 0; i < s.nchildren; i++) {
	    Index sc = s.children[i];
	    Index cc = c.lookup(sc.name);
	    String name = path + sc.name;
	    if (sc.isDirectory()) {
		if (cc != null && !cc.isDirectory()) {
		    out.write(Protocol_11.DELETE_PATH_CMD);
		    out.writeUTF(name);
		    n++;
		    cc = null;
		}
		if (cc == null && sc.nchildren == 0) {
		    out.write(Protocol_11.CREATE_DIR_CMD);
		    out.writeUTF(name);
		    n++;
		}
		n += commands(name + "/", (cc == null) ? new Index() : cc, sc, out);
	    } else if (cc == null || cc.isDirectory() || !cc.equals(sc)) {
		out.write(Protocol_11.CREATE_FILE_CMD);
		out.writeUTF(name);
		sc.writeChecksum(out);
		out.writeInt(sc.size);
		out.write(Protocol_11.NO_DATA);
		n++;
	    }
	}
	return n;
    }

    // The files asked for: whole from an offset, or as a diff against the tuner's old version
    // when this server still holds it.
    void getfiles(String encname, FastInputStream in, FastOutputStream out) {
	int n = in.readInt();
	int diffs = 0;
	FastOutputStream recs = new FastOutputStream(4096);
	for (int i = 0; i < n; i++) {
	    int type = in.read();
	    Checksum want = new Checksum(in);
	    Checksum base = (type == Protocol_11.FILE_DIFF_REQUEST) ? new Checksum(in) : null;
	    int offset = (base == null) ? in.readInt() : 0;
	    byte[] data = (byte[]) versions.get(want);
	    byte[] old = (base == null) ? null : (byte[]) versions.get(base);
	    if (data == null) {
		System.out.println("getfiles " + encname + ": no longer published " + want);
		reply(out, Protocol_11.ERROR_OCCURRED);
		out.writeInt(404);
		out.writeUTF("no longer published: " + want);
		return;
	    }
	    if (old != null) {
		recs.write(Protocol_11.FILE_DIFF_CMD);
		recs.writeShort(0);
		want.writeChecksum(recs);
		base.writeChecksum(recs);
		recs.writeInt(data.length);
		diff(old, data, recs);
		diffs++;
	    } else {
		recs.write(Protocol_11.COMPLETE_FILE_CMD);
		recs.writeShort(0);
		want.writeChecksum(recs);
		recs.writeInt(offset);
		recs.writeInt(data.length - offset);
		recs.write(data, offset, data.length - offset);
	    }
	}
	System.out.println("getfiles " + encname + ": " + (n - diffs) + " whole, " + diffs + " diffs");
	reply(out, Protocol_11.FILES_FOLLOW);
	out.writeInt(n);
	out.writeInt(0);
	out.write(recs.getByteArray(), 0, recs.size());
    }

    // A diff in DiffReader's format: the head and tail that the versions share are copied from
    // the old one, the middle is sent.
    static void diff(byte[] old, byte[] data, FastOutputStream out) {
	int head = 0;
	int tail = 0;
	while (head < old.length && head < data.length && old[head] == data[head]) {
	    head++;
	}
	while (tail < old.length - head && tail < data.length - head &&
	       old[old.length - 1 - tail] == data[data.length - 1 - tail]) {
	    tail++;
	}
	out.write(DiffReader.DIFF_COPY_INT_INT);
	out.writeInt(0);
	out.writeInt(head);
	out.write(DiffReader.DIFF_DATA_INT);
	out.writeInt(data.length - head - tail);
	out.write(data, head, data.length - head - tail);
	out.write(DiffReader.DIFF_COPY_INT_INT);
	out.writeInt(old.length - tail);
	out.writeInt(tail);
	out.write(DiffReader.DIFF_EOF);
    }
}
