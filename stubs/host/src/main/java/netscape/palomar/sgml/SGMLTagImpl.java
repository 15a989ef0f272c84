// Stand-in for the browser's HTML parser: a tag, backed by a jsoup element.
package netscape.palomar.sgml;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;

public class SGMLTagImpl implements SGMLTag {
	private Element element;

	public SGMLTagImpl(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getTagType() {
		return element.tagName().toUpperCase();
	}

	// Case-insensitive lookup; the first of duplicate attributes wins.
	public SGMLAttribute getAttribute(String name) {
		for (Attribute a : element.attributes()) {
			if (a.getKey().equalsIgnoreCase(name)) {
				return new SGMLAttribute(a.hasDeclaredValue() ? a.getValue() : null);
			}
		}
		return null;
	}
}
