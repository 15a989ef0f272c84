// Stand-in for the browser's HTML parser, built on jsoup. jsoup keeps
// SCRIPT and STYLE text raw, decodes entities and sniffs the charset.
package netscape.palomar.htmllite;

import java.io.IOException;
import java.io.InputStream;

import netscape.palomar.sgml.SGMLTag;
import netscape.palomar.sgml.SGMLTagImpl;
import org.jsoup.Jsoup;

public class LiteParser {
	// Each call gets its own parser, so crawler threads share nothing.
	public static LiteParser getParser() {
		return new LiteParser();
	}

	// The root of the parsed tree, or null when there is no stream.
	public SGMLTag parseStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		return new SGMLTagImpl(Jsoup.parse(in, null, ""));
	}
}
