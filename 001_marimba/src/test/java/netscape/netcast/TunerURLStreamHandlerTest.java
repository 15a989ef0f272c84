/*
 * Opens a tuner URL whose channel name holds markup and checks that the returned status page
 * escapes it.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class TunerURLStreamHandlerTest {
	@Test
	public void statusPageShowsTheChannelAsText() throws Exception {
		System.loadLibrary("nshost");
		// the workspace is one per JVM: make one only if no other test did, and drop it after
		boolean made = NSCastanetWorkspace.ws == null;
		if (made) {
			File dir = new File(Files.createTempDirectory("ws").toFile(), "workspace");
			System.setProperty("netcaster.workspace", dir.getPath());
		}
		try {
			NSTunerURLStreamHandler h = new NSTunerURLStreamHandler();
			// The name "<b>news" must appear as &lt;b&gt;news, and "?stop" gives the stopping
			// page.
			URL url = new URL(null, "tuner://127.0.0.1:1/<b>news?stop", h);
			String page = new String(h.openConnection(url).getInputStream().readAllBytes(), "ISO-8859-1");
			assertEquals("<title>&lt;b&gt;news</title><h1>stopping channel: &lt;b&gt;news</h1>", page);
		} finally {
			if (made) {
				// Close and the static cleanup run only for a workspace this test made.
				NSCastanetWorkspace.ws.close();
				NSCastanetWorkspace.doShutdownCleanup();
				System.clearProperty("netcaster.workspace");
			}
		}
	}
}
