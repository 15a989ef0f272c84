/*
 * Converts a string to Base64 text with the standard alphabet and '=' padding, and converts such
 * text back. Each char is reduced to its low 8 bits, and output bytes are collected in a
 * FastOutputStream.
 */
package marimba.castanet.util;

import marimba.io.FastOutputStream;

public final class Password {

	static String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode (String str) {
		int	b1, b2, b3;
		FastOutputStream fos = new FastOutputStream ();
		int i = 0, n = str.length ();

		// Each full group of three chars becomes four 6-bit symbols, so "Man" gives "TWFu".
		for (; i + 2 < n; i += 3) {
			b1 = str.charAt (i) & 0xFF;
			b2 = str.charAt (i + 1) & 0xFF;
			b3 = str.charAt (i + 2) & 0xFF;
			fos.write (base64.charAt ((b1 >>> 2) & 0x3F));
			fos.write (base64.charAt (((b1 << 4) & 0x30) + ((b2 >>> 4) & 0xF)));
			fos.write (base64.charAt (((b2 << 2) & 0x3C) + ((b3 >>> 6) & 0x3)));
			fos.write (base64.charAt (b3 & 0x3F));
		}

		// One or two leftover chars are padded with '=' so the output length stays a multiple of
		// four. For example, "ab" yields three symbols and one '='.
		switch (n - i) {
		case 2:
			b1 = str.charAt (i) & 0xFF;
			b2 = str.charAt (i + 1) & 0xFF;
			fos.write (base64.charAt ((b1 >>> 2) & 0x3F));
			fos.write (base64.charAt (((b1 << 4) & 0x30) + ((b2 >>> 4) & 0xF)));
			fos.write (base64.charAt ((b2 << 2) & 0x3C));
			fos.write ('=');
			break;
		case 1:
			b1 = str.charAt (i) & 0xFF;
			fos.write (base64.charAt ((b1 >>> 2) & 0x3F));
			fos.write (base64.charAt ((b1 << 4) & 0x30));
			fos.write ('=');
			fos.write ('=');
			break;
		}
		return fos.toString ();
	}

	public static String decode (String str) {
		int	b1, b2, b3, b4;
		FastOutputStream fos;
		int n, i;

		if (null == str) {
			return null;
		}
		fos = new FastOutputStream ();
		// Only complete four-symbol groups are read. '=' is not in the alphabet, so indexOf
		// returns -1 for it and that padded byte is skipped.
		for (n = str.length (), i = 0; i + 3 < n; i += 4) {
			b1 = base64.indexOf (str.charAt (i) & 0xFF);
			b2 = base64.indexOf (str.charAt (i + 1) & 0xFF);
			b3 = base64.indexOf (str.charAt (i + 2) & 0xFF);
			b4 = base64.indexOf (str.charAt (i + 3) & 0xFF);
			fos.write ((b1 << 2) | (b2 >> 4));
			if (-1 != b3) {
				fos.write (((b2 & 0xF) << 4) | (b3 >> 2));
			}
			if (-1 != b4) {
				fos.write (((b3 & 0x3) << 6) | b4);
			}
		}
		return fos.toString ();
	}
}
