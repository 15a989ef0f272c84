/*
 * Checks end-of-data handling of FastInputStream, error recording in FastOutputStream, and
 * ScannerInputStream's hex byte scan.
 */
package marimba.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class StreamTest {
	@Test
	public void readingStopsAtEndOfData() {
		FastInputStream in = new FastInputStream("abc".getBytes());
		assertEquals(3, in.skipBytes(10));

		in = new FastInputStream("a\r".getBytes());
		// A lone carriage return ends the line, and the call after it finds no data and gives
		// null.
		assertEquals("a", in.readLine());
		assertNull(in.readLine());
	}

	@Test
	public void failedWriteIsRecorded() {
		OutputStream failing = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		// Two shorts fill the 4-byte buffer, so the next write must reach the failing stream.
		FastOutputStream out = new FastOutputStream(failing, 4);
		out.writeShort(1);
		out.writeShort(2);
		out.write(3);
		assertTrue(out.getError());

		out = new FastOutputStream(failing, 4);
		out.writeShort(1);
		out.writeInt(2);
		assertTrue(out.getError());

		out = new FastOutputStream();
		// 70000 characters are more than the 65535 bytes a UTF length field can record, so the
		// write fails and adds nothing.
		out.writeUTF("x".repeat(70000));
		assertTrue(out.getError());
		assertEquals(0, out.size());
	}

	@Test
	public void hexByteLeavesWhatFollows() throws Exception {
		ScannerInputStream in = new ScannerInputStream(new ByteArrayInputStream("a  ;".getBytes()));
		assertEquals(-1, in.scanHexByte());
		assertEquals(';', in.scan());
	}
}
