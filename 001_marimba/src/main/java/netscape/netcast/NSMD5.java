/*
 * Replaces the MD5 block routine MD5Add with a native implementation.
 */
package netscape.netcast;

import marimba.castanet.util.MD5;

final class NSMD5 extends MD5 {
	public native void MD5Add(byte[] buf, int len, int shift, int[] state);
}
