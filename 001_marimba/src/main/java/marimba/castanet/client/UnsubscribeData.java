/*
 * Persists one pending unsubscribe for a channel to a workspace file, so it can be retried with
 * growing delays. The channel constructor writes the record at once with count -1. The file
 * constructor reads it back without the log, which getLog fetches on demand. ready decides when a
 * retry is due; error raises the count, or deletes the record once it is a week old; complete
 * deletes the file.
 */
package marimba.castanet.client;

import java.io.File;
import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

final
class UnsubscribeData
{
  /**
   * Seven days in milliseconds, 604,800,000, which fits in an int.
   */
  final static int TIME_THRESH = 7*24*60*60*1000;

  CastanetWorkspace ws;
  File file;

  String encname;
  String trans;
  int port;
  long tunerid;
  Repeater repeater;

  /**
   * Null after loading from a file until getLog reads it.
   */
  byte[] log;

  long time;
  short count;
  Request request;
  
  UnsubscribeData(CastanetWorkspace ws, File file)
    throws IOException
  {
    this.ws = ws;
    this.file = file;

    load(false);
  }

  UnsubscribeData(CastanetChannel ch, byte[] log)
    throws IOException
  {
      this.ws = ch.ws;
      this.log = log;
      
      file = ws.getUnsubscribeFile();
      
	// Remember what repeater we were subscribed to if any
	repeater =  ch.getRepeater();
	
      CastanetTransmitter xmitter = ch.transmitter;
      this.trans = xmitter.host;
      this.port = xmitter.port;
      this.tunerid = xmitter.id;
      this.encname = ch.encname;
      time = System.currentTimeMillis();
      count = -1; // not ready for a retry yet
      save();
  }

  /**
   * Field order must match load: transmitter, port, a repeater flag byte with host and port when
   * set, tuner id, channel name, time, count, then log length and bytes.
   */
  void save()
    throws IOException
  {
      FastOutputStream out = new FastOutputStream(file);
    try {
      out.writeUTF(trans);
      out.writeInt(port);
	
	if (repeater != null) {
	    out.write(1);
	    out.writeUTF(repeater.host);
	    out.writeInt(repeater.port);
	} else {
	    out.write(0);
	}

      out.writeLong(tunerid);
      out.writeUTF(encname);
      out.writeLong(time);
      out.writeShort(count);

      out.writeInt(log.length);
      out.write(log, 0, log.length);
    } finally {
      out.close();
    }
  }

  void load(boolean logflag)
    throws IOException
  {
      FastInputStream in = new FastInputStream(file);
    try {
      trans = in.readUTF();
      port = in.readInt();

	int flag = in.read();
	if (flag != 0) {
	    repeater = new Repeater(in.readUTF(), in.readInt(), -1);
	}

      tunerid = in.readLong();
      encname = in.readUTF();
      time = in.readLong();
      count = in.readShort();

      // When the log is skipped, reading stops after count; getLog later re-reads every field.
      if (logflag) {
	  log = new byte[in.readInt()];
	  in.readFully(log, 0, log.length);
	  System.out.println("Loaded log data from: "+file);
      } else {
      	  System.out.println("Not loading log data");
      }
    } finally {
      in.close();
    }
  }

  byte[] getLog()
    throws IOException
  {
    if (log == null) {
      load(true); // true -> yes read the log
    }
    return log;
  }

  boolean ready()
  {
    // Count -1 means no error has been recorded yet; count 0 waits 3 hours and count 2 waits 12,
    // both measured from the original time, which error never updates.
    if (count < 0)
      return false;
    long dt = System.currentTimeMillis()-time;
    // retry delay in hours: 3 * 2^count
    int c = (int)(3*Math.pow(2, count));
    // convert to milliseconds
    return (dt < (c*60*60*1000)) ? false : true;
  }
  
  void complete()
  {
    file.delete();
  }

  void error()
  {
    long dt = System.currentTimeMillis()-time;
    if (dt >= TIME_THRESH) {
      file.delete();
      return;
    } else {
      count += 1;
    }

    try {
      save();
    } catch (IOException ex) {
      file.delete();
    }
  }

  File getFile()
  {
    return file;
  }

  public String toString()
  {
    return (getClass().getName()+"["+file+": count="+count+"]");
  }
}
