package zero.core.etags;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.network.internal.http.channel.impl.HttpDateFormat;
import zero.util.http.HttpHeaderUtil;

/**
 * Evaluates HTTP headers in determine whether the condition should be fulfilled
 * 
 */
public class PreconditionValidator {
	private static final String CLASS_NAME = PreconditionValidator.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Validates the etag against the incoming headers
	 * 
	 * @param etag
	 * @return false if the request would typically get a 412 status code.
	 */
	public static boolean validate(String etag) {
		return validate(etag, null);
	}

	/**
	 * Validates the etag and the last modified date against the incoming request headers
	 * 
	 * @param etag
	 * @param lastModifiedDate
	 *            Can be null if no last modified date exists
	 * @return false if the request would typically get a 304/412 status code;
	 *         the status is then stored in /request/status.
	 */
	public static boolean validate(String etag, Date lastModifiedDate) {
		// 0 means no precondition failed; any other value is the HTTP status written to
		// /request/status.
		int status = 0;

		String ifMatchEtags = (String) GlobalContext.zget(
				"/request/headers/in/If-Match", null);
		String ifNoneMatchEtags = (String) GlobalContext.zget(
				"/request/headers/in/If-None-Match", null);
		try {
			/*
			 * If-Match
			 */
			if (ifMatchEtags != null) {
				// If-Match failure returns 412 at once, so the date headers are never looked at.
				if (!matches(ifMatchEtags, etag)) {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								"validate",
								"Incoming etags [{0}] did not match etag [{1}] for if-match",
								new Object[] { ifMatchEtags, etag });
					}
					status = 412;
					GlobalContext.zput("/request/status", status);
					return false;
				}
			}

			/*
			 * If-None-Match
			 */
			if (ifNoneMatchEtags != null) {
				if (matches(ifNoneMatchEtags, etag)) {
					String method = (String) GlobalContext
							.zget("/request/method");
					if (logger.isLoggable(Level.FINE)) {
						LogHelper
								.log(logger,
										Level.FINE,
										CLASS_NAME,
										"validate",
										"Incoming etags [{0}] matched etag [{1}] for if-none-match",
										new Object[] { ifNoneMatchEtags, etag });
					}

					// A matching If-None-Match gives 304 only for GET and HEAD; any other method
					// gets 412.
					if ("GET".equals(method) || "HEAD".equals(method)) {
						status = 304;
					} else {
						status = 412;
					}
				}
			}
		} catch (ParseException pe) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
						"Error while parsing headers", pe);
			}
			// An unparsable etag header gives 400. The date checks below are then skipped unless
			// neither etag header was sent.
			status = 400;
		}

		/*
		 * If the request did not send if-match or if-none-match headers
		 * (possibly as a result of the etag check) proceed to evaluate the
		 * lastModified date headers.
		 */
		if (lastModifiedDate != null
				&& (status == 304 || (ifMatchEtags == null && ifNoneMatchEtags == null))) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
						"Performing additional checks for lastModified");
			}

			// Remove the milliseconds as HTTP headers do not have milliseconds,
			// so date comparisons would fail.
			String ims = (String) GlobalContext.zget(
					"/request/headers/in/If-Modified-Since", null);
			Date floorLmDate = removeMilliseconds(lastModifiedDate);
			if (ims != null) {
				// A resource changed after the given date clears the status so the full response
				// is sent. An unparsable date also counts as changed, because ifModifiedSince
				// returns true on parse errors.
				if (ifModifiedSince(ims, floorLmDate)) {
					status = 0;
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								"validate", "If-modified-since check failed");
					}
				} else {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								"validate", "If-modified-since check succeeded");
					}
					status = 304;
				}
			}

			String iums = (String) GlobalContext.zget(
					"/request/headers/in/If-Unmodified-Since", null);
			if (iums != null) {
				if (ifUnmodifiedSince(iums, floorLmDate)) {
					status = 0;
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								"validate", "If-unmodified-since check failed");
					}
				} else {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								"validate",
								"If-unmodified-since check succeeded");
					}
					status = 412;
				}
			}
		}

		// Only a failed condition writes a status; success leaves /request/status untouched.
		if (status != 0) {
			GlobalContext.zput("/request/status", status);
			return false;
		}
		return true;
	}

	private static boolean ifModifiedSince(String ifModifiedSince,
			Date lastModifiedDate) {
		Date ifModifiedSinceDate = null;
		try {
			ifModifiedSinceDate = HttpDateFormat.getRef().parseTime(
					ifModifiedSince);
		} catch (ParseException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper
						.log(logger,
								Level.FINE,
								CLASS_NAME,
								"ifModifiedSince",
								"Error while parsing If-Modified-Since header.  Ignoring this header",
								e);
			}
			// An unparsable date is treated as modified, so the header has no effect.
			return true;
		}

		int result = lastModifiedDate.compareTo(ifModifiedSinceDate);
		return result > 0;
	}

	private static boolean ifUnmodifiedSince(String ifUnmodifiedSince,
			Date lastModifiedDate) {
		Date ifUnmodifiedSinceDate = null;
		try {
			ifUnmodifiedSinceDate = HttpDateFormat.getRef().parseTime(
					ifUnmodifiedSince);
		} catch (ParseException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper
						.log(logger,
								Level.FINE,
								CLASS_NAME,
								"ifUnmdifiedSince",
								"Error while parsing If-Unmodified-Since header. Ignoring this header",
								e);
			}
			// An unparsable date is treated as the condition holding, so the header has no effect.
			return true;
		}

		int result = lastModifiedDate
				.compareTo(removeMilliseconds(ifUnmodifiedSinceDate));
		return result <= 0;
	}

	/**
	 * HTTP dates have one-second resolution. For example, 12:00:00.750 becomes 12:00:00.000, so it
	 * compares equal to a header value of 12:00:00.
	 */
	private static Date removeMilliseconds(Date toTruncate) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(toTruncate.getTime());
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();

	}

	private static boolean matches(String headerValue, String etag)
			throws ParseException {
		// "*" matches any existing representation, meaning any non-null etag.
		if ("*".equals(headerValue)) {
			return etag != null;
		} else {
			return HttpHeaderUtil.parseMultiHeaderValue(headerValue).contains(
					etag);
		}
	}
}
