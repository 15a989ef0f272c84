/*
 * Wraps the Castanet ThreadPool so its work runs with browser privileges: thread and thread-group
 * access are enabled when a pool thread runs and when a task is queued, and the internal target is
 * enabled before each task. Without a privilege manager no privileges are enabled and the work
 * proceeds as usual.
 */
package netscape.netcast;

import marimba.castanet.util.ThreadPool;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSThreadPool extends ThreadPool {

	NSThreadPool(String name, int maxThreads) {
		super(name, maxThreads);
	}

	// enable the thread privileges before running the pool
	public void run() {
		if (PrivilegeManager.getPrivilegeManager() != null)
		{
			PrivilegeManager.enablePrivilege("UniversalThreadAccess");
			PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
		}
		super.run();
	}

	public synchronized void add(Runnable task, Object keyobj, String desc, 
				     int priority) {
		if (PrivilegeManager.getPrivilegeManager() != null)
		{
			PrivilegeManager.enablePrivilege("UniversalThreadAccess");
			PrivilegeManager.enablePrivilege(
				"UniversalThreadGroupAccess");
		}
		super.add(task, keyobj, desc, priority);
	}

	/**
	 * The task runs directly on the pool thread once the target, if found, is enabled.
	 */
	protected void runClient(Runnable task) {
		PrivilegeManager privmgr = PrivilegeManager.getPrivilegeManager();
      	if (privmgr != null) {
         	Target t = Target.findTarget("MarimbaInternalTarget");
         	if (t != null) {
            	privmgr.enablePrivilege(t);
         	}
      	}
     	task.run();
   	}	
}
