// Stand-in for the browser's HTML parser: one attribute of a tag.
package netscape.palomar.sgml;

public class SGMLAttribute {
	private String value;

	SGMLAttribute(String value) {
		this.value = value;
	}

	// The unquoted, entity-decoded value; null when the attribute has none.
	public String getUnicode() {
		return value;
	}
}
