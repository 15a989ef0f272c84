/*
 * Turns castanet-style URLs into connections. openConnection splits a URL into a transmitter name
 * (host:port), a channel name (the first path segment), a file path and an optional ?command. A
 * command queues a TunerCommand and returns a small HTML status page built by status. Without a
 * command, the file is looked up in the channel and served through NSTunerURLConnection. A missing
 * transmitter, channel or file, or an unknown command, raises FileNotFoundException.
 */
package netscape.netcast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

public class NSTunerURLStreamHandler extends URLStreamHandler {

  public NSTunerURLStreamHandler() {
        // Fetches the shared workspace when the handler is built; the result is not kept.
        NSCastanetWorkspace.getCastanetWorkspace();
    }

    /**
     * Builds the HTML status page; the title uses the channel's own name when the transmitter and
     * channel are known, otherwise the name from the URL, and both title and message are
     * HTML-escaped.
     */
    NSTunerStringConnection status(URL url, String name,
                                          String channelName, String msg) {
        CastanetTransmitter trans;
        CastanetObject channel;

        trans = NSCastanetWorkspace.getCastanetWorkspace().getTransmitter(name);
        if (trans != null) {
            channel = trans.getChannel(channelName);
            if (channel != null) {
                channelName = channel.getName();
            }
        }
        return new NSTunerStringConnection(url,
                                                  "<title>" + NSCastanetTunerURLStreamHandler.escapeHtml(channelName) + "</title>" +
                                                  "<h1>" + NSCastanetTunerURLStreamHandler.escapeHtml(msg) + "</h1>");
    }

    protected URLConnection openConnection(URL url) throws IOException {
        CastanetWorkspace  ws = NSCastanetWorkspace.getCastanetWorkspace();
        CastanetChannel       channel;
        CastanetFile          file;
        String                fileName = null;
        String                name;    // name of transmitter
        String                channelName;
        int                   index;
        String                cmd = null;
        PrivilegeManager      pmgr;
        Target                target;

        // Enables the MarimbaAppContextTarget privilege when a privilege manager exists.
        pmgr = PrivilegeManager.getPrivilegeManager();
        if (pmgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                pmgr.enablePrivilege(target);
            }
        }

  //pass the workspace down to the channelInfo class
  CastanetChannelInfo.setWorkspacePath(ws.getDirectory().getAbsolutePath());

        // Get the file and the query ?command

        index = url.getPort();
        if (index < 0) {
            index = 80;
        }

        name = url.getHost() + ":" + index;
        fileName = url.getFile();
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        // Only the last ? starts a command; e.g. ch/a.html?start gives cmd start and file
        // ch/a.html.
        index = fileName.lastIndexOf('?');
        if (index >= 0) {
            cmd = fileName.substring(index + 1);
            fileName = fileName.substring(0, index);
        }

        // Parse the filename
        index = fileName.indexOf('/');
        // The first path segment is the channel; e.g. news/img/a.gif gives channel news and file
        // img/a.gif, and news alone gives an empty file name.
        if (index < 0) {
            index = fileName.length();
        }
        channelName = fileName.substring(0, index);
        fileName = fileName.substring(index);
        while (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        // Process the commands and subcommands
        if (cmd != null) {
            // Each known command builds a TunerCommand, whose constructor passes it to
            // NSCastanetWorkspace.add, and returns a status page at once without waiting for the
            // command to run.
            if (cmd.equals("subscribe")) {
                new TunerCommand(TunerCommand.SUBSCRIBE, name, channelName);
                return status(url, name, channelName,
                              "subscribing: " + channelName);
            } else if (cmd.equals("start")) {
                new TunerCommand(TunerCommand.START, name, channelName);
                return status(url, name, channelName,
                              "starting: " + channelName);
            } else if (cmd.equals("stop")) {
                new TunerCommand(TunerCommand.STOP, name, channelName);
                return status(url, name, channelName,
                              "stopping channel: " + channelName);
            } else if (cmd.equals("update")) {
                new TunerCommand(TunerCommand.UPDATE, name, channelName);
                return status(url, name, channelName,
                              "updating channel: " + channelName);
            } else {
                throw new FileNotFoundException("Invalid Command: '" + cmd + "'");
            }
        }

        // Do the file fetch from the correct channel and transmitter
        CastanetTransmitter	trans;
        // Only lookups happen here: an unknown transmitter or channel is never created.
        trans = ws.getTransmitter(name);
        if (trans == null) {
            throw new FileNotFoundException("Transmitter not found: '" + name + "'");
        }
        // Get the channel from the transmitter
        channel = trans.getChannel(channelName);
        if (channel == null) {
            throw new FileNotFoundException("Channel not found: '" +
                                            channelName + "'");
        }

        //
        // check if the filename begins with "../" -- if so, get the channel
        // prefixed (up until the next '/') on the filename instead.
        //
        if (fileName.startsWith("../")) {
            // A ../ prefix switches to another channel on the same transmitter; e.g.
            // ../other/x.gif reads x.gif from channel other, and ../other reads an empty file name
            // from it.
            String rest, chan;

            rest = fileName.substring(3);
            index = rest.indexOf('/');
            if (index < 0) {
                chan = rest;
            }
            else {
                chan = rest.substring(0, index);
            }
            fileName = (index < 0) ? "" : rest.substring(index + 1);
            channel = trans.getChannel(chan);
            if (channel == null) {
                throw new FileNotFoundException("Channel not found: '" +
                                                chan + "'");
            }
        }

        // A failed lookup is tried again with backslashes turned into slashes, and the error
        // message shows the converted name.
        file = channel.getFile(fileName);
        if (file == null) {
            fileName = fileName.replace('\\', '/');
            file = channel.getFile(fileName);
            if (file == null) {
                throw new FileNotFoundException("File not found: '" +
                                                fileName + "'");
            }
        }
        // mime is null, so the content type is guessed from the file name.
        return new NSTunerURLConnection(url, file, fileName, null);
    }
}
