/*
 * Parses a CR/LF text block whose second, third and fourth lines are command, host and channel,
 * and builds the matching TunerCommand. A bare "start" becomes CONFIRM_START while "start,args"
 * starts at once with the comma-separated arguments; unknown commands are ignored. Blank lines are
 * skipped as delimiters, and fewer than four lines makes nextToken throw NoSuchElementException.
 */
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
		if (cmd.equals("start")) {
			new TunerCommand(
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
			new TunerCommand(
				TunerCommand.START,
				host, channel, args);
		} else if (cmd.equals("subscribe")) {
			new TunerCommand(
				TunerCommand.SUBSCRIBE, 
				host, channel);
		} else if (cmd.equals("stop")) {
			new TunerCommand(
				TunerCommand.STOP, 
				host, channel);
		} else if (cmd.equals("update")) {
			new TunerCommand(
				TunerCommand.UPDATE, 
				host, channel);
		}
	}
}
