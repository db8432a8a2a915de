/*
 * Plain string field that keeps the base type "string". It converts non-string input with
 * toString, and rejects a missing value only when the field is required.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

public class TextField extends Field {

	private static final String CLASS_NAME = TextField.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.resource.messages");

	public TextField(Map<String, Object> kwargs) {
		super(kwargs);
		String METHOD_NAME = "TextField";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		this.postCreate();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	@Override
	public Object convertTo(Object value) {
		String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		}
		value = super.convertTo(value);
		// Any String, including "", is returned before the required check, so an empty string
		// never triggers FIELD_ERROR_TEXT here.
		if (value instanceof String) {
			return value;
		}
		// Values rejected by Truth.checkNotNull fail only when required. Otherwise they become
		// null.
		if (!Truth.checkNotNull(value)) {
			if (this.required) {
				ValidationException v = new ValidationException();
				v.setMessage(this.name, Messages
						.__("FIELD_ERROR_TEXT"));
				throw v;
			}
			return null;
		}
		// For other objects the string form is used, so Integer 7 becomes "7".
		String result = value.toString();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}
}
