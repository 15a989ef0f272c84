package demo;

import java.applet.Applet;

import netscape.netcast.application.ChannelLog;

// The applet of the test channel "applet", shown by marimba.channel.AppletViewer.
public class ChannelApplet extends Applet {
	public void init() {
		// This is kept so the test can reach the applet and its AppletViewer parent.
		ChannelLog.put("applet", this);
		ChannelLog.add("applet init " + getParameter("message"));
	}

	public void start() {
		ChannelLog.add("applet start " + getSize().width + "x" + getSize().height);
	}

	public void stop() {
		ChannelLog.add("applet stop");
	}
}
