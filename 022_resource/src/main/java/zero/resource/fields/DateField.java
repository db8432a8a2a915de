/*
 * Date field that turns dates, epoch milliseconds and yyyy-mm-dd text into java.sql.Date and gives
 * the value back as text.
 */
package zero.resource.fields;

import java.util.Map;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * Date field: a java.sql.Date, taken from a date, milliseconds or yyyy-mm-dd text on input and
 * given out as yyyy-mm-dd.
 */
public class DateField extends Field {

	public DateField(Map<String, Object> kwargs) {
		super(kwargs);
		this.format = "date";
		this.postCreate();
	}

	@Override
	public Object convertTo(Object value) {
		value = super.convertTo(value);
		// java.sql.Date is itself a java.util.Date, so it must be tested first to come back
		// unchanged; a Timestamp falls to the next branch and is rewrapped with the same
		// milliseconds.
		if (!Truth.checkNotNull(value) || value instanceof java.sql.Date) {
			return value;
		}
		try {
			if (value instanceof java.util.Date) {
				return new java.sql.Date(((java.util.Date) value).getTime());
			}
			if (value instanceof Number) {
				return new java.sql.Date(((Number) value).longValue());
			}
			String s = value.toString().trim();
			// Text is cut to its first 10 characters, so yyyy-mm-ddThh:mm keeps only the date; any
			// other form throws IllegalArgumentException, which becomes a ValidationException.
			return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
		} catch (IllegalArgumentException e) {
			ValidationException v = new ValidationException();
			v.setMessage(this.name, Messages.__("FIELD_ERROR_DATE"));
			throw v;
		}
	}

	@Override
	public Object convertFrom(Object value) {
		return value == null ? null : value.toString();
	}
}
