/*
 * Computes MD5 checksums over byte arrays and input streams, keeping the running digest in a
 * caller-held four-int state array. MD5Digest supplies the starting state. MD5Add folds whole
 * 64-byte blocks into it, through a native routine when one is linked and otherwise in Java.
 * MD5Finish pads the last partial block with the 0x80 marker, zeros and the bit length, then packs
 * the four state words into a Checksum. The two MD5 methods run that sequence for an array or a
 * stream, and MD5Finish and the stream overload share the instance buffer buf, which is why both
 * are synchronized.
 */
package marimba.castanet.util;

import java.io.IOException;
import java.io.InputStream;

public class MD5 {

    /**
     * Left-rotation amounts for the four steps of each round: round 1 cycles through S11..S14, and
     * so on for rounds 2 to 4.
     */
    private static final int S11 = 7;
    private static final int S12 = 12;
    private static final int S13 = 17;
    private static final int S14 = 22;
    
    private static final int S21 = 5;
    private static final int S22 = 9;
    private static final int S23 = 14;
    private static final int S24 = 20;
    
    private static final int S31 = 4;
    private static final int S32 = 11;
    private static final int S33 = 16;
    private static final int S34 = 23;
    
    private static final int S41 = 6;
    private static final int S42 = 10;
    private static final int S43 = 15;
    private static final int S44 = 21;

    /**
     * Per-instance switch that starts by trying the native routine and is cleared for good the
     * first time that call throws, so later calls go straight to the Java loop.
     */
    boolean fast = true;

    /**
     * Returns a fresh array on each call, holding MD5's standard initial chaining values, so each
     * digest has its own state that MD5Add and MD5Finish update in place.
     */
    public int[] 
    MD5Digest() {
        return new int[] {
            0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476
        };    
    }

    private native void fastMD5Add(byte[] x, int pos, int sz, int[] state);
    
    /**
     * Folds sz bytes from pos into state one 64-byte block at a time. sz must be a multiple of 64,
     * and zero leaves state unchanged. With a remainder, the whole blocks are still computed, but
     * a RuntimeException is thrown before state is written back.
     */
    public void 
    MD5Add(byte[] bytes, int pos, int sz, int[] state) {
        if (fast) {
            // Any Throwable, such as UnsatisfiedLinkError when no native library supplies
            // fastMD5Add, moves this instance to the Java path below and prints the warning once.
            try {
                fastMD5Add(bytes, pos, sz, state);
                return;
            } catch (Throwable t) {
                System.err.println("warning: using Java version of the MD5 algorithm");
                fast = false;
            }
        }
        int a0, b0, c0, d0;
        int x0, x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12, x13, x14, x15;
        int a, b, c, d;

        /* initialize state */
        a = a0 = state[0];
        b = b0 = state[1];
        c = c0 = state[2];
        d = d0 = state[3];

        // Each pass consumes exactly one block, and the loads advance pos by 64. Words are read
        // little-endian, and the & 0xff masks stop a negative byte from sign-extending over the
        // higher bytes: bytes 01 02 03 04 give 0x04030201.
        while (sz >= 64) {
            /* load block to decode */
            x0 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x1 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x2 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x3 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x4 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x5 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x6 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x7 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x8 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x9 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x10 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x11 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x12 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x13 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x14 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);
            x15 = (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff)<<8)|((bytes[pos++] & 0xff)<<16)|((bytes[pos++] & 0xff)<<24);

