/*
 * Takes down an application thread group as a local workspace task. The constructor registers the
 * task. run calls close, waits 250 ms and tries destroy, up to three times, and stops at the first
 * destroy that does not throw.
 */
package netscape.netcast;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetWorkspace;

class ThreadGroupStopper implements Runnable, CastanetConstants {
    ApplicationThreadGroup group;

    ThreadGroupStopper(CastanetWorkspace ws, ApplicationThreadGroup group) {
        this.group = group;
        // Registration happens in the constructor, so creating the object is enough to queue the
        // task.
        ws.addLocalTask(this, "Destroy-" + group.getName(), 8);
    }

    public void run() {
        try {
            // destroy throws IllegalThreadStateException while threads remain, so each attempt
            // closes the group and pauses first.
            for (int i = 0 ; i < 3 ; i++) {
                group.close();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                }
                try {
                    group.destroy();
                    return;
                } catch (IllegalThreadStateException e) {
                }
            }
        } finally {
            // Whether or not destroy succeeded, the group reference is dropped and a garbage
            // collection is requested.
            group = null;
            Runtime.getRuntime().gc();
        }
    }
}
