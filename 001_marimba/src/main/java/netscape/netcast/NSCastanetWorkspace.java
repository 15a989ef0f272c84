/*
 * Holds the process-wide Castanet state in static fields: the workspace, the browser-side
 * NSNetcast and a queue of TunerCommands waiting for that browser. getCastanetWorkspace builds and
 * starts the workspace on first use and returns the same one afterwards; init registers the
 * browser and attaches the workspace to it. Commands passed to add before init are chained through
 * their next field and later submitted by executeScheduledEvents; after init they go to the
 * workspace at once. doShutdownCleanup clears every static so the next use starts over.
 */
package netscape.netcast;

import java.io.File;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetWorkspace;
import marimba.desktop.Desktop;

import netscape.net.URLStreamHandlerFactory;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

import sun.applet.AppletAudioClip;

/**
 * Class to create and run a Castanet workspace.
 */

public final class NSCastanetWorkspace implements CastanetConstants
{
	 static CastanetWorkspace ws = null;
	 static NSNetcast nc = null;
	 static String launchTransmitter = null;
	 static String launchChannel = null;
	 static TunerCommand pending = null;

	 // this method creates and runs the workspace
	 static synchronized CastanetWorkspace getCastanetWorkspace() {
		 if (ws == null) {
			 // enable the internal target privilege
			 PrivilegeManager privmgr =
				 PrivilegeManager.getPrivilegeManager();
			 if (privmgr != null) {
				 Target t = Target.findTarget(
					 "MarimbaInternalTarget");
				 if (t != null) {
					 privmgr.enablePrivilege(t);
				 }
			 }
			 // Create an audio clip once up front; failures are ignored.
			 try {
				new AppletAudioClip(null);
			 } catch (Throwable t) {}
			 // make sure that the "castanettuner:" and "tuner:" url
			 // protocols are supported by java.net.URL
			 URLStreamHandlerFactory.registerProtocolHandler("castanettuner",
				 "netscape.netcast.NSCastanetTunerURLStreamHandler");
			 URLStreamHandlerFactory.registerProtocolHandler("tuner",
				 "netscape.netcast.NSTunerURLStreamHandler");

			 try {
				 // create a workspace object
				 NSCastanetEnvironment env = new NSCastanetEnvironment();
				 // The workspace directory comes from the native environment, and the file cache
				 // lives in its "files" subdirectory.
				 File wsDir = new File(env.getWorkspaceDir());
				 File filesDir = new File(wsDir, "files");
				 NSMD5 md5 = new NSMD5();
				 MappedFileCache mfc = 
					new MappedFileCache(filesDir);
				 // Network and local work get separate pools, sized by the MAX_CONCURRENT
				 // constants.
				 NSThreadPool networkThreadPool = 
					new NSThreadPool("Castanet Network", MAX_CONCURRENT_NETWORK);
				 NSThreadPool localTaskPool = 
					new NSThreadPool("Castanet Local", MAX_CONCURRENT_LOCAL);
				 ws = new CastanetWorkspace(env, mfc, wsDir,
					 md5, networkThreadPool, localTaskPool); 
				 ws.start();
			 } catch (CastanetException ce) {
				 ce.printStackTrace();
				 return null;
			 }
		 }
		 return ws;
	 }

	 // checks the caller's principal, then sets up the desktop and workspace
	 public static synchronized void init(NSNetcast net) {
		 PrivilegeManager privmgr =
			 PrivilegeManager.getPrivilegeManager();
		 // With no privilege manager the check is skipped. If the caller's first principal fails
		 // the match, only a warning is printed and nc stays null, so add keeps queueing.
		 if (privmgr == null || privmgr.checkMatchPrincipal(
			 privmgr.getMyPrincipals()[0],
			 1)) {
			 new Desktop(net);
			 nc = net;
			 nc.setCastanetWorkspace(getCastanetWorkspace());
		 } else {
			 System.out.println("WARNING: getCastanetWorkspace not called by correct principal");
		 }
	 }

	 /**
	  * Expects init to have set nc and ws: each queued command gets nc and is submitted as a local
	  * task with priority 5, oldest first, then the queue is emptied.
	  */
	 public static synchronized void executeScheduledEvents() {
		 // run any delayed castanet commands
		 TunerCommand cmd = pending;
		 while (cmd != null) {
			 cmd.nc = nc;
			 ws.addLocalTask(cmd, "Tuner Command", 
				 5); 
			 cmd = cmd.next;
		 }
		 pending = null;
	 }

	 static synchronized void add(TunerCommand cmd) {
		 if (nc == null) {
			 // Before init, commands are appended at the tail so they later run in arrival order.
			 if (pending == null) {
				 pending = cmd;
			 } else {
				 TunerCommand last = pending;
				 while (last.next != null) last = last.next;
				 last.next = cmd;
			 }
		 } else {
			 cmd.nc = nc;
			 ws.addLocalTask(cmd, "Tuner Command", 
				 5);
		 }
	 }

	 static boolean showDocument(String s, String t) {
		 NSNetcast nc = NSCastanetWorkspace.nc;
		 if (nc != null) {
			 if (nc.showDocument(s, t)) {
				 return true;
			 }
		 }
		 return false;
	 }

	 static void showStatus(String s) {
		 if (nc != null) {
			 nc.showStatus(s);
		 }
	 }


	 public static void doShutdownCleanup() {
		ws=null;
		nc=null;
		launchTransmitter=null;
		launchChannel=null;
		pending=null;
	 }
 }