            /* Round 1 */
            a += (((b)&(c))|((~(b))&(d))) + x0 + 0xd76aa478;
            // Each step adds a round function of the other words, a message word and a constant.
            // It then rotates left, using >>> so no sign bits come in, and adds the next word.
            // Round 1's function takes each bit from c where b is 1 and from d where b is 0.
            a = (((a) << (S11)) | ((a) >>> (32-S11))) + (b);
            d += (((a)&(b))|((~(a))&(c))) + x1 + 0xe8c7b756;
            d = (((d) << (S12)) | ((d) >>> (32-S12))) + (a);
            c += (((d)&(a))|((~(d))&(b))) + x2 + 0x242070db;
            c = (((c) << (S13)) | ((c) >>> (32-S13))) + (d);
            b += (((c)&(d))|((~(c))&(a))) + x3 + 0xc1bdceee;
            b = (((b) << (S14)) | ((b) >>> (32-S14))) + (c);
            a += (((b)&(c))|((~(b))&(d))) + x4 + 0xf57c0faf;
            a = (((a) << (S11)) | ((a) >>> (32-S11))) + (b);
            d += (((a)&(b))|((~(a))&(c))) + x5 + 0x4787c62a;
            d = (((d) << (S12)) | ((d) >>> (32-S12))) + (a);
            c += (((d)&(a))|((~(d))&(b))) + x6 + 0xa8304613;
            c = (((c) << (S13)) | ((c) >>> (32-S13))) + (d);
            b += (((c)&(d))|((~(c))&(a))) + x7 + 0xfd469501;
            b = (((b) << (S14)) | ((b) >>> (32-S14))) + (c);
            a += (((b)&(c))|((~(b))&(d))) + x8 + 0x698098d8;
            a = (((a) << (S11)) | ((a) >>> (32-S11))) + (b);
            d += (((a)&(b))|((~(a))&(c))) + x9 + 0x8b44f7af;
            d = (((d) << (S12)) | ((d) >>> (32-S12))) + (a);
            c += (((d)&(a))|((~(d))&(b))) + x10 + 0xffff5bb1;
            c = (((c) << (S13)) | ((c) >>> (32-S13))) + (d);
            b += (((c)&(d))|((~(c))&(a))) + x11 + 0x895cd7be;
            b = (((b) << (S14)) | ((b) >>> (32-S14))) + (c);
            a += (((b)&(c))|((~(b))&(d))) + x12 + 0x6b901122;
            a = (((a) << (S11)) | ((a) >>> (32-S11))) + (b);
            d += (((a)&(b))|((~(a))&(c))) + x13 + 0xfd987193;
            d = (((d) << (S12)) | ((d) >>> (32-S12))) + (a);
            c += (((d)&(a))|((~(d))&(b))) + x14 + 0xa679438e;
            c = (((c) << (S13)) | ((c) >>> (32-S13))) + (d);
            b += (((c)&(d))|((~(c))&(a))) + x15 + 0x49b40821;
            b = (((b) << (S14)) | ((b) >>> (32-S14))) + (c);

