/*
 * XORs data with a repeating 8-byte key, so cryptBytes both encodes and decodes; setKey ignores
 * keys under 8 characters and truncates longer ones.
 */
package ixviza.video;

public class Chiper
{
	private static String key = "afgdf6ge";

	public static void setKey(String key)
	{
		if (key.length() >= 8)
			Chiper.key = key.substring(0, 8);
	}

	public static byte[] cryptBytes(byte[] bytes)
	{
		int length = bytes.length;
		byte[] cryptBytes = new byte[length];

		byte[] byteKey = key.getBytes();

		for (int i = 0; i < length; i++)
		{
			// The key cycles every 8 bytes, e.g. byte 10 uses key byte 2.
			byte chip = byteKey[i % 8];
			cryptBytes[i] = (byte) (bytes[i] ^ chip);
		}

		return cryptBytes;
	}
}
