/*
 * Adapts the platform Base64 codec. Encoding never inserts line breaks, and a decoding failure
 * becomes the checked Base64DecoderException.
 */
package com.dorvira.android.model.billing;

public class Base64
{
	public static String encode(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
