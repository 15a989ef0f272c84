// Stand-in for the browser's applet security manager. It is never installed;
// it only gives the privilege manager and the current class loader.
package netscape.security;

public class AppletSecurity extends SecurityManager {
	public static PrivilegeManager getPrivilegeManager() {
		return PrivilegeManager.getPrivilegeManager();
	}

	// The loader of the nearest caller whose loader is not the system
	// loader or one of its parents; null if there is none.
	public ClassLoader getCurrentClassLoader() {
		return (ClassLoader) StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s
			.map(f -> f.getDeclaringClass().getClassLoader())
			.filter(l -> !isSystem(l))
			.findFirst().orElse(null));
	}

	private static boolean isSystem(ClassLoader l) {
		for (ClassLoader p = ClassLoader.getSystemClassLoader(); p != null; p = p.getParent()) {
			if (p == l) {
				return true;
			}
		}
		return l == null;
	}
}
