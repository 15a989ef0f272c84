package marimba.io;

import static org.junit.Assert.*;


import org.junit.Test;

public class StreamTest {
	@Test
	public void readingStopsAtEndOfData() {
		FastInputStream in = new FastInputStream("abc".getBytes());
		assertEquals(3, in.skipBytes(10));

		in = new FastInputStream("a\r".getBytes());
		assertEquals("a", in.readLine());
		assertNull(in.readLine());
	}
}
