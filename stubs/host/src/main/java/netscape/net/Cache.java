// Stand-in for the browser's disk cache. Each store is the folder
// <archive>/<fileName>.d holding one file per body (named by a sequence
// number) and an "index" Properties file mapping URL -> "<seq> <size>".
// All Cache objects on one file share one store.
package netscape.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Cache {
	private static File archiveDir;
	private static final Hashtable stores = new Hashtable();

	private Store store;

	public static synchronized void setArchiveDir(File dir) {
		archiveDir = dir;
	}

	static synchronized File getArchiveDir() {
		if (archiveDir == null) {
			archiveDir = new File(System.getProperty("profile.directory",
				System.getProperty("user.dir")), "archive");
		}
		return archiveDir;
	}

	// scope and displayName are not needed here.
	public Cache(String scope, String fileName, String displayName, int maxSize) {
		File dir = new File(getArchiveDir(), fileName + ".d").getAbsoluteFile();
		synchronized (stores) {
			store = (Store)stores.get(dir);
			if (store == null) {
				store = new Store(dir);
				stores.put(dir, store);
			}
		}
		store.maxSize = maxSize;
	}

	// Fetches the URL, fills the request and returns a stream over the body.
	// The body is kept under the requested URL once the stream reaches EOF;
	// a stream closed early leaves the store as it was. HttpURLConnection
	// throws IOException itself for unreachable hosts and HTTP >= 400.
	public InputStream getInputStream(CacheRequest req) throws IOException {
		URLConnection conn = new URL(req.url).openConnection();
		conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible)");
		if (conn instanceof HttpURLConnection) {
			((HttpURLConnection)conn).setInstanceFollowRedirects(true);
		}
		InputStream in = conn.getInputStream();
		File tmp = null;
		try {
			tmp = store.tempFile();
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			if (tmp != null) {
				tmp.delete();
			}
			throw e;
		} finally {
			in.close();
		}
		req.contentLength = Long.toString(tmp.length());
		req.contentType = conn.getContentType();
		if (req.contentType == null) {
			req.contentType = req.mimeHint;
		}
		req.lastModified = conn.getHeaderField("Last-Modified");
		req.location = conn.getURL().toString();
		return new Body(tmp, req.url);
	}

	public void remove(String url) {
		store.remove(url);
	}

	public void clear() {
		store.clear();
	}

	// Destroys the store on disk; it stays usable (empty) for live objects.
	public void delete() {
		store.clear();
		new File(store.dir, "index").delete();
		store.dir.delete();
	}

	public void close() {
		store.save();
	}

	private class Body extends FilterInputStream {
		private File tmp;
		private String url;
		private boolean done;

		Body(File tmp, String url) throws IOException {
			super(new FileInputStream(tmp));
			this.tmp = tmp;
			this.url = url;
		}

		public int read() throws IOException {
			int c = super.read();
			if (c < 0) {
				commit();
			}
			return c;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n < 0) {
				commit();
			}
			return n;
		}

		public void close() throws IOException {
			super.close();
			if (!done) {
				done = true;
				tmp.delete();
			}
		}

		private void commit() {
			if (!done) {
				done = true;
				store.put(url, tmp);
			}
		}
	}

	private static class Store {
		File dir;
		int maxSize;
		private Properties index = new Properties();
		private long next;
		private long total;

		Store(File dir) {
			this.dir = dir;
			try {
				FileInputStream in = new FileInputStream(new File(dir, "index"));
				try {
					index.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// no store yet
			}
			for (Enumeration e = index.keys(); e.hasMoreElements(); ) {
				long[] v = entry((String)e.nextElement());
				next = Math.max(next, v[0] + 1);
				total += v[1];
			}
		}

		private long[] entry(String url) {
			String v = index.getProperty(url);
			if (v == null) {
				return null;
			}
			int sp = v.indexOf(' ');
			return new long[] { Long.parseLong(v.substring(0, sp)),
				Long.parseLong(v.substring(sp + 1)) };
		}

		synchronized File tempFile() throws IOException {
			dir.mkdirs();
			return File.createTempFile("get", ".tmp", dir);
		}

		synchronized void put(String url, File tmp) {
			drop(url);
			long seq = next++;
			long size = tmp.length();
			dir.mkdirs();
			if (tmp.renameTo(new File(dir, Long.toString(seq)))) {
				index.setProperty(url, seq + " " + size);
				total += size;
			}
			// Evict the oldest other entries while over maxSize.
			while (maxSize > 0 && total > maxSize && index.size() > 1) {
				String oldest = null;
				long low = seq;
				for (Enumeration e = index.keys(); e.hasMoreElements(); ) {
					String k = (String)e.nextElement();
					long s = entry(k)[0];
					if (s < low) {
						low = s;
						oldest = k;
					}
				}
				drop(oldest);
			}
			save();
		}

		synchronized void remove(String url) {
			if (drop(url)) {
				save();
			}
		}

		synchronized void clear() {
			for (String url : index.stringPropertyNames()) {
				drop(url);
			}
			save();
		}

		private boolean drop(String url) {
			long[] v = entry(url);
			if (v == null) {
				return false;
			}
			new File(dir, Long.toString(v[0])).delete();
			index.remove(url);
			total -= v[1];
			return true;
		}

		synchronized void save() {
			if (!dir.isDirectory()) {
				return;
			}
			try {
				FileOutputStream out = new FileOutputStream(new File(dir, "index"));
				try {
					index.store(out, null);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
