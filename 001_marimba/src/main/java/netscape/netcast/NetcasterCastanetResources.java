/*
 * English message table for the netcast classes, loaded by ResourceBundle under the name
 * netscape.netcast.NetcasterCastanetResources. Each key maps to the same text, so a lookup returns
 * the key itself.
 */
package netscape.netcast;

import java.util.ListResourceBundle;

public class NetcasterCastanetResources extends ListResourceBundle {
  /**
   * Keys must match the callers' literal strings exactly, including trailing spaces, colons and
   * quote marks, or getString throws MissingResourceException.
   */
  static final Object[][] contents = {
    //channels
    {"Subscribing to Castanet Channel: ", "Subscribing to Castanet Channel: "},
    {"Starting Castanet channel: ", "Starting Castanet channel: "},
    {"Transmitter not found: '", "Transmitter not found: '"},
    {"Channel not found: '", "Channel not found: '"},
    {"Stopping Castanet channel: ", "Stopping Castanet channel: "},
    {"Updating Castanet channel: ", "Updating Castanet channel: "},
    
    //logs
    {"Malformed URL: ", "Malformed URL: "},

    //errors
    {"No such command: '", "No such command: '"},
    {"Channel not found: '", "Channel not found: '"},
    {"File not found: '", "File not found: '"},
    {"Invalid URL", "Invalid URL"},
    {"I/O Error", "I/O Error"},
    {"Could not connect to server", "Could not connect to server"},
    {"Exception: ", "Exception: "},
    {"Interrupted", "Interrupted"},
    {"File not found", "File not found"}
  };

  public Object[][] getContents() {
    return contents;
  }

}  // End NetcasterCastanetResources Class
