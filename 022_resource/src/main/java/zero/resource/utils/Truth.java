/*
 * Decides whether a value holds something usable, returning false for null and for empty or
 * zero-like values. The Object overload picks a typed overload by runtime type. Each typed
 * overload first calls checkNotNull and then applies its own emptiness test. Every method computes
 * its result first and logs it in a finally block, so the FINER exit record is written as the
 * method returns.
 */
package zero.resource.utils;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/* check returns if a value contains "information", i.e. contains a valid
 * value.
 * 
 */
public class Truth {

	private static final String CLASS_NAME = Truth.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, Messages.MESSAGES_NAME);
	
	
	/**
	 * Types are tested by instanceof in the order below. null matches none of them and falls
	 * through to false, as does any unlisted type, including primitive arrays such as int[], which
	 * are not Object[].
	 */
	public static boolean check(final Object obj) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, obj);
		}
		Boolean result;
		if (obj instanceof CharSequence) {
			result = check((CharSequence) obj);
		} else if (obj instanceof Boolean) {
			result = check((Boolean) obj);
		} else if (obj instanceof Collection) {
			result = check((Collection<?>) obj);
		} else if (obj instanceof Object[]) {
			result = check((Object[]) obj);
		} else if (obj instanceof Map) {
			result = check((Map<?, ?>) obj);
		} else if (obj instanceof Number) {
			result = check((Number) obj);
		} else if (obj instanceof Character) {
			result = check((Character) obj);
		} else {
			result = false;
		}
		// The return value is evaluated before finally runs, so the exit log always records the
		// result actually returned.
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final CharSequence chars) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, chars);
		}
		// Whitespace counts as content: " " has length 1 and passes.
		final Boolean result = checkNotNull(chars) && (chars.length() > 0);
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final Boolean bol) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, bol);
		}
		// The && short-circuits, so a null Boolean is never unboxed, and only a non-null true
		// passes.
		final Boolean result = checkNotNull(bol) && bol;
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final Collection<?> col) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, col);
		}
		// Only size is tested, so a collection holding just a null element, such as [null], still
		// passes.
		final Boolean result = checkNotNull(col) && (col.size() > 0);
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final Object[] pArr) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, pArr);
		}
		// Also tests length only: new String[3], full of nulls, passes.
		final Boolean result = checkNotNull(pArr) && (pArr.length > 0);
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final Map<?, ?> map) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, map);
		}
		final Boolean result = checkNotNull(map) && (map.size() > 0);
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final Number num) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, num);
		}
		// Compared as a double, so 0, 0L, 0.0 and -0.0 all give false, while NaN gives true
		// because NaN == 0 is false. A BigDecimal too small for double, such as 1E-400, converts
		// to 0.0 and also gives false.
		final Boolean result = checkNotNull(num) && !(num.doubleValue() == 0);
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public static boolean check(final Character ch) {
		final String METHOD_NAME = "check";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, ch);
		}
		// Compares with the digit character '0', not the NUL character, so '0' fails and '\0'
		// passes.
		final Boolean result = checkNotNull(ch) && !ch.equals('0');
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}
	
	/**
	 * Shared first step of every typed check; it returns false only for null.
	 */
	public static boolean checkNotNull(final Object obj) {
		final String METHOD_NAME = "checkNotNull";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, obj);
		}
		final Boolean result = (null != obj);
		try {
			return result;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

}
