/*
 * Parses dates written in many common web formats and formats dates as RFC 3339 text in GMT.
 * parseDate tries a fixed list of patterns in order and returns the first match. fromatRFC3339
 * writes the millisecond form that heads that list.
 */
package zero.assemble.flow.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateUtil {

	private static final String CLASS_NAME = DateUtil.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			DateUtil.class.getPackage().getName() + ".messages");

	private static TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
	
	private static String RFC3339Format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Order matters: parsing stops at the first pattern that reads a prefix of the text. Longer
	 * patterns therefore come before their shorter forms; for example, yyyy-MM-dd'T'HH:mm precedes
	 * yyyy-MM-dd, which would drop the time.
	 */
	private static String[] formats = {
			RFC3339Format, "yyyy-MM-dd'T'HH:mm:ss'Z'",
			// rfc1123
			"EEE, dd MMM yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm:ss",
			"EEE, dd MMM yyyy HH:mm z", "EEE, dd MMM yyyy HH:mm",
			"EEE, dd MMM yy HH:mm:ss z", "EEE, dd MMM yy HH:mm:ss",
			"EEE, dd MMM yy HH:mm z", "EEE, dd MMM yy HH:mm",
			"EEE, dd MMM yyyy",
			// rfc850
			"EEE, dd-MMM-yy HH:mm:ss z", "EEE, dd-MMM-yy HH:mm:ss",
			"EEE, dd-MMM-yy HH:mm z", "EEE, dd-MMM-yy HH:mm",
			"EEE, dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH:mm:ss",
			"EEE, dd-MMM-yyyy HH:mm z", "EEE, dd-MMM-yyyy HH:mm",
			"EEE, MMM dd yy HH:mm:ss z", "EEE, MMM dd yy HH:mm:ss",
			"EEE, MMM dd yy HH:mm z", "EEE, MMM dd yy HH:mm",
			"EEE, MMM dd yyyy HH:mm:ss z", "EEE, MMM dd yyyy HH:mm:ss",
			"EEE, MMM dd yyyy HH:mm z", "EEE, MMM dd yyyy HH:mm",
			"EEE dd-MMM-yy HH:mm:ss z", "EEE dd-MMM-yy HH:mm:ss",
			"EEE dd-MMM-yy HH:mm z", "EEE dd-MMM-yy HH:mm",
			"EEE dd-MMM-yyyy HH:mm:ss z", "EEE dd-MMM-yyyy HH:mm:ss",
			"EEE dd-MMM-yyyy HH:mm z", "EEE dd-MMM-yyyy HH:mm",
			"EEE MMM dd yy HH:mm:ss z", "EEE MMM dd yy HH:mm:ss",
			"EEE MMM dd yy HH:mm z", "EEE MMM dd yy HH:mm",
			"EEE MMM dd yyyy HH:mm:ss z", "EEE MMM dd yyyy HH:mm:ss",
			"EEE MMM dd yyyy HH:mm z", "EEE MMM dd yyyy HH:mm",
			// EEE dd MMM
			"EEE dd MMM yyyy HH:mm:ss z", "EEE dd MMM yyyy HH:mm:ss",
			"EEE dd MMM yyyy HH:mm z", "EEE dd MMM yyyy HH:mm",
			"EEE dd MMM yy HH:mm:ss z", "EEE dd MMM yy HH:mm:ss",
			"EEE dd MMM yy HH:mm z", "EEE dd MMM yy HH:mm",
			"EEE dd MMM yyyy",
			// ddMMM
			"dd-MMM-yy HH:mm:ss z", "dd-MMM-yy HH:mm:ss", "dd-MMM-yy HH:mm z",
			"dd-MMM-yy HH:mm", "dd-MMM-yyyy HH:mm:ss z",
			"dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy HH:mm z",
			"dd-MMM-yyyy HH:mm",
			// MMM dd
			"MMM dd yy HH:mm:ss z", "MMM dd yy HH:mm:ss",
			"MMM dd yy HH:mm z", "MMM dd yy HH:mm",
			"MMM dd yyyy HH:mm:ss z", "MMM dd yyyy HH:mm:ss",
			"MMM dd yyyy HH:mm z", "MMM dd yyyy HH:mm",
			"dd MMM yyyy HH:mm:ss z", "dd MMM yyyy HH:mm:ss",
			"dd MMM yyyy HH:mm z", "dd MMM yyyy HH:mm",
			"dd MMM yy HH:mm:ss z", "dd MMM yy HH:mm:ss",
			"dd MMM yy HH:mm z", "dd MMM yy HH:mm",
			// atom/iso8601ish
			"yyyy-MM-dd'T'HH:mm:ss.SSSz", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ssz", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mmz", "yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd", "yyyy-MM", "yyyyMMdd", "yyMMdd", "dd MMM yyyy",
			"dd-MMM-yyyy", "yyyy" };

	public static Date parseDate(String date) {
		Date d = null;

		if (date != null) {
			date = date.trim();
			// Locale.US fixes English day and month names. GMT applies to any text whose pattern
			// has no zone, including the quoted Z patterns, where Z is matched only as a literal.
			SimpleDateFormat sdf = new SimpleDateFormat(formats[0], Locale.US);
			// Lenient parsing rolls out-of-range fields over; for example, month 13 of 2023 reads
			// as January 2024.
			sdf.setLenient(true);
			sdf.setTimeZone(GMT_TIME_ZONE);
			for (String pattern : formats) {
				try {
					sdf.applyPattern(pattern);
					d = sdf.parse(date);
					return d;
				} catch (ParseException ex) {
					// try the next pattern
				}
			}
		}
		// Reached both for null input and for text no pattern can read; both log a warning and
		// yield null.
		logger.log(Level.WARNING, "UNSUPPORT_DATE_FORMAT", date);
		return null;
	}
	
	public static String fromatRFC3339(Date d) {
		// A new formatter per call, since SimpleDateFormat holds mutable state and is not meant to
		// be shared across threads.
		StringBuffer rfc3339 = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat(RFC3339Format);
		sdf.setTimeZone(GMT_TIME_ZONE);
		// Example: the epoch instant formats as 1970-01-01T00:00:00.000Z.
		sdf.format(d, rfc3339, new FieldPosition(0));
		return rfc3339.toString();
	}
}
