package zero.core.etags;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zero.core.context.GlobalContext;

public class Etag {

	/**
	 * @return a strong entity tag for the value: its MD5 hash in hex, in double quotes as it
	 *         appears in the ETag, If-Match and If-None-Match headers
	 */
	public static String computeHashedValue(String value) {
		try {
			// UTF-8 makes the tag the same whatever the platform's default charset; a null value
			// throws.
			byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("\"");
			for (byte b : hash) {
				// Masking with 0xf undoes sign extension; 16 digest bytes give 32 lowercase hex
				// digits, 34 characters with the quotes.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.append('"').toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the tag in the ETag header of the current response. */
	public static void setEtagHeader(String etag) {
		GlobalContext.zput("/request/headers/out/ETag", etag);
	}
}
