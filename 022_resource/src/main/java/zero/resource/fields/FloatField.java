/*
 * Numeric field that reports its type as "number" and turns input into a Float: it first applies
 * the default value, then parses the value's string form. Unparseable input raises a
 * ValidationException keyed by the field name.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

public class FloatField extends Field {

	private static final String CLASS_NAME = FloatField.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.resource.messages");

	public FloatField(Map<String, Object> kwargs) {
		super(kwargs);
		String METHOD_NAME = "FloatField";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		// Set after super(...) returns, so this overrides any "type" given in kwargs.
		this.type = "number";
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
		// Values that Truth.checkNotNull rejects are returned unconverted.
		if (!Truth.checkNotNull(value)) {
			return value;
		}
		Float result = null;
		try {
			// Parses the value's string form: "3.5" gives 3.5f, and Integer 2 goes through "2" and
			// gives 2.0f. Input such as "abc" becomes a ValidationException whose message is
			// stored under this field's name.
			result = Float.valueOf(value.toString());
			return result;
		} catch (NumberFormatException e) {
			ValidationException v = new ValidationException();
			v.setMessage(this.name, Messages.__("FIELD_ERROR_FLOAT"));
			throw v;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}
}
