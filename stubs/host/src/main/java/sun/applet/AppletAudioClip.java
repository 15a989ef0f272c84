// Stand-in for the JDK's old applet audio clip, which JDK 17 no longer has.
// It has exactly one one-argument constructor, so new AppletAudioClip(null)
// is not ambiguous.
package sun.applet;

import java.net.URL;

public class AppletAudioClip extends netscape.applet.AppletAudioClip {
	public AppletAudioClip(URL url) {
		super(url);
	}
}
