// Stand-in for the browser's privilege target: one interned object per name.
package netscape.security;

import java.util.Hashtable;

public class Target {
	private static Hashtable targets = new Hashtable();

	final String name;

	private Target(String name) {
		this.name = name;
	}

	// Any name is known: the target is made on first use.
	public static synchronized Target findTarget(String name) {
		Target t = (Target) targets.get(name);
		if (t == null) {
			t = new Target(name);
			targets.put(name, t);
		}
		return t;
	}

	// The principal is not told apart.
	public static Target findTarget(String name, Principal p) {
		return findTarget(name);
	}
}
