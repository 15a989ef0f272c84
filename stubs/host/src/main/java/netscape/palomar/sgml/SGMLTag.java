// Stand-in for the browser's HTML parser: a tag node of the parsed tree.
package netscape.palomar.sgml;

public interface SGMLTag extends SGMLElement {
}
