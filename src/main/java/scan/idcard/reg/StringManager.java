/*
 * Converts between Java strings and zero-terminated GBK byte buffers, using one fixed GBK charset
 * both ways.
 */
package scan.idcard.reg;

import java.nio.charset.Charset;

/**
 * Text conversion between Java strings and the engine's GBK C strings.
 */
public class StringManager
{
	private static final Charset GBK = Charset.forName("GBK");
	
	/**
	 * The GBK bytes of str with a closing zero byte.
	 */
	public static byte[] convertUnicodeToAscii(String str)
	{
		byte[] text = str.getBytes(GBK);
		// The array is one byte longer than the text, and new arrays start zeroed, so the last
		// byte is already the terminator.
		byte[] res = new byte[text.length + 1];
		System.arraycopy(text, 0, res, 0, text.length);
		return res;
	}
	
	/**
	 * The GBK text up to the first zero byte, or the whole buffer when it has none.
	 */
	public static String convertGbkToUnicode(byte[] text)
	{
		int len = 0;
		while (len < text.length && text[len] != 0) {
			len++;
		}
		return new String(text, 0, len, GBK);
	}
}
