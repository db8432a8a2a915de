/*
 * Reversibly obscures strings. encode XORs the UTF-8 bytes with a fixed one-byte mask,
 * Base64-encodes them and prepends "<xor>", and decode strips the prefix and reverses those steps.
 * null values, strings that are already prefixed (for encode) and strings without the prefix (for
 * decode) are returned unchanged. As a result, encode leaves its own output alone and decode
 * passes plain text through.
 */
package zero.core.security.util;

import java.io.UnsupportedEncodingException;

public class XOREncoder 
{
	private static final String XOR_PREFIX = "<xor>";
	private static final byte XOR_MASK = 0x5F;
	
	public static String decode(String encodedString)
	{
		try 
		{
			// Text without the prefix is treated as plain and returned as it is.
			if(encodedString != null && encodedString.startsWith(XOR_PREFIX))            
			{
				encodedString = encodedString.substring(XOR_PREFIX.length());
				byte[] base64Decoded = Base64.decode(encodedString);
				byte[] result = xor(base64Decoded);
				return new String(result, "UTF-8");                
			}
			else
			{
				return encodedString;
			}
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("failed to decode [" + encodedString + "]", e);
		}
	}	

	public static String encode(String stringToEncode)
	{
		try
		{
			// A value that already starts with the prefix is not encoded a second time.
			if(stringToEncode != null && !stringToEncode.startsWith(XOR_PREFIX))
			{
				byte[] result = xor(stringToEncode.getBytes("UTF-8"));
				StringBuilder builder = new StringBuilder();
				builder.append(XOR_PREFIX);
				String encodedString = Base64.encode(result);
				builder.append(encodedString);
				return builder.toString();
			}
			else
			{
				return stringToEncode;
			}
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("failed to encode [" + stringToEncode + "]", e);
		}
	}
	
	private static byte[] xor(byte[] bytes)
	{
		byte[] xor_bytes = null;
		if(bytes != null)
		{
			xor_bytes = new byte[bytes.length];
			for(int i = 0; i < bytes.length; i++)
			{
				// XOR with the same mask undoes itself, so this one method serves both encode and
				// decode.
				xor_bytes[i] = (byte) (XOR_MASK ^ bytes[i]);
			}
		}
		return xor_bytes;
	}
}
