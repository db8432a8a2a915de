/*
 * Whole-number field that reports its type as "integer" and turns input into an Integer: it first
 * applies the default value, then parses the value's string form. Unparseable input raises a
 * ValidationException keyed by the field name.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

public class IntegerField extends Field {

	private static final String CLASS_NAME = IntegerField.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.resource.messages");

	public IntegerField(Map<String, Object> kwargs) {
		super(kwargs);
		String METHOD_NAME = "IntegerField";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		// Set after super(...) returns, so this overrides any "type" given in kwargs.
		this.type = "integer";
		this.postCreate();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	public Object convertTo(Object value) {
		String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
					value);
		}
		value = super.convertTo(value);
		if (!Truth.checkNotNull(value)) {
			return value;
		}
		Integer result = null;
		try {
			// Parses the string form: "42" gives 42 and Long 5 gives 5. Both "4.2" and 3000000000
			// (outside int range) throw NumberFormatException and are reported as
			// FIELD_ERROR_INTEGER.
			result = Integer.valueOf(value.toString());
			return result;
		} catch (NumberFormatException e) {
			ValidationException v = new ValidationException();
			v.setMessage(this.name, Messages.__("FIELD_ERROR_INTEGER"));
			throw v;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}
}
