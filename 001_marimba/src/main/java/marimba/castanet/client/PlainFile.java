/*
 * Presents a file under a channel directory as a CastanetFile, reading it from local disk and
 * taking its checksum from the channel's index by the relative path.
 */
package marimba.castanet.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.castanet.util.Checksum;
import marimba.io.RAFInputStream;

final
class PlainFile
  extends File
  implements CastanetFile
{ 
  CastanetChannel channel;
  String path;

  PlainFile(CastanetChannel channel, File dir, String path)
  {
    super(dir, path);
    this.channel = channel;
    this.path = path;
  }

  public RAFInputStream getInputStream()
  {
    try {
      return new RAFInputStream(new RandomAccessFile(this,"r"));
    } catch (IOException ex) {
      // A missing or unreadable file yields null rather than an exception.
      return null;
    }
  }

  public Checksum getChecksum()
  {
    return (channel == null) ? null : channel.getIndex().lookup(path);
  }

  public boolean waitFor() { return true; }

}
