/*
 * Static validators for e-mail, US phone and US state values; each tests the trimmed text of the
 * field, and check throws only when that text is not empty.
 */
package zero.resource.validators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;

/**
 * Format checks of field values. Each reads the value of field out of all and throws a
 * ValidationException with the field's message when a value is given and does not match.
 */
public class Validators {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/**
	 * An optional +1 prefix, a three-digit area code with or without parentheses, then three and
	 * four digits, each group optionally separated by a space, dot or dash.
	 */
	private static final Pattern US_PHONE = Pattern.compile("(\\+?1[ .-]?)?(\\(\\d{3}\\)|\\d{3})[ .-]?\\d{3}[ .-]?\\d{4}");

	private static final List<String> US_STATES = Arrays.asList("AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC",
			"FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT",
			"NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT",
			"VT", "VA", "WA", "WV", "WI", "WY", "AS", "GU", "MP", "PR", "VI");

	public static void isValidEmail(String field, Map<String, Object> all) {
		check(field, all, EMAIL.matcher(text(field, all)).matches(), "FIELD_ERROR_EMAIL_2");
	}

	public static void isValidUSPhone(String field, Map<String, Object> all) {
		check(field, all, US_PHONE.matcher(text(field, all)).matches(), "FIELD_ERROR_PHONE");
	}

	public static void isValidUSState(String field, Map<String, Object> all) {
		// Uppercased first, so ca and CA both pass.
		check(field, all, US_STATES.contains(text(field, all).toUpperCase()), "FIELD_ERROR_STATE");
	}

	private static String text(String field, Map<String, Object> all) {
		Object value = all.get(field);
		// A missing value reads as empty text.
		return value == null ? "" : value.toString().trim();
	}

	private static void check(String field, Map<String, Object> all, boolean valid, String key) {
		// Empty text never fails, so whether a value is required is left to other validation.
		if (!valid && text(field, all).length() > 0) {
			ValidationException v = new ValidationException();
			v.setMessage(field, Messages.__(key));
			throw v;
		}
	}
}
