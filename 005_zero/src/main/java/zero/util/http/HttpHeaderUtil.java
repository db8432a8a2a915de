package zero.util.http;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parsing of HTTP header values. */
public class HttpHeaderUtil {

	/**
	 * @param acceptLanguage an Accept-Language value such as "en-US,en;q=0.8", or null
	 * @return one map per language range, most preferred first, with the keys "language"
	 *         (lower case) and "country" (upper case, "" if none); ranges with q=0 and "*" are left out
	 */
	public static List<Map<String, String>> getLocales(String acceptLanguage) {
		// A parallel list: weights.get(i) is the q of locales.get(i).
		List<Map<String, String>> locales = new ArrayList<Map<String, String>>();
		List<Double> weights = new ArrayList<Double>();
		if (acceptLanguage == null) {
			return locales;
		}
		for (String range : acceptLanguage.split(",")) {
			String[] parts = range.split(";");
			String tag = parts[0].trim();
			// A range without a q parameter has weight 1.
			double q = 1;
			for (int i = 1; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.startsWith("q=")) {
					try {
						q = Double.parseDouble(p.substring(2).trim());
					} catch (NumberFormatException e) {
						// An unreadable q counts as 0, so the range is dropped below.
						q = 0;
					}
				}
			}
			if (tag.isEmpty() || tag.equals("*") || q <= 0) {
				continue;
			}
			// Both "en-US" and "en_US" give language "en" and country "US". Only the first two
			// subtags are used.
			String[] sub = tag.split("[-_]");
			Map<String, String> locale = new HashMap<String, String>();
			locale.put("language", sub[0].toLowerCase());
			locale.put("country", sub.length > 1 ? sub[1].toUpperCase() : "");
			// stable insert: after every range of the same or a higher weight
			int at = 0;
			// Example: "fr;q=0.5,en,de;q=0.5" gives en (1), fr (0.5), de (0.5); equal weights keep
			// their header order.
			while (at < weights.size() && weights.get(at) >= q) {
				at++;
			}
			weights.add(at, q);
			locales.add(at, locale);
		}
		return locales;
	}

	/**
	 * @return the charset parameter of a Content-Type value, without quotes, or null
	 */
	public static String getCharacterEncoding(String contentType) {
		if (contentType == null) {
			return null;
		}
		// The part before the first ';' is the media type and is skipped.
		String[] params = contentType.split(";");
		for (int i = 1; i < params.length; i++) {
			String p = params[i].trim();
			// The match ignores case, so "Charset=" is found too. The first charset parameter
			// wins.
			if (p.regionMatches(true, 0, "charset=", 0, 8)) {
				String cs = p.substring(8).trim();
				// length > 1 keeps a lone '"' from being cut with substring(1, 0), which would
				// throw.
				if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\"")) {
					cs = cs.substring(1, cs.length() - 1);
				}
				// "charset=" with no value, or with "", gives null.
				return cs.isEmpty() ? null : cs;
			}
		}
		return null;
	}

	/**
	 * Splits a comma-separated header value (e.g. If-None-Match) into its elements. Commas
	 * inside quotes do not split; quotes are kept.
	 * 
	 * @throws ParseException if a quoted string is not closed
	 */
	public static Collection<String> parseMultiHeaderValue(String value) throws ParseException {
		List<String> elements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		// value must not be null; a null here throws NullPointerException.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '\\' && quoted && i + 1 < value.length()) {
				sb.append(c);
				c = value.charAt(++i);
			} else if (c == ',' && !quoted) {
				// Empty elements, e.g. from "a,,b", are dropped.
				if (sb.toString().trim().length() > 0) {
					elements.add(sb.toString().trim());
				}
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		// Example: "\"x,y\", z" gives "\"x,y\"" and "z"; "\"x, y" throws.
		if (quoted) {
			throw new ParseException("unterminated quoted string in: " + value, value.length());
		}
		if (sb.toString().trim().length() > 0) {
			elements.add(sb.toString().trim());
		}
		return elements;
	}
}
