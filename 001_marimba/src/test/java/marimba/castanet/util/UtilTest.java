/*
 * Exercises the checksum, encoding, thread pool, hashing and property file helpers, one small case
 * each.
 */
package marimba.castanet.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest {
	@Test
	public void streamsKeepEveryByte() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			// Multiplying by 7 makes many bytes negative; read() has to give them as 0 to 255,
			// because any negative value ends the loop early.
			data[i] = (byte) (i * 7);
		}
		MD5 md5 = new MD5();
		MD5InputStream in = new MD5InputStream(new ByteArrayInputStream(data), md5);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;) {
			read.write(c);
		}
		assertArrayEquals("read one byte at a time", data, read.toByteArray());
		assertEquals(md5.MD5(data, 0, data.length), in.getChecksum());

		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		EncoderStream out = new EncoderStream(encoded);
		out.write(1);
		// 0xF0 has its top bit set, so reading it back as 240 shows it is not sign-extended.
		out.write((byte) 0xF0);
		out.close();
		DecoderStream back = new DecoderStream(new ByteArrayInputStream(encoded.toByteArray()));
		assertEquals(1, back.read());
		assertEquals(0xF0, back.read());
	}

	@Test
	public void poolRunsEntryQueuedFirst() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		// One worker thread; the latch drops only when the queued runnable runs, and the wait
		// fails after five seconds.
		new ThreadPool("test", 1).add(ran::countDown, null, "first", 0);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void hashForMillionsOfItems() {
		BitHash hash = new BitHash(2000000);
		hash.add(0x1234L, 0x5678L);
		assertTrue(hash.contains(new Checksum(0x1234L, 0x5678L)));
	}

	@Test
	public void propsSaveUnderPlainFileName() {
		// A name with no parent directory; the file is removed in finally whatever the asserts
		// found.
		File file = new File("util-test-props.txt");
		try {
			Props props = new Props(file);
			props.setProperty("key", "value");
			assertTrue(props.save());
			Props back = new Props(file);
			assertTrue(back.load());
			assertEquals("value", back.getProperty("key"));
		} finally {
			file.delete();
		}
	}
}
