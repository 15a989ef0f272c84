package marimba.castanet.client;

import static org.junit.Assert.*;

import org.junit.Test;

public class IndexTest {
	@Test
	public void deletingLastChildEmptiesDirectory() {
		Index root = new Index();
		root = root.insert("a.txt", new Index(5, 0x11L, 0x22L, false));
		assertEquals(5, root.getSize());
		root = root.delete("a.txt");
		assertEquals(0, root.getSize());
	}

}
