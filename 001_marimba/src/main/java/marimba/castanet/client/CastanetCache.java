package marimba.castanet.client;

import java.util.Enumeration;

import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

/**
 * Cache is an interface to the desktop's local cache. The interface is
 * specifically designed to satisfy the needs and use patterns of Castanet
 * files while providing better performance than a standard cache.
 *
 * @see         CastanetEnvironment
 */
public interface CastanetCache extends CastanetConstants {
    /**
     * Create a new cache entry. To resume an interrupted download, is can
     * be more efficient to reposition the stream provided by the create()
     * method. If the file doesn't already exist in the cache, create() may
     * fail and return null if a cache entry creation has already been initiated
     * by this or another client (though the failure is not required).
     */
    abstract public RAFOutputStream create(Checksum cs, long length);

    /**
     * Get the cache entry for the given checksum. This method will succeed
     * if the identified cache item is complete or in the process of being
     * created. The first time this new item is read by a client, the client
     * gets to create a stream for writing to the item and opportunity to fill
     * up the empty item. When the item is completed, the RAFInputStreams
     * returned from subsequent calls to get() will be valid.
     */
    abstract public CastanetFile getPending(Checksum cs, long length);

    /**
     * Get the cache entry for the given checksum. This method will succeed
     * if the identified cache item is complete. Will fail otherwise.
     */
    abstract public CastanetFile get(Checksum cs);

    /**
     * Delete a cache item. This method should handle states that include
     * pending items and items that are unused.
     */
    abstract public boolean delete(Checksum cs);

    /**
     * Enumerate the cache items. The CastanetFile's may be incomplete.
     */
    abstract public Enumeration enumerate();

    /**
     * Give the cache a good faith estimate of how many files may be in
     * the cache.
     */
    abstract public int estimateFileCount();

    /**
     * Notify the cache that a pending file could not be obtained. The
     * cache may remove references on its own, but this call puts them
     * all on LRU if possible.
     */
    abstract public void notifyError(Checksum cs);

    /**
     * Close the cache. All access through existing RAFInputStreams
     * and RAFoutputStreams is suspended.
     */
    abstract public void close();

    /**
     * Synchronize the state of the cache.
     */
    abstract public void sync();
}
