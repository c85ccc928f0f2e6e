/*
 * Produces a one-way hex digest of a string: hash encodes the text as UTF-8, runs SHA-256 over it
 * and writes each byte as two hex digits.
 */
package adinfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hash applied to the user id before it leaves the device: SHA-256 of the UTF-8 text, as 64 lowercase hex
 * digits (leading zeros kept, as LogoActivity's md5 does).
 */
public class HashUtil
{
	public static String hash(String text) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
		return hex.toString();
	}
}
