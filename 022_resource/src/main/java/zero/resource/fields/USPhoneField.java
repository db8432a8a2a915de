/*
 * Character field for phone numbers, built on CharField. It fixes max_length at 20 and format at
 * "phone", and checks values through Validators.isValidUSPhone.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.validators.Validators;

public class USPhoneField extends CharField {

	private static final String PHONE = "phone";

	private static final String CLASS_NAME = USPhoneField.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.resource.messages");

	public USPhoneField(Map<String, Object> kwargs) {
		super(kwargs);
		String METHOD_NAME = "USPhoneField";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		// Assigned after super(...) returns, so these override any max_length or format given in
		// kwargs.
		this.max_length = 20;
		this.format = PHONE;
		this.postCreate();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	public void validate(String field_name,
			Map<String, Object> all_data) {
		String METHOD_NAME = "validate";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {
					field_name, all_data });
		}
		// Checks the entry stored under field_name in all_data. validateAll calls this only when
		// the required check passes, and collects the messages of any ValidationException stored
		// under this field's name.
		Validators.isValidUSPhone(field_name, all_data);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}
}
