// Stand-in for the browser's applet audio clip, played through a
// javax.sound.sampled Clip that is loaded on first use. Where there is no
// audio device (or the sound cannot be read) it only logs.
package netscape.applet;

import java.applet.AudioClip;
import java.net.URL;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AppletAudioClip implements AudioClip {
	private URL url;
	private Clip clip;
	private boolean failed;

	public AppletAudioClip(URL url) {
		this.url = url;
	}

	private synchronized Clip getClip() {
		if (clip == null && !failed) {
			try {
				Clip c = AudioSystem.getClip();
				c.open(AudioSystem.getAudioInputStream(url));
				clip = c;
			} catch (Exception e) {
				failed = true;
				System.out.println("AppletAudioClip: no sound for " + url + ": " + e);
			}
		}
		return clip;
	}

	public void play() {
		Clip c = getClip();
		if (c != null) {
			c.stop();
			c.setFramePosition(0);
			c.start();
		}
	}

	public void loop() {
		Clip c = getClip();
		if (c != null) {
			c.loop(Clip.LOOP_CONTINUOUSLY);
		}
	}

	public void stop() {
		Clip c = getClip();
		if (c != null) {
			c.stop();
		}
	}
}
