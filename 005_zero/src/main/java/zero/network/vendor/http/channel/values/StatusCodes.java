/*
 * Maps HTTP status codes to immutable objects that carry the code and a reason phrase. A static
 * table, built once when the class loads, holds one shared instance per standard code.
 * getByOrdinal looks a code up in it. For any other code it builds a new object on each call, with
 * a phrase chosen by the code's hundreds digit.
 */
package zero.network.vendor.http.channel.values;

import java.util.HashMap;
import java.util.Map;

/** An HTTP status code with its default reason phrase. */
public class StatusCodes {

	/**
	 * Keyed by numeric code; the static block fills it, and only getByOrdinal reads it.
	 */
	private static final Map<Integer, StatusCodes> codes = new HashMap<Integer, StatusCodes>();

	static {
		String[] defs = { "100 Continue", "101 Switching Protocols", "200 OK", "201 Created",
				"202 Accepted", "203 Non-Authoritative Information", "204 No Content",
				"205 Reset Content", "206 Partial Content", "300 Multiple Choices",
				"301 Moved Permanently", "302 Found", "303 See Other", "304 Not Modified",
				"305 Use Proxy", "307 Temporary Redirect", "400 Bad Request", "401 Unauthorized",
				"402 Payment Required", "403 Forbidden", "404 Not Found", "405 Method Not Allowed",
				"406 Not Acceptable", "407 Proxy Authentication Required", "408 Request Timeout",
				"409 Conflict", "410 Gone", "411 Length Required", "412 Precondition Failed",
				"413 Request Entity Too Large", "414 Request-URI Too Long",
				"415 Unsupported Media Type", "416 Requested Range Not Satisfiable",
				"417 Expectation Failed", "500 Internal Server Error", "501 Not Implemented",
				"502 Bad Gateway", "503 Service Unavailable", "504 Gateway Timeout",
				"505 HTTP Version Not Supported" };
		for (String d : defs) {
			// Each entry is three digits, a space, then the phrase: "404 Not Found" gives code 404
			// and phrase "Not Found".
			int code = Integer.parseInt(d.substring(0, 3));
			codes.put(code, new StatusCodes(code, d.substring(4)));
		}
	}

	private final int code;
	private final String phrase;

	private StatusCodes(int code, String phrase) {
		this.code = code;
		this.phrase = phrase;
	}

	/** @return the status for the code; a code without a known phrase gets its class name as phrase */
	public static StatusCodes getByOrdinal(int code) {
		StatusCodes sc = codes.get(code);
		if (sc == null) {
			String[] classes = { "Informational", "Success", "Redirection", "Client Error", "Server Error" };
			// The hundreds digit picks the class name: 429 gives 4, "Client Error"; 99 gives 0 and
			// 600 gives 6, both "Unknown".
			int c = code / 100;
			sc = new StatusCodes(code, c >= 1 && c <= 5 ? classes[c - 1] : "Unknown");
		}
		return sc;
	}

	public int getIntCode() {
		return code;
	}

	public String getDefaultPhrase() {
		return phrase;
	}

	/** @return false for 1xx, 204 and 304, which never carry a body */
	public boolean isBodyAllowed() {
		// For example, 101 and 304 give false, while 200 and 404 give true.
		return code >= 200 && code != 204 && code != 304;
	}

	public String toString() {
		return code + " " + phrase;
	}
}
