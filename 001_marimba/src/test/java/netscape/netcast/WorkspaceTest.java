/*
 * Starts CastanetWorkspace instances over temporary directories and checks the file cache across a
 * restart, start, stop and close in order, transmitter lookup and scanning, and queueing of
 * pending unsubscriptions.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;
import marimba.castanet.util.ThreadPool;
import marimba.io.FastOutputStream;
import marimba.io.RAFInputStream;
import marimba.io.RAFOutputStream;

import org.junit.Test;

public class WorkspaceTest {
	@Test
	public void workspaceCacheKeepsFilesAcrossRestart() throws Exception {
		System.loadLibrary("nshost");
		File dir = new File(Files.createTempDirectory("ws").toFile(), "workspace");
		// getCastanetWorkspace takes its directory from this property and makes "files" inside it.
		System.setProperty("netcaster.workspace", dir.getPath());

		CastanetWorkspace ws = NSCastanetWorkspace.getCastanetWorkspace();
		assertNotNull(ws);
		assertTrue(new File(dir, "files").isDirectory());

		// The workspace's cache field is opened by reflection to write to the cache directly.
		Field f = CastanetWorkspace.class.getDeclaredField("cache");
		f.setAccessible(true);
		MappedFileCache cache = (MappedFileCache) f.get(ws);
		byte[] data = "channel file contents".getBytes();
		Checksum key = new Checksum(0x1234L, 0x5678L);
		RAFOutputStream out = cache.create(key, data.length);
		out.write(data, 0, data.length);
		out.close();
		// The file is marked complete and the cache closed before a second cache is opened over
		// the same directory.
		cache.notifyComplete(key);
		cache.close();

		MappedFileCache again = new MappedFileCache(new File(dir, "files"));
		CastanetFile file = again.get(key);
		assertNotNull(file);
		assertEquals(data.length, file.length());
		byte[] back = new byte[data.length];
		RAFInputStream in = file.getInputStream();
		assertEquals(data.length, in.read(back, 0, back.length));
		in.close();
		assertArrayEquals(data, back);
		// A checksum never written gives null.
		assertNull(again.get(new Checksum(1L, 2L)));
	}

	// tasks handed to the local pool, by title; none of them runs
	Vector<String> tasks = new Vector<>();

	// a workspace of its own, offline, whose environment keeps logs
	CastanetWorkspace workspace(File dir) throws Exception {
		System.loadLibrary("nshost");
		return new CastanetWorkspace(new NSCastanetEnvironment() {
			public boolean networkEnabled() {
				return false;
			}
			public boolean loggingEnabled() {
				return true;
			}
		}, new MappedFileCache(new File(dir, "files")), dir, new MD5(),
				new ThreadPool("Castanet Network", 4), new ThreadPool("Castanet Local", 2) {
			public synchronized void add(Runnable r, Object address, String name, int priority) {
				tasks.add(name);
			}
		});
	}

	// an unsubscription waiting in the workspace, made four hours ago; count -1 is not ready yet,
	// count 0 is ready after three hours
	static void pending(File dir, String name, int count) throws Exception {
		FastOutputStream out = new FastOutputStream(new File(new File(dir, "unsubscribe"), name));
		out.writeUTF("127.0.0.1");
		out.writeInt(1);
		out.write(0);
		out.writeLong(1L);
		out.writeUTF("chan");
		// 4 * 60 * 60 * 1000 is 14,400,000 ms, four hours before now, one hour past the three-hour
		// wait for count 0.
		out.writeLong(System.currentTimeMillis() - 4 * 60 * 60 * 1000L);
		out.writeShort(count);
		out.writeInt(0);
		out.close();
	}

	@Test
	public void stopThenClose() throws Exception {
		// start, stop and close in that order must return without throwing.
		CastanetWorkspace ws = workspace(new File(Files.createTempDirectory("ws").toFile(), "workspace"));
		ws.start();
		ws.stop();
		ws.close();
	}

	@Test
	public void transmitterLookupWhenRootIsGone() throws Exception {
		File dir = new File(Files.createTempDirectory("ws").toFile(), "workspace");
		CastanetWorkspace ws = workspace(dir);
		// Reverse order lists each directory's contents before the directory, so every delete
		// finds its directory empty and the whole root goes.
		Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		assertFalse(dir.exists());
		// With the root gone, the lookup gives null instead of throwing.
		assertNull(ws.getTransmitter("127.0.0.1:1"));
	}

	@Test
	public void scanSkipsFileNamedLikeTransmitter() throws Exception {
		File dir = new File(Files.createTempDirectory("ws").toFile(), "workspace");
		CastanetWorkspace ws = workspace(dir);
		try {
			// A plain file named in the host@port form is not counted as a transmitter.
			assertTrue(new File(dir, "127.0.0.1@1").createNewFile());
			assertEquals(0, ws.getTransmitters().length);
		} finally {
			ws.close();
		}
	}

	@Test
	public void unsubscribeTakesSinglePendingEntry() throws Exception {
		File dir = new File(Files.createTempDirectory("ws").toFile(), "workspace");
		CastanetWorkspace ws = workspace(dir);
		try {
			new File(dir, "unsubscribe").mkdir();
			pending(dir, "1", 0);
			// The single entry is four hours old with count 0, so unsubscribe queues its request
			// on the local pool.
			ws.unsubscribe();
			assertTrue(tasks.toString(), tasks.contains("Castanet Unsubscribe Request"));
		} finally {
			ws.close();
		}
	}

	/**
	 * The timeout fails the test if unsubscribe keeps going instead of returning.
	 */
	@Test(timeout = 20000)
	public void unsubscribeAfterDirectoryShrank() throws Exception {
		File dir = new File(Files.createTempDirectory("ws").toFile(), "workspace");
		CastanetWorkspace ws = workspace(dir);
		try {
			new File(dir, "unsubscribe").mkdir();
			// Both entries have count -1, so neither is ready and no request may be queued.
			pending(dir, "1", -1);
			pending(dir, "2", -1);
			// the position left by an earlier call over six entries
			Field f = CastanetWorkspace.class.getDeclaredField("ulast");
			f.setAccessible(true);
			// ulast 5 points past the two entries now present; unsubscribe must cope with that
			// position.
			f.setInt(ws, 5);
			ws.unsubscribe();
			assertFalse(tasks.toString(), tasks.contains("Castanet Unsubscribe Request"));
		} finally {
			ws.close();
		}
	}
}
