package zero.core.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;

/** Base64 (RFC 2045 alphabet) over java.util.Base64. */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Decodes; line breaks and other characters outside the alphabet are skipped. */
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	/**
	 * Encodes the stream to the writer.
	 * 
	 * @param lineBreaks whether to end lines after 76 characters with CRLF, as MIME bodies need
	 */
	public static void encode(InputStream in, Writer out, boolean lineBreaks) throws IOException {
		byte[] buf = new byte[57 * 64]; // a multiple of 57 bytes, i.e. of one 76-character line
		int n;
		// readFully fills the buffer, so every chunk but the last is 3648 bytes, a multiple of 3,
		// and no padding appears mid-stream.
		while ((n = readFully(in, buf)) > 0) {
			String s = java.util.Base64.getEncoder().encodeToString(n == buf.length ? buf : Arrays.copyOf(buf, n));
			// Each full chunk encodes to 4864 characters, exactly 64 lines of 76, so breaks stay
			// every 76 characters across chunks.
			for (int i = 0; lineBreaks && i < s.length(); i += 76) {
				out.write(s, i, Math.min(76, s.length() - i));
				out.write("\r\n");
			}
			if (!lineBreaks) {
				out.write(s);
			}
		}
	}

	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		for (int n; total < buf.length && (n = in.read(buf, total, buf.length - total)) >= 0;) {
			total += n;
		}
		return total;
	}
}
