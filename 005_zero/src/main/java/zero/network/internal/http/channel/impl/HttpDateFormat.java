package zero.network.internal.http.channel.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses HTTP dates. Writes RFC 1123; reads RFC 1123, RFC 850 and asctime, as
 * HTTP/1.1 requires.
 */
public class HttpDateFormat {

	private static final HttpDateFormat ref = new HttpDateFormat();

	/**
	 * Index 0 (RFC 1123) is the only output format; parseTime tries the patterns in this order and
	 * the first that parses wins.
	 */
	private static final String[] PATTERNS = { "EEE, dd MMM yyyy HH:mm:ss zzz",
			"EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

	// SimpleDateFormat is not thread safe, so each thread keeps its own set
	private final ThreadLocal<SimpleDateFormat[]> formats = ThreadLocal.withInitial(() -> {
		SimpleDateFormat[] f = new SimpleDateFormat[PATTERNS.length];
		for (int i = 0; i < f.length; i++) {
			f[i] = new SimpleDateFormat(PATTERNS[i], Locale.US);
			// HTTP dates are always in GMT; without this the JVM's default zone would be written
			// and assumed.
			f[i].setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return f;
	});

	public static HttpDateFormat getRef() {
		return ref;
	}

	public String getRFC1123Time(Date date) {
		return formats.get()[0].format(date);
	}

	public Date parseTime(String value) throws ParseException {
		if (value == null) {
			throw new ParseException("no date", 0);
		}
		// Surrounding spaces in a header value do not make a date unparsable.
		value = value.trim();
		for (SimpleDateFormat f : formats.get()) {
			try {
				return f.parse(value);
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw new ParseException("unparsable HTTP date: " + value, 0);
	}
}