            /* Round 2 */
            a += (((b)&(d))|((c)&(~(d)))) + x1 + 0xf61e2562;
            // Round 2 makes the same choice with d as the selector and takes message words 1, 6,
            // 11, 0 and onward, stepping by 5 modulo 16.
            a = (((a) << (S21)) | ((a) >>> (32-S21))) + (b);
            d += (((a)&(c))|((b)&(~(c)))) + x6 + 0xc040b340;
            d = (((d) << (S22)) | ((d) >>> (32-S22))) + (a);
            c += (((d)&(b))|((a)&(~(b)))) + x11 + 0x265e5a51;
            c = (((c) << (S23)) | ((c) >>> (32-S23))) + (d);
            b += (((c)&(a))|((d)&(~(a)))) + x0 + 0xe9b6c7aa;
            b = (((b) << (S24)) | ((b) >>> (32-S24))) + (c);
            a += (((b)&(d))|((c)&(~(d)))) + x5 + 0xd62f105d;
            a = (((a) << (S21)) | ((a) >>> (32-S21))) + (b);
            d += (((a)&(c))|((b)&(~(c)))) + x10 + 0x2441453;
            d = (((d) << (S22)) | ((d) >>> (32-S22))) + (a);
            c += (((d)&(b))|((a)&(~(b)))) + x15 + 0xd8a1e681;
            c = (((c) << (S23)) | ((c) >>> (32-S23))) + (d);
            b += (((c)&(a))|((d)&(~(a)))) + x4 + 0xe7d3fbc8;
            b = (((b) << (S24)) | ((b) >>> (32-S24))) + (c);
            a += (((b)&(d))|((c)&(~(d)))) + x9 + 0x21e1cde6;
            a = (((a) << (S21)) | ((a) >>> (32-S21))) + (b);
            d += (((a)&(c))|((b)&(~(c)))) + x14 + 0xc33707d6;
            d = (((d) << (S22)) | ((d) >>> (32-S22))) + (a);
            c += (((d)&(b))|((a)&(~(b)))) + x3 + 0xf4d50d87;
            c = (((c) << (S23)) | ((c) >>> (32-S23))) + (d);
            b += (((c)&(a))|((d)&(~(a)))) + x8 + 0x455a14ed;
            b = (((b) << (S24)) | ((b) >>> (32-S24))) + (c);
            a += (((b)&(d))|((c)&(~(d)))) + x13 + 0xa9e3e905;
            a = (((a) << (S21)) | ((a) >>> (32-S21))) + (b);
            d += (((a)&(c))|((b)&(~(c)))) + x2 + 0xfcefa3f8;
            d = (((d) << (S22)) | ((d) >>> (32-S22))) + (a);
            c += (((d)&(b))|((a)&(~(b)))) + x7 + 0x676f02d9;
            c = (((c) << (S23)) | ((c) >>> (32-S23))) + (d);
            b += (((c)&(a))|((d)&(~(a)))) + x12 + 0x8d2a4c8a;
            b = (((b) << (S24)) | ((b) >>> (32-S24))) + (c);

            /* Round 3 */
            a += ((b)^(c)^(d)) + x5 - 0x5c6be;
            // Round 3 XORs the three other words and steps through the message words by 3 from
            // word 5. A constant written as a subtraction of k adds 2^32 minus k under int
            // wraparound.
            a = (((a) << (S31)) | ((a) >>> (32-S31))) + (b);
            d += ((a)^(b)^(c)) + x8 - 0x788e097f;
            d = (((d) << (S32)) | ((d) >>> (32-S32))) + (a);
            c += ((d)^(a)^(b)) + x11 + 0x6d9d6122;
            c = (((c) << (S33)) | ((c) >>> (32-S33))) + (d);
            b += ((c)^(d)^(a)) + x14 - 0x21ac7f4;
            b = (((b) << (S34)) | ((b) >>> (32-S34))) + (c);
            a += ((b)^(c)^(d)) + x1 - 0x5b4115bc;
            a = (((a) << (S31)) | ((a) >>> (32-S31))) + (b);
            d += ((a)^(b)^(c)) + x4 + 0x4bdecfa9;
            d = (((d) << (S32)) | ((d) >>> (32-S32))) + (a);
            c += ((d)^(a)^(b)) + x7 - 0x944b4a0;
            c = (((c) << (S33)) | ((c) >>> (32-S33))) + (d);
            b += ((c)^(d)^(a)) + x10 - 0x41404390;
            b = (((b) << (S34)) | ((b) >>> (32-S34))) + (c);
            a += ((b)^(c)^(d)) + x13 + 0x289b7ec6;
            a = (((a) << (S31)) | ((a) >>> (32-S31))) + (b);
            d += ((a)^(b)^(c)) + x0 - 0x155ed806;
            d = (((d) << (S32)) | ((d) >>> (32-S32))) + (a);
            c += ((d)^(a)^(b)) + x3 - 0x2b10cf7b;
            c = (((c) << (S33)) | ((c) >>> (32-S33))) + (d);
            b += ((c)^(d)^(a)) + x6 + 0x4881d05;
            b = (((b) << (S34)) | ((b) >>> (32-S34))) + (c);
            a += ((b)^(c)^(d)) + x9 - 0x262b2fc7;
            a = (((a) << (S31)) | ((a) >>> (32-S31))) + (b);
            d += ((a)^(b)^(c)) + x12 - 0x1924661b;
            d = (((d) << (S32)) | ((d) >>> (32-S32))) + (a);
            c += ((d)^(a)^(b)) + x15 + 0x1fa27cf8;
            c = (((c) << (S33)) | ((c) >>> (32-S33))) + (d);
            b += ((c)^(d)^(a)) + x2 - 0x3b53a99b;
            b = (((b) << (S34)) | ((b) >>> (32-S34))) + (c);

