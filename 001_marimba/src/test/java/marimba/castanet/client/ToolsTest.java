/*
 * Runs the command-line main methods of Index and ScannerInputStream and checks what they print.
 */
package marimba.castanet.client;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import marimba.io.ScannerInputStream;

import org.junit.Test;

public class ToolsTest {
	/**
	 * Gives what the tool printed; System.out is put back in finally, so a failing tool leaves
	 * later tests printing normally.
	 */
	String run(Runnable tool) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			tool.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void indexPrintsStoredIndex() throws Exception {
		Index index = new Index();
		index = index.insert("properties.txt", new Index(12, 0x11L, 0x22L, false));
		index = index.insert("classes/Main.class", new Index(300, 0x33L, 0x44L, false));
		File file = new File(Files.createTempDirectory("index").toFile(), "index.mrb");
		IndexStore.save(file, index);

		String out = run(() -> Index.main(new String[] {file.getPath()}));

		// The root line holds the total size, 12 + 300 = 312, and each level down is indented four
		// more spaces.
		assertTrue(out, out.startsWith("312 "));
		assertTrue(out, out.contains("    \"classes\" 300 "));
		assertTrue(out, out.contains("        \"Main.class\" 300 "));
		assertTrue(out, out.contains("    \"properties.txt\" 12 12"));
	}

	@Test
	public void scannerCountsTokensAndLines() {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("name = \"value\";\nlist { 1, 2 }\n\n".getBytes()));
		try {
			String out = run(() -> ScannerInputStream.main(new String[0]));
			// The input has ten tokens, name, =, "value", ;, list, {, 1, the comma, 2 and }, and
			// three newlines.
			assertTrue(out, out.contains("tokens=10"));
			assertTrue(out, out.contains("lines=3"));
		} finally {
			System.setIn(in);
		}
	}
}
