// Stand-in for the browser's HTML parser: a node of the parsed tree.
package netscape.palomar.sgml;

public interface SGMLElement {
}
