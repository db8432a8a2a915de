/*
 * Boolean field that turns numbers and common words into Boolean and rejects any other text with a
 * ValidationException.
 */
package zero.resource.fields;

import java.util.Map;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * Boolean field: true/false, 1/0, yes/no and on/off are taken on input.
 */
public class BooleanField extends Field {

	public BooleanField(Map<String, Object> kwargs) {
		super(kwargs);
		this.type = "boolean";
		this.postCreate();
	}

	@Override
	public Object convertTo(Object value) {
		value = super.convertTo(value);
		if (!Truth.checkNotNull(value) || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Number) {
			// Any nonzero int value is true, but intValue truncates first, so 0.5 gives false.
			return ((Number) value).intValue() != 0;
		}
		// Case and surrounding spaces are ignored, so " Yes " is true, while empty text is false.
		String s = value.toString().trim().toLowerCase();
		if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) {
			return Boolean.TRUE;
		}
		if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off") || s.length() == 0) {
			return Boolean.FALSE;
		}
		ValidationException v = new ValidationException();
		v.setMessage(this.name, Messages.__("FIELD_ERROR_BOOLEAN"));
		throw v;
	}
}
