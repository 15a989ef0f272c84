/*
 * Forwards written bytes to the wrapped stream in 64-byte blocks and hashes each block first, so a
 * checksum of everything written is available afterwards. Short writes collect in buf until it
 * fills, while whole blocks in a caller's array are hashed and written straight from it. close
 * flushes the unhashed tail, and getChecksum finishes the digest from that tail and total.
 */
package marimba.castanet.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import marimba.io.FastOutputStream;

public final 
class MD5OutputStream extends FilterOutputStream {
    MD5 md5;
    int[] digest;
    byte[] buf;
    int total;
    int count;
    
    /**
     * off seeds total when digest already covers earlier bytes, so the finishing length counts
     * those bytes too.
     */
    public
    MD5OutputStream(OutputStream outputstream, MD5 md5, int[] digest, 
		    int off) {
        super(outputstream);
        this.md5 = md5;
        this.digest = digest;
        total = off;
        buf = new byte[64];
    }
    
    public
    MD5OutputStream(OutputStream outputstream, MD5 md5) {
        this(outputstream, md5, md5.MD5Digest(), 0);
    }
    
    public
    MD5OutputStream(String s, MD5 md5) throws IOException {
        this(new FastOutputStream(s), md5);
    }
    
    public
    MD5OutputStream(File f, MD5 md5) throws IOException {
        this(new FastOutputStream(f), md5);
    }
    
    public void
    write(int ch) throws IOException {
        total++;
        buf[count++] = (byte)ch;
        if (count == 64) {
            md5.MD5Add(buf, 0, 64, digest);
            out.write(buf, 0, 64);
            count = 0;
        }
    }
    
    public void
    write(byte bytes[]) throws IOException {
        write(bytes, 0, bytes.length);
    }
    
    public void
    write(byte bytes[], int off, int sz) throws IOException {
        total += sz;
        
        // If we have bytes remaining from previous MD5Add, fill out the 64-byte block
        if (count > 0 && count+sz >= 64) {
            int fillSz = 64 - count;
            System.arraycopy(bytes, off, buf, count, fillSz);
            sz -= fillSz;
            off += fillSz;
            
            md5.MD5Add(buf, 0, 64, digest);
            out.write(buf, 0, 64);
            count = 0;
        }
        
        // count should be 0, pos should be 0
        // We have sz bytes beginning at off
        int startOff = off;
        int fastSz = (sz / 64) * 64;
        md5.MD5Add(bytes, off, fastSz, digest);
        off += fastSz;
        sz -= fastSz;
        
        if (startOff < off) {
            out.write(bytes, startOff, off-startOff);
        }
        if (sz > 0) {
            System.arraycopy(bytes, off, buf, count, sz);
            count += sz;
        }
    }
    
    public void
    close() throws IOException {
        out.write(buf, 0, count);
        out.close();
    }
    
    public Checksum
    getChecksum() {
        // MD5Finish folds the padding into digest in place, so after this returns, digest no
        // longer reflects only the bytes written.
        return md5.MD5Finish(buf, 0, count, total, digest);
    }
    
    public int[]
    getDigest() {
        return digest;
    }   
}
