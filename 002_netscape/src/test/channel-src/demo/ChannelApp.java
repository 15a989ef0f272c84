/*
 * Reports to ChannelLog what a channel application receives from its runtime: its class loader,
 * thread group, channel name, a document fetched from the channel base, a parameter, a write to
 * its data directory, and each event it gets. Tests compare these lines in order, so the order of
 * the add calls matters.
 */
package demo;

import java.awt.Event;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import marimba.channel.Application;
import marimba.channel.ApplicationContext;

import netscape.netcast.application.ChannelLog;

// The application of the test channel "app": it tells ChannelLog what it gets from its context.
public class ChannelApp implements Application {
	ApplicationContext context;

	public void setContext(ApplicationContext context) {
		this.context = context;
		ChannelLog.put("loader", getClass().getClassLoader());
		ChannelLog.add("context " + context.getChannelName());
	}

	public void start() {
		ChannelLog.put("group", Thread.currentThread().getThreadGroup());
		ChannelLog.add("start");
		try {
			URL doc = new URL(context.getBase(), "doc.txt");
			InputStream in = doc.openStream();
			ChannelLog.add("doc " + new String(in.readAllBytes(), "ISO-8859-1").trim());
			in.close();
			ChannelLog.add("greeting " + context.getParameter("greeting"));
			// The file name is appended directly, so this relies on the data directory path
			// already ending in a separator.
			File seen = new File(context.getDataDirectory() + "seen.txt");
			FileOutputStream out = new FileOutputStream(seen);
			out.write('x');
			out.close();
			ChannelLog.add("data " + seen.isFile());
			context.showDocument(doc);
		} catch (Exception e) {
			ChannelLog.add("failed " + e);
		}
	}

	public void stop() {
		ChannelLog.add("stop");
	}

	public boolean handleEvent(Event evt) {
		// A String[] argument is joined with commas, so a start with arguments a and b logs "a,b".
		// Any other argument, null included, is logged as it is.
		Object arg = evt.arg instanceof String[] ? String.join(",", (String[]) evt.arg) : evt.arg;
		ChannelLog.add("event " + Integer.toHexString(evt.id) + " " + arg);
		return true;
	}
}
