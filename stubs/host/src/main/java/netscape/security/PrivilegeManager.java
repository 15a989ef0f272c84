// Stand-in for the browser's privilege manager. The browser granted a signed
// applet what it asked, so enabling a target only records it for the calling
// thread. Targets named in the system property netscape.security.deny
// (comma-separated) are refused with ForbiddenTargetException.
package netscape.security;

import java.util.HashSet;
import java.util.Set;

public class PrivilegeManager {
	private static final PrivilegeManager manager = new PrivilegeManager();
	private static final Principal system = new Principal();
	private static final Principal mine = new Principal();

	private final ThreadLocal enabled = new ThreadLocal() {
		protected Object initialValue() {
			return new HashSet();
		}
	};

	private PrivilegeManager() {
	}

	public static PrivilegeManager getPrivilegeManager() {
		return manager;
	}

	public static void enablePrivilege(String name) {
		manager.enablePrivilege(Target.findTarget(name));
	}

	public void enablePrivilege(Target t) {
		String deny = System.getProperty("netscape.security.deny");
		if (deny != null) {
			String[] names = deny.split(",");
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().equals(t.name)) {
					throw new ForbiddenTargetException(t.name);
				}
			}
		}
		((Set) enabled.get()).add(t);
	}

	public void revertPrivilege(Target t) {
		((Set) enabled.get()).remove(t);
	}

	public void disablePrivilege(Target t) {
		((Set) enabled.get()).remove(t);
	}

	public static Principal getSystemPrincipal() {
		return system;
	}

	public Principal[] getMyPrincipals() {
		return new Principal[] { mine };
	}

	/**
	 * Always true in this stub, whereas the browser's manager checks p against the principal of
	 * the caller n frames up.
	 */
	public boolean checkMatchPrincipal(Principal p, int n) {
		return true;
	}
}
