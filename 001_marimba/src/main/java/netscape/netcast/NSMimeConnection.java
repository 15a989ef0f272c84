package netscape.netcast;

import java.util.StringTokenizer;
import java.util.Vector;

final class NSMimeConnection {
	NSMimeConnection(String data) {
		StringTokenizer st = new StringTokenizer(data, "\r\n");
		st.nextToken(); // skip the first line
		String cmd = st.nextToken();
		String host = st.nextToken();
		String channel = st.nextToken();
		TunerCommand cmdo;
		if (cmd.equals("start")) {
			cmdo = new TunerCommand(
				7, 
				host, channel);
		} else if (cmd.startsWith("start,")) {
			String argsTmp = cmd.substring(6);
			Vector vargs = new Vector();
			StringTokenizer tokens = new StringTokenizer(argsTmp, ",");
			while (tokens.hasMoreTokens()) {
				vargs.addElement(tokens.nextToken());
			}
			String args[] = new String[vargs.size()];
			vargs.copyInto(args);
			cmdo = new TunerCommand(
				0,
				host, channel, args);
		} else if (cmd.equals("subscribe")) {
			cmdo = new TunerCommand(
				3, 
				host, channel);
		} else if (cmd.equals("stop")) {
			cmdo = new TunerCommand(
				2, 
				host, channel);
		} else if (cmd.equals("update")) {
			cmdo = new TunerCommand(
				5, 
				host, channel);
		}
	}
}
