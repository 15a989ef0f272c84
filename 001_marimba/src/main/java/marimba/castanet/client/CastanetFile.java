/*
 * Describes a cache entry returned by CastanetCache, exposing its size, modification time,
 * checksum and a read stream.
 */
package marimba.castanet.client;

import marimba.castanet.util.Checksum;
import marimba.io.RAFInputStream;

public interface CastanetFile {
    abstract public long length();
    abstract public long lastModified();
    abstract public RAFInputStream getInputStream();
    abstract public Checksum getChecksum();
    abstract public boolean waitFor();
}
