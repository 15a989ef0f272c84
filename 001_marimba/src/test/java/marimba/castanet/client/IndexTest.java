/*
 * Checks that an Index tree's size follows inserts and deletes, and that IndexStore.load recovers
 * a save cut off after the old file was moved aside as index.old.
 */
package marimba.castanet.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IndexTest {
	@Test
	public void deletingLastChildEmptiesDirectory() {
		Index root = new Index();
		// insert and delete give back the root to keep, so the result replaces root each time.
		root = root.insert("a.txt", new Index(5, 0x11L, 0x22L, false));
		assertEquals(5, root.getSize());
		root = root.delete("a.txt");
		assertEquals(0, root.getSize());
	}

	@Test
	public void loadPutsBackOldCopyAfterInterruptedSave() throws Exception {
		Index index = new Index();
		index = index.insert("properties.txt", new Index(12, 0x11L, 0x22L, false));
		File dir = Files.createTempDirectory("index").toFile();
		File file = new File(dir, "index.mrb");
		IndexStore.save(file, index);
		// a save stopped after moving the file aside and before putting the new one in place
		assertTrue(file.renameTo(new File(dir, "index.old")));

		Index back = IndexStore.load(file);
		assertNotNull(back);
		assertEquals(12, back.getSize());
		assertTrue(file.exists());
	}
}
