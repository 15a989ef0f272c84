/*
 * Adapts a Castanet channel to the marimba.channel.ApplicationContext interface, so a running
 * channel application can reach its files, data directory, parameters, log, profile, timestamps
 * and lifecycle, and can drive other channels through tuner commands. Most methods first enable a
 * privilege through the browser PrivilegeManager, but only when a manager exists and the named
 * target is registered. They then delegate to the CastanetChannel given at construction or to its
 * CastanetEnvironment. Data, log and profile calls use MarimbaAppContextTarget, while restart,
 * stop and update use MarimbaInternalTarget. The data directory path and the parsed parameter file
 * are built on first use and cached in fields.
 */
package netscape.netcast;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetFile;
import marimba.channel.Updates;
import marimba.util.Props;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class ApplicationContext implements marimba.channel.ApplicationContext, CastanetConstants
{
	/**
	 * The channel that every delegating call goes to, fixed for the life of this context.
	 */
	private CastanetChannel channel;
	/**
	 * Cached result of getDataDirectory, null until the first call.
	 */
	private String dataDir;
	/**
	 * Taken from the channel once in the constructor; network state, media loading and document
	 * display all go through it.
	 */
	private CastanetEnvironment env;
	ApplicationContext(CastanetChannel parent)
	{
		channel = parent;
		env = parent.getEnvironment();
	}
	public URL getBase() { return channel.getBase(); }
	public URL getCodeBase() {
	    // Enable the Marimba app context privilege if available.
            PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	    if (pm != null) {
		    Target t = Target.findTarget("MarimbaAppContextTarget");
		    if (t != null) {
			pm.enablePrivilege(t);
		    }
	    }
		String path = channel.getChannelProperty("codebase");
		if (path != null) {
			// The trailing slash makes the codebase act as a directory, so names later resolved
			// against it land inside it instead of replacing its last path segment.
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			try {
				return new URL(channel.getBase(), path);
			} catch (MalformedURLException e) { }
		}
		return channel.getBase();
	}
	
	public URL getDataBase() { return channel.getDataBase(); }
	
	public boolean channelFileExists(String fileName) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		if (pm != null) {
			Target t = Target.findTarget("MarimbaAppContextTarget");
			if (t != null) {
				pm.enablePrivilege(t);
			}
		}
		return channel.fileExists(fileName);
	}
	
	public String[] listChannelDirectory(String dirName) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }           
		return channel.listDirectory(dirName);
	}

	public String getDataDirectory() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		// The path is built once, with a trailing separator so callers can append a file name
		// directly. Later calls return the cached string without asking the channel again.
		if (dataDir == null) {
			dataDir = channel.getDataDirectoryCreate().getPath() + File.separatorChar;
		}
		return dataDir;
	}
	public Updates getPendingUpdates() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return channel.getPendingUpdates();
	}
	/**
	 * Always throws, so callers get a RuntimeException instead of a path.
	 */
	public String getChannelDirectory() {
		throw new RuntimeException("getChannelDirectory() no longer supported");
	}
	/**
	 * Unlike most methods here, no privilege is enabled before asking the transmitter for its
	 * address.
	 */
	public String getServerName() {
		return channel.getTransmitter().getAddress();
	}
	public String getChannelName() {
		return channel.getName();
	}
	/**
	 * Parameters read from the channel's parameters.txt, loaded lazily by getParameter and reused
	 * for all later lookups.
	 */
	Props param;
	/**
	 * Synchronized so that concurrent first calls cannot both load the file. The name is looked up
	 * in parameters.txt first, falling back to the channel property of the same name; if the file
	 * is absent, the Props stays empty and every lookup goes to the channel property.
	 */
	public synchronized String getParameter(String name) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		if (param == null) {
			param = new Props(null,null);
			CastanetFile pfile = channel.getFile("parameters.txt"); //XXX hardcode
			if (pfile != null) {
				InputStream in = pfile.getInputStream();
				try {
					// A read error is swallowed and the Props object is kept as it is, so the file
					// is not read again for this context.
					param.load(in);
				} catch (IOException e) {
				} finally {
					// The stream is closed whether or not loading succeeded.
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		String val = param.getProperty(name);
		if (val != null) {
			return val;
		} else {
			return channel.getChannelProperty(name);
		}
	}
	public void installData(String fileName) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		channel.install(fileName);
	}
	public boolean appendLog(byte buf[]) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return channel.appendLog(buf);
	}
	/**
	 * Converts the string to one byte per char and forwards it to appendLog(byte[]), which enables
	 * its own privilege before writing.
	 */
	public boolean appendLog(String line) {
		int len = line.length();
		byte buf[] = new byte[len];
		// This String.getBytes form keeps only the low eight bits of each char: 'é' (U+00E9)
		// becomes 0xE9, and chars above U+00FF lose their high byte.
		line.getBytes(0, len, buf, 0);
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return appendLog(buf);
	}
	public byte[] getProfile() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return channel.getProfile();
	}
	public boolean setProfile(byte buf[]) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return channel.setProfile(buf);
	}
	public long publishTime() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return channel.getPublishTime();
	}
	public long updateTime() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		return channel.getUpdateTime();
	}
	/**
	 * Restart, stop and update use the MarimbaInternalTarget privilege rather than the app-context
	 * one.
	 */
	public void restart() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaInternalTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		channel.restart();
	}
	public void stop() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaInternalTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		channel.stop();
	}
	public void update() {
		// With the network disabled, the call returns without enabling a privilege or updating.
		if (env.networkEnabled()) {
	        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
	        if (pm != null) {
	            Target t = Target.findTarget("MarimbaInternalTarget");
	            if (t != null) {
	                pm.enablePrivilege(t);
	            }
	        }
			channel.update();
		}
	}

	public void startChannel(String serverName, String channelName) {
		// The command is built against the channel's workspace and not kept. This overload passes
		// an empty presenter argument array.
		new TunerCommand(channel.getWorkspace(), TunerCommand.START, serverName, channelName, new String[0]);
	}
	public void startChannel(String serverName, String channelName, String presenterArgs[]) {
		new TunerCommand(channel.getWorkspace(), TunerCommand.START, serverName, channelName, presenterArgs);
	}
	public void subscribeChannel(String serverName, String channelName) {
		new TunerCommand(channel.getWorkspace(), TunerCommand.SUBSCRIBE, serverName, channelName);
	}
	public void unsubscribeChannel(String channelName) {
		// Both unsubscribe and remove address the named channel on this channel's own transmitter,
		// through getServerName.
		new TunerCommand(channel.getWorkspace(), TunerCommand.UNSUBSCRIBE, getServerName(), channelName);
	}
	public void removeChannel(String channelName) {
		new TunerCommand(channel.getWorkspace(), TunerCommand.REMOVE, getServerName(), channelName);
	}
	public String[] listChannels() {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
        if (pm != null) {
            Target t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		// Only channels marked subscribed on this channel's transmitter are listed. The loop below
		// runs backward but writes each name at its own index, so the order matches the
		// transmitter's array.
		CastanetChannel children[] = channel.getTransmitter().getChannels(CASTANET_CHANNEL_SUBSCRIBED);
		String names[] = new String[children.length];
		for (int i = children.length; i-- > 0; ) {
			names[i] = children[i].getName();
		}
		return names;
	}

	public String getChannelStatus(String channelName) {
        PrivilegeManager pm = PrivilegeManager.getPrivilegeManager();
		Target t = null;
        if (pm != null) {
            t = Target.findTarget("MarimbaAppContextTarget");
            if (t != null) {
                pm.enablePrivilege(t);
            }
        }
		CastanetChannel chl = channel.getTransmitter().getChannel(channelName);
        // The privilege is enabled only around the transmitter lookup and is disabled right after.
        // t is non-null only when pm is, so the disable call always has a manager.
        if (t != null) {
			pm.disablePrivilege(t);
		}
		if (chl != null) {
			// The five active states all report "running"; any other status, or an unknown channel
			// name, gives null.
			switch (chl.getChannelStatus()) {
				case CASTANET_CHANNEL_LISTED:
					return "listed";

				case CASTANET_CHANNEL_UNSUBSCRIBED:
					return "unsubscribed";

				case CASTANET_CHANNEL_SUBSCRIBED:
					return "subscribed";

				case CASTANET_CHANNEL_NOTIFYING:
				case CASTANET_CHANNEL_STARTING:
				case CASTANET_CHANNEL_RUNNING:
				case CASTANET_CHANNEL_STOPPING:
				case CASTANET_CHANNEL_KILLING:
					return "running";
			}
		}
		return null;		
	}
	public boolean networkEnabled() {
		return env.networkEnabled();
	}
	public boolean enableNetwork() {
		return env.enableNetwork();
	}
	public AudioClip getAudioClip(URL url) {
		return env.getAudioClip(url);
	}
	public Image getImage(URL url) { return env.getImage(url); }
	/**
	 * URLs reach the environment in external string form; overloads without a target pass null for
	 * it.
	 */
	public void showDocument(URL url) { env.showDocument(url.toExternalForm(), null); }
	public void showDocument(URL url, String t) { env.showDocument(url.toExternalForm(), t); }
	public void showDocument(String s) { env.showDocument(s, null); }
	public void showDocument(String s, String t) { env.showDocument(s, t); }
	public void showStatus(String s) { env.showStatus(s); }
}
