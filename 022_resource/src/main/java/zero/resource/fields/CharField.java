/*
 * String field that sets max_length to 255 when it is not given, before postCreate runs, turns
 * non-null values into text, and rejects values that are too long in validate.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * String field of at most max_length characters (255 when not given); values are converted to
 * String on input.
 */
public class CharField extends Field {

	private static final String CLASS_NAME = CharField.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

	public CharField(Map<String, Object> kwargs) {
		super(kwargs);
		String METHOD_NAME = "CharField";
		// Guarded so the entering and exiting records are built only when FINER logging is on.
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		if (this.max_length == null) {
			this.max_length = 255;
		}
		this.postCreate();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	@Override
	public Object convertTo(Object value) {
		value = super.convertTo(value);
		if (!Truth.checkNotNull(value) || value instanceof String) {
			return value;
		}
		// The number 42, for example, becomes the text "42".
		return value.toString();
	}

	@Override
	public void validate(String field_name, Map<String, Object> all_data) {
		Object value = all_data.get(field_name);
		// Length is counted on toString, so with the default limit 255 characters pass and 256
		// fail; the message is filed under this.name, not field_name.
		if (value != null && value.toString().length() > this.max_length) {
			ValidationException v = new ValidationException();
			v.setMessage(this.name, Messages.___2("FIELD_ERROR_CHAR", this.max_length));
			throw v;
		}
	}
}
