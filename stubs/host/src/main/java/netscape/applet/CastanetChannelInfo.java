// Stand-in for the browser's class loader for a channel's classes: it reads
// classes from the channel's code base and defines classes from given bytes.
package netscape.applet;

import java.net.URL;
import java.net.URLClassLoader;

public class CastanetChannelInfo extends URLClassLoader {
	private static String workspacePath;

	public CastanetChannelInfo(URL codeBase, ClassLoader parent) {
		super(new URL[] { codeBase }, parent);
	}

	// The workspace root directory.
	public static void setWorkspacePath(String path) {
		workspacePath = path;
	}

	public Class classFromBytes(byte[] buf, String name) {
		return defineClass(name, buf, 0, buf.length);
	}
}
