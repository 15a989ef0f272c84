/*
 * Tuner action on one channel of one transmitter, run later as a Runnable. Every constructor ends
 * in the five-argument form, which hands the command to NSCastanetWorkspace.add. run dispatches on
 * cmd: the start codes go through Channel.add with a castanet URL, and the others look the channel
 * up with getChannel and call the matching channel method.
 */
package netscape.netcast;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

class TunerCommand implements Runnable {
    /**
     * Command codes dispatched in run; any other value makes run do nothing.
     */
    final static int START  = 0;
    final static int RESTART= 1;
    final static int STOP   = 2;
    final static int SUBSCRIBE = 3;
    final static int UNSUBSCRIBE = 4;
    final static int UPDATE = 5;
    final static int REMOVE = 6;
    final static int CONFIRM_START = 7;

    NSNetcast nc;
    CastanetWorkspace ws;
    int cmd;
    String transmitterName;
    String channelName;
    TunerCommand next;
    /**
     * Extra arguments; for START and CONFIRM_START each one is appended to the URL after a comma.
     */
    String argv[];

    TunerCommand(int cmd, String trans, String chan, String[] args) {
      this(NSCastanetWorkspace.getCastanetWorkspace(), cmd, trans, chan, args);
    }

    TunerCommand(int cmd, String trans, String chan){
        this(NSCastanetWorkspace.getCastanetWorkspace(), cmd, trans, chan, new String[0]);
    }

    TunerCommand(CastanetWorkspace ws, int cmd, String trans, String chan,
                 String args[]) {
        this.ws = ws;
        this.cmd = cmd;
        this.transmitterName = trans;
        this.channelName = chan;
        this.argv = args;
        // Construction queues the command, so callers create it just for that effect.
        NSCastanetWorkspace.add(this);
    }

    /**
     * With create set and the network enabled, missing transmitter and channel records are
     * created; otherwise only existing ones are found, and null means one of them is missing.
     */
    CastanetChannel getChannel(boolean create) {
      CastanetChannel channel;
      if (create && ws.getEnvironment().networkEnabled()) {
          CastanetTransmitter transmitter;
          transmitter = ws.getTransmitterCreate(transmitterName);
          if (transmitter != null) {
            channel = transmitter.getChannelCreate(channelName);
          }
        else {
          channel = null;
        }
      }
        else {
            CastanetTransmitter   transmitter;
            transmitter = ws.getTransmitter(transmitterName);
            if (transmitter != null) {
                channel = transmitter.getChannel(channelName);
            }
            else {
                channel = null;
            }
        }
        return channel;
    }

    TunerCommand(CastanetWorkspace ws, int cmd, String trans, String chan) {
        this(ws, cmd, trans, chan, new String[0]);
    }

    public void run() {
        CastanetChannel channel;

        switch (cmd) {
        case START:
        case CONFIRM_START:
            int j;
            StringBuffer classes = new StringBuffer();
            for(j=0; j<argv.length; j++) {
                classes.append(',');
                classes.append(argv[j]);
            }
            Channel.add("castanet://" + transmitterName + "/" + channelName + "?start" + classes, argv);
            break;
        case RESTART:
            // RESTART and SUBSCRIBE may create the channel, while STOP, UNSUBSCRIBE, UPDATE and
            // REMOVE act only on an existing one; a missing channel is skipped without any report.
            channel = getChannel(true);
            if (channel != null) {
                channel.restart();
            }
            break;
        case STOP:
            channel = getChannel(false);
            if (channel != null) {
                channel.stop();
            }
            break;
        case SUBSCRIBE:
            channel = getChannel(true);
            if (channel != null) {
                channel.subscribe();
            }
            break;
        case UNSUBSCRIBE:
            channel = getChannel(false);
            if (channel != null) {
                channel.unsubscribe();
            }
            break;
        case UPDATE:
            channel = getChannel(false);
            if (channel != null) {
                channel.update();
            }
            break;
        case REMOVE:
          channel = getChannel(false);
          if (channel != null) {
            channel.remove();
          }
        }
    }
}
