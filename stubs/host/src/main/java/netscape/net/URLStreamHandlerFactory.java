// Stand-in for the browser's registry of URL protocol handlers. Loading this
// class installs one JDK URLStreamHandlerFactory. A registered handler is
// made from its class name only when a URL first needs it. The browser's own
// castanet: protocol is served here too: it is rewritten to castanettuner:
// (or to http: for transmitter listings and channels/ paths) and that URL is
// opened.
package netscape.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

public class URLStreamHandlerFactory {
	private static Hashtable names = new Hashtable();
	private static Hashtable loaders = new Hashtable();

	static {
		URL.setURLStreamHandlerFactory(new java.net.URLStreamHandlerFactory() {
			public URLStreamHandler createURLStreamHandler(String protocol) {
				if (protocol.equals("castanet")) {
					return new CastanetHandler();
				}
				String name = (String) names.get(protocol);
				if (name == null) {
					return null;
				}
				try {
					return (URLStreamHandler) Class.forName(name, true,
						(ClassLoader) loaders.get(protocol)).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	public static void registerProtocolHandler(String protocol, String className) {
		Class caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		names.put(protocol, className);
		loaders.put(protocol, caller.getClassLoader());
	}

	static class CastanetHandler extends URLStreamHandler {
		protected URLConnection openConnection(URL u) throws IOException {
			String rest = u.toExternalForm().substring("castanet:".length());
			String url = "castanettuner:" + rest;
			if (rest.startsWith("//")) {
				int i = rest.indexOf('/', 2);
				String path = (i < 0) ? "" : rest.substring(i + 1);
				String host = (i < 0) ? rest : rest.substring(0, i);
				if (path.length() == 0 || path.equals("index.html") || path.endsWith("?listing")) {
					url = "http:" + host + "/channels?listing";
				} else if (path.startsWith("channels/")) {
					url = "http:" + rest;
				}
			}
			return new URL(url).openConnection();
		}
	}
}