            /* Round 4 */
            a += ((c)^((b)|(~(d)))) + x0 - 0xbd6ddbc;
            // Round 4 uses c XOR (b OR NOT d) and steps through the message words by 7 from word
            // 0.
            a = (((a) << (S41)) | ((a) >>> (32-S41))) + (b);
            d += ((b)^((a)|(~(c)))) + x7 + 0x432aff97;
            d = (((d) << (S42)) | ((d) >>> (32-S42))) + (a);
            c += ((a)^((d)|(~(b)))) + x14 - 0x546bdc59;
            c = (((c) << (S43)) | ((c) >>> (32-S43))) + (d);
            b += ((d)^((c)|(~(a)))) + x5 - 0x36c5fc7;
            b = (((b) << (S44)) | ((b) >>> (32-S44))) + (c);
            a += ((c)^((b)|(~(d)))) + x12 + 0x655b59c3;
            a = (((a) << (S41)) | ((a) >>> (32-S41))) + (b);
            d += ((b)^((a)|(~(c)))) + x3 - 0x70f3336e;
            d = (((d) << (S42)) | ((d) >>> (32-S42))) + (a);
            c += ((a)^((d)|(~(b)))) + x10 - 0x100b83;
            c = (((c) << (S43)) | ((c) >>> (32-S43))) + (d);
            b += ((d)^((c)|(~(a)))) + x1 - 0x7a7ba22f;
            b = (((b) << (S44)) | ((b) >>> (32-S44))) + (c);
            a += ((c)^((b)|(~(d)))) + x8 + 0x6fa87e4f;
            a = (((a) << (S41)) | ((a) >>> (32-S41))) + (b);
            d += ((b)^((a)|(~(c)))) + x15 - 0x1d31920;
            d = (((d) << (S42)) | ((d) >>> (32-S42))) + (a);
            c += ((a)^((d)|(~(b)))) + x6 - 0x5cfebcec;
            c = (((c) << (S43)) | ((c) >>> (32-S43))) + (d);
            b += ((d)^((c)|(~(a)))) + x13 + 0x4e0811a1;
            b = (((b) << (S44)) | ((b) >>> (32-S44))) + (c);
            a += ((c)^((b)|(~(d)))) + x4 - 0x8ac817e;
            a = (((a) << (S41)) | ((a) >>> (32-S41))) + (b);
            d += ((b)^((a)|(~(c)))) + x11 - 0x42c50dcb;
            d = (((d) << (S42)) | ((d) >>> (32-S42))) + (a);
            c += ((a)^((d)|(~(b)))) + x2 + 0x2ad7d2bb;
            c = (((c) << (S43)) | ((c) >>> (32-S43))) + (d);
            b += ((d)^((c)|(~(a)))) + x9 - 0x14792c6f;
            b = (((b) << (S44)) | ((b) >>> (32-S44))) + (c);

