package marimba.castanet.util;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import marimba.io.FastInputStream;

/**
 * Digests bytes as they are read through; buf holds the current partial block, and count bytes of
 * it have been taken in but not yet folded into digest.
 */
public final 
class MD5InputStream extends FilterInputStream {
    MD5 md5;
    int[] digest;
    byte[] buf;
    int total;
    
    int pos;
    /**
     * pos marks how far callers have consumed buf; once both reach 64 the block is digested and
     * both reset to 0.
     */
    int count;                // count is 64 only while a full block is being read out
    
    public
    MD5InputStream(InputStream inputstream, MD5 md5, int[] state) {
        super(inputstream);
        this.md5 = md5;
        // The caller's array is used and updated in place, so it can continue an earlier digest.
        this.digest = state;
        buf = new byte[64];
    }
    
    public
    MD5InputStream(InputStream inputstream, MD5 md5) {
        this(inputstream, md5, md5.MD5Digest());
    }
    
    public
    MD5InputStream(String s, MD5 md5) throws IOException {
        this(new FastInputStream(s), md5);
    }
    
    public
    MD5InputStream(File f, MD5 md5) throws IOException {
        this(new FastInputStream(f), md5);
    }
    
    public int
    read() throws IOException {
        if (pos < count) {
            return buf[pos++] & 0xFF;
        } else if (fill()) {
            return buf[pos++] & 0xFF;
        } else {
            return -1;
        }
    }
    
    public int
    read (byte bytes[]) throws IOException {
        return read (bytes, 0, bytes.length);
    }
    
    public int
    read(byte bytes[], int off, int sz) throws IOException {
        if (pos < count) {
            int len = Math.min(sz, count-pos);
            System.arraycopy(buf, pos, bytes, off, len);
            pos += len;
            return len;
        } else {
            int len = in.read(bytes, off, sz);
            if (len < 0) {
                // At end of stream, a zero-length request returns 0 rather than -1.
                return (sz > 0) ? -1 : 0; // Honor read(bytes) contract
            }
            int nread = len;
            total += len;
            
            // If we have bytes remaining from previous MD5Add, fill out the 64-byte block
            if (count > 0 && count <= 64) {
                int fillSz = Math.min(64-count, len);
                System.arraycopy(bytes, off, buf, count, fillSz);
                pos += fillSz;
                count += fillSz;
                off += fillSz;
                len -= fillSz;
                if (count == 64) {
                    // Filled a block, digest it
                    md5.MD5Add(buf, 0, 64, digest);
                    pos = 0;
                    count = 0;
                } else {
                    // MD5 of the current data will be safe
                    return nread;
                }
            }
            // count should be 0, pos should be 0
            // We have len bytes beginning at off
            int fastSz = (len / 64) * 64;
            md5.MD5Add(bytes, off, fastSz, digest);
            off += fastSz;
            len -= fastSz;
            System.arraycopy(bytes, off, buf, count, len);
            pos += len;
            count += len;
            return nread;
        }
    }
    
    boolean
    fill() throws IOException {
        // A full block has been read out, so it is digested and the buffer starts over.
        if (pos == 64) {
            md5.MD5Add(buf, 0, 64, digest);
            count = pos = 0;
        }
        
        int nread = in.read(buf, pos, 64 - pos);
        if (nread <= 0) {
            return false;
        }
        count += nread;
        total += nread;
        return true;
    }
    
    /**
     * Skipped bytes would never reach the digest, so skipping is refused outright.
     */
    public long
    skip(long l) throws IOException {
        throw new IOException("Can't skip MD5 Streams");
    }
    
    public int
    available() throws IOException {
        return (count - pos) + in.available();
    }
    
    public void
    close() throws IOException {
        in.close();
    }
    
    public Checksum
    getChecksum() {
        // Finishing does not alter buf or count but does update digest in place, so reading on
        // afterwards continues from the finished state.
        return md5.MD5Finish(buf, 0, count, total, digest);
    }
    
    public int[]
    getDigest() {
        return digest;
    }
}
