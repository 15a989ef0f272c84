// Stand-in for the browser's HTML parser: walks a parsed tree's tags in
// document order (pre-order), starting with the given tag itself.
package netscape.palomar.util;

import java.util.Enumeration;
import java.util.Iterator;

import netscape.palomar.sgml.SGMLTag;
import netscape.palomar.sgml.SGMLTagImpl;
import org.jsoup.nodes.Element;

public class TreeEnumeration implements Enumeration {
	private Iterator elements;

	public TreeEnumeration(SGMLTag root) {
		elements = ((SGMLTagImpl)root).getElement().getAllElements().iterator();
	}

	public boolean hasMoreElements() {
		return elements.hasNext();
	}

	public Object nextElement() {
		return new SGMLTagImpl((Element)elements.next());
	}
}