            sz -= 64;
            // The block's result is added to the chaining values from before it, and a..d restart
            // from those sums for the next block.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
            a = a0; b = b0; c = c0; d = d0;
        }
        if (sz != 0) {
            throw new RuntimeException("MD5");
        }
        /* store state */
        state[0] = a0;
        state[1] = b0;
        state[2] = c0;
        state[3] = d0;
    }

    /**
     * Scratch space: MD5Finish uses at most its first 128 bytes, while MD5(InputStream) may fill
     * all 4096 in one read.
     */
    byte[] buf = new byte[4096];

    /**
     * Finishes a digest from the final sz bytes, at most 63, that follow the last whole block.
     * total is the full message length in bytes, including blocks already folded into state,
     * because the padding encodes it as a bit count.
     */
    public synchronized Checksum
    MD5Finish(byte[] bytes, int pos, int sz, long total, int[] state) {
        // The source may be buf itself, as in the stream overload. Copying from offset 0 to offset
        // 0 then changes nothing.
        System.arraycopy(bytes, pos, buf, 0, sz);
        buf[sz++] = (byte)0x80;
        // The 8-byte length must end on a 64-byte boundary: sz now counts the 0x80 marker, so a
        // tail of 0..55 bytes (sz up to 56) fits one block (56 + 8 = 64); 56..63 bytes spill into
        // a second block (120 + 8 = 128).
        int pad = (sz <= 56) ? 56 : 120;
        while(sz < pad) {
            buf[sz++] = (byte)0;
        }
        // Append size in bits
        long bitTotal = total * 8;
        // The length goes in least-significant byte first: a 3-byte message gives bitTotal 24,
        // stored as 0x18 followed by seven zero bytes.
        buf[sz++] =  (byte)(bitTotal        & 0xFF);
        buf[sz++] =  (byte)(bitTotal >>> 8  & 0xFF);
        buf[sz++] =  (byte)(bitTotal >>> 16 & 0xFF);
        buf[sz++] =  (byte)(bitTotal >>> 24 & 0xFF); 
        buf[sz++] =  (byte)(bitTotal >>> 32 & 0xFF);
        buf[sz++] =  (byte)(bitTotal >>> 40 & 0xFF);
        buf[sz++] =  (byte)(bitTotal >>> 48 & 0xFF);
        buf[sz++] =  (byte)(bitTotal >>> 56 & 0xFF);

        // sz is now 64 or 128, so one or two padded blocks are folded in.
        MD5Add(buf, 0, 64, state);
        if (sz > 64) {
            MD5Add(buf, 64, 64, state);
        }
        // Each long holds the higher-indexed word in its top 32 bits. Masking the lower word with
        // 0xFFFFFFFFL stops a negative int, such as -1, from sign-extending over the top half.
        return new Checksum((((long)state[1] << 32) | ((long) state[0] & 0xFFFFFFFFL)),
                            (((long)state[3] << 32) | ((long) state[2] & 0xFFFFFFFFL)));
    }

    /**
     * For sz 130, MD5Add takes 128 bytes, and MD5Finish pads the 2-byte tail with 0x80, 53 zeros
     * and the 8-byte length into a single final block.
     */
    public Checksum
    MD5(byte[] bytes, int pos, int sz) {
        int[] state = MD5Digest();
        int fastSz = (sz/64)*64;
        
        MD5Add(bytes, pos, fastSz, state);
        return MD5Finish(bytes, pos+fastSz, sz-fastSz, sz, state);
    }

    /**
     * total counts only bytes already folded into state, so the end-of-stream call adds the sz
     * bytes still held in buf.
     */
    public synchronized Checksum
    MD5(InputStream in) throws IOException {
        int[] state = MD5Digest();
        long total = 0;
        int sz = 0;
        while(true) {
            while (sz < 64) {
                // A read may fill the rest of buf, far beyond 64 bytes. End of stream is only seen
                // while sz is below 64, which is what MD5Finish needs.
                int n = in.read(buf, sz, buf.length - sz);
                if (n < 0) {
                    return MD5Finish(buf, 0, sz, total + sz, state);
                }
                sz += n;
            }
            int fastSz = ((sz / 64) * 64);
                
            MD5Add(buf, 0, fastSz, state);
            sz -= fastSz;
            total += fastSz;
            // Example: after 100 bytes are read, fastSz is 64, total grows by 64, and the 36
            // leftover bytes move to the front. arraycopy copes with the overlapping ranges.
            System.arraycopy(buf, fastSz, buf, 0, sz);
        }
    }
}
