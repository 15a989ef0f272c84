/*
 * Checks that a thread waiting for a pending cache file wakes on failure or completion, and that
 * deleting a cached file waits for the cache's lock.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

import org.junit.Test;

public class FileCacheTest {
	interface Step {
		void run() throws Exception;
	}

	// Waits for the file in a thread of its own, runs the step once the thread is listed as a
	// waiter, and gives what waitFor returned.
	static boolean waitFor(MappedFileCache cache, CastanetFile file, Step step) throws Exception {
		FutureTask<Boolean> task = new FutureTask<Boolean>(file::waitFor);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		// waiters stays null until the waiting thread has registered, so the step cannot run
		// before the wait starts.
		while (cache.waiters == null) {
			Thread.sleep(10);
		}
		step.run();
		// Fails with a timeout if waitFor never returns.
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void waitForReturnsWhenTheDownloadFailsOrEnds() throws Exception {
		MappedFileCache cache = new MappedFileCache(Files.createTempDirectory("cache").toFile());
		Checksum failed = new Checksum(1L, 2L);
		assertFalse(waitFor(cache, cache.getPending(failed, 5), () -> cache.notifyError(failed)));
		Checksum done = new Checksum(3L, 4L);
		// The five bytes written match the size given to getPending, and waitFor then gives true.
		assertTrue(waitFor(cache, cache.getPending(done, 5), () -> {
			RAFOutputStream out = cache.create(done, 5);
			out.write(new byte[5], 0, 5);
			out.close();
		}));
	}

	@Test
	public void deletingAFileChangesTheIndexOnlyUnderTheCacheLock() throws Exception {
		MappedFileCache cache = new MappedFileCache(Files.createTempDirectory("cache").toFile());
		Checksum key = new Checksum(5L, 6L);
		RAFOutputStream out = cache.create(key, 1);
		out.write(7);
		out.close();
		File file = (File) cache.get(key);
		Thread t = new Thread(file::delete);
		// Holding the cache's lock keeps the delete from finishing, so after a one-second join the
		// count is still 1.
		synchronized (cache) {
			t.start();
			t.join(1000);
			assertEquals(1, cache.count);
		}
		t.join();
		assertEquals(0, cache.count);
		assertNull(cache.get(key));
	}
}
