/*
 * Builds session IDs of a fixed length: the decimal current time in milliseconds, followed by the
 * hex of random bytes, cut to the configured length.
 */
package zero.core.context.zones.support;

import java.security.SecureRandom;

public class SessionIdCreator  {
	private static SecureRandom _random = new SecureRandom();
	/**
	 * The default constructor gives 60 characters.
	 */
	private int _sessionIDLength = 0;

	public SessionIdCreator() {
		this(60);
	}
	
	public SessionIdCreator(int sessionIDLength) {
		_sessionIDLength = sessionIDLength;
	}
	
	public String getSessionID() {
		StringBuilder buffer = new StringBuilder();
		Long currentTime = System.currentTimeMillis();
		buffer.append(currentTime.toString());

		// Example: a 13-digit time and length 60 give 60 - 6 + 1 = 55 bytes, so at least 55 more
		// characters (1 or 2 per byte, unpadded), more than enough to cut back to 60.
		int minBytesNeededForTotalLength = _sessionIDLength
				- (buffer.length() / 2) + 1;
		int pseudoRandom = 0;

		byte[] pseudoRandomByteArray = new byte[minBytesNeededForTotalLength];

		// The generator is static and shared by all instances, so access is serialized.
		synchronized (_random) {
			_random.nextBytes(pseudoRandomByteArray);
		}

		for (int index = 0; index < pseudoRandomByteArray.length; index++) {
			pseudoRandom = pseudoRandomByteArray[index] & 0xff;
			buffer.append(Integer.toHexString(pseudoRandom));
		}

		return buffer.toString().substring(0, _sessionIDLength);
	}
}
