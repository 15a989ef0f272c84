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
				TunerCommand.CONFIRM_START, 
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
				TunerCommand.START,
				host, channel, args);
		} else if (cmd.equals("subscribe")) {
			cmdo = new TunerCommand(
				TunerCommand.SUBSCRIBE, 
				host, channel);
		} else if (cmd.equals("stop")) {
			cmdo = new TunerCommand(
				TunerCommand.STOP, 
				host, channel);
		} else if (cmd.equals("update")) {
			cmdo = new TunerCommand(
				TunerCommand.UPDATE, 
				host, channel);
		}
	}
}
