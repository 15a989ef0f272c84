package netscape.netcast;

import java.awt.Event;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.channel.Application;
import marimba.util.Timer;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * Runs a channel's application. Created when the channel enters 404 (notifying) or 405 (starting);
 * the thread lives in its own ApplicationThreadGroup, whose loader reads the channel's files. It
 * loads the class named by the "main" channel property, hands it its context and either delivers
 * the data notification (404) or starts it (405). A started application is watched as an observer
 * of the channel: 407 stops it, 408 kills it, and data events are passed to its handleEvent.
 * Failures are reported as channel errors (602) with the detail codes 862 to 872.
 */
public class ApplicationThread extends Thread implements CastanetObserver
{
	CastanetChannel ci;
	/**
	 * Only 404 (notifying) is checked; any other code is treated as a start.
	 */
	int code;
	Object arg;
	// Null once the group has been handed to a ThreadGroupStopper.
	ApplicationThreadGroup group;
	Application app;
	boolean stopping;

	/**
	 * Starts the thread at once; the caller keeps no reference.
	 */
	public ApplicationThread(CastanetChannel ci, int code, Object arg) {
		// The group must exist before super() can place the thread in it, hence the static helper.
		this(newGroup(ci), ci, code, arg);
	}

	ApplicationThread(ApplicationThreadGroup group, CastanetChannel ci, int code, Object arg) {
		super(group, "Application-" + ci.getName());
		this.group = group;
		this.ci = ci;
		this.code = code;
		this.arg = arg;
		// Every field is set before start(), so run() sees them all.
		start();
	}

	/**
	 * The group's loader reads classes below the channel's code base, with this package's loader
	 * as parent so the application sees the channel classes.
	 */
	static ApplicationThreadGroup newGroup(CastanetChannel ci) {
		if (PrivilegeManager.getPrivilegeManager() != null) {
			PrivilegeManager.enablePrivilege("UniversalThreadAccess");
			PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
		}
		ApplicationThreadGroup group = new ApplicationThreadGroup(ci.getName());
		group.loader = new CastanetChannelInfo(new ApplicationContext(ci).getCodeBase(),
						       ApplicationThread.class.getClassLoader());
		return group;
	}

	public void run() {
		PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			// When the target is not registered, the thread runs without that privilege.
			Target t = Target.findTarget("MarimbaInternalTarget");
			if (t != null) {
				pm.enablePrivilege(t);
			}
		}

		String main = ci.getChannelProperty("main");
		if (main == null) {
			end(CASTANET_ERROR_NO_MAIN, null);
			return;
		}
		Object obj;
		try {
			// newInstance() needs a public no-argument constructor; see the catch blocks below for
			// how each failure is reported.
			obj = group.loadPersistentClass(main).newInstance();
		} catch (ClassNotFoundException e) {
			end(CASTANET_ERROR_NO_CLASS, main);
			return;
		} catch (NoSuchMethodError e) {
			end(CASTANET_ERROR_CONSTRUCTOR, main);
			return;
		} catch (IllegalAccessException e) {
			end(CASTANET_ERROR_NO_PERMISSION, main);
			return;
		} catch (ThreadDeath e) {
			// ThreadDeath is rethrown here and below so a stop of the group still ends this
			// thread.
			throw e;
		} catch (Throwable e) {
			// InstantiationException (with a NoSuchMethodException behind it where there is no
			// no-argument constructor), or whatever the constructor or class initialiser threw.
			end(e instanceof InstantiationException && e.getCause() instanceof NoSuchMethodException ?
				CASTANET_ERROR_CONSTRUCTOR : CASTANET_ERROR_NO_INSTANCE, main);
			return;
		}
		if (!(obj instanceof Application)) {
			end(CASTANET_ERROR_NOT_APPLICATION, main);
			return;
		}
		app = (Application)obj;

		// Tracks the step in progress, so a failure is reported with the detail of the step that
		// threw.
		int detail = CASTANET_ERROR_SET_CONTEXT;
		try {
			app.setContext(new ApplicationContext(ci));
			if (code == CASTANET_CHANNEL_NOTIFYING) {
				// The application only hears about the pending data; it is not started.
				detail = CASTANET_ERROR_NOTIFY;
				app.handleEvent(new Event(app, Application.DATA_NOTIFY_EVENT, arg));
				// Detail 0 reports no error but still tells the channel the application stopped
				// and tears down the group.
				end(0, null);
				return;
			}
			detail = CASTANET_ERROR_START;
			// Observing before started() lets the argument event that started() sends reach the
			// application.
			ci.addObserver(this);
			app.start();
			// Only after start() returns without throwing is the channel told the application
			// runs.
			ci.started();
		} catch (ThreadDeath e) {
			throw e;
		} catch (Throwable e) {
			end(detail, e);
			return;
		}

		// Stopping runs here, inside the group, so a kill (408) can still get through while the
		// application's stop() hangs.
		synchronized (this) {
			// Loops because wait() may return without a notify; interrupts are ignored and only
			// the flag ends the wait.
			while (!stopping) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		try {
			// Called outside the lock, so end(), which is synchronized, can still run for a kill
			// while stop() hangs.
			app.stop();
		} catch (ThreadDeath e) {
			throw e;
		} catch (Throwable e) {
			end(CASTANET_ERROR_STOP, e);
			return;
		}
		end(0, null);
	}

	/**
	 * Called on the workspace's notifier thread for the channel's events.
	 */
	public void notify(CastanetObject obj, int evt, Object arg) {
		switch (evt) {
		case CASTANET_CHANNEL_STOPPING:
			synchronized (this) {
				stopping = true;
				notifyAll();
			}
			break;
		case CASTANET_CHANNEL_KILLING:
			// A kill skips the application's stop() and tears the group down directly.
			end(0, null);
			break;
		case Application.DATA_AVAILABLE_EVENT:
		case Application.DATA_INSTALLED_EVENT:
			// The channel sends no argument, but applications expect the channel name.
			forward(evt, ci.getName());
			break;
		case Application.DATA_UPDATE_EVENT:
		case Application.DATA_NONE_AVAILABLE_EVENT:
		case Application.APP_ARGV_EVENT:
			forward(evt, arg);
			break;
		}
	}

	/**
	 * A failure is reported as a channel error but does not end the application.
	 */
	void forward(int id, Object arg) {
		try {
			app.handleEvent(new Event(app, id, arg));
		} catch (ThreadDeath e) {
			throw e;
		} catch (Throwable e) {
			ci.notifyException(CASTANET_ERROR_CHANNEL, CASTANET_ERROR_AVAILABLE, e);
		}
	}

	/**
	 * Reports detail unless it is 0, tells the channel that the application stopped and tears the
	 * group down. Only the first call does anything; a kill and a normal stop may race.
	 */
	synchronized void end(int detail, Object why) {
		// Kept in a local because the field is cleared at once.
		ApplicationThreadGroup g = group;
		if (g == null) {
			return;
		}
		// Cleared first so any later call returns at once.
		group = null;
		if (detail != 0) {
			ci.notifyException(CASTANET_ERROR_CHANNEL, detail, why);
		}
		// Removed before stopped(), so this object's notify no longer forwards the channel's
		// events.
		ci.removeObserver(this);
		ci.stopped();
		// Uses g, since the field is already null.
		Timer.flush(g.loader);
		ci.getEnvironment().flush(ci.getBase());
		// Done last, as end() may be running on a thread of g itself.
		new ThreadGroupStopper(ci.getWorkspace(), g);
	}
}
