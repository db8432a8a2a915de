/*
 * Defines a two-character field with a fixed region format, whose validation is handed to
 * Validators.isValidUSState. The CharField superclass consumes the keyword arguments first, and
 * then the length and format are fixed before setup completes.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.validators.Validators;

public class USStateField extends CharField {
	
	// constants
	
	private static final String REGION = "region";
	
	private static final String CLASS_NAME = USStateField.class.getCanonicalName();
	private static final Logger logger = 
		Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	
	// constructors

	@SuppressWarnings("unchecked")
	public USStateField(Map<String, Object> kwargs) {
		
		super(kwargs);
		final String METHOD_NAME = "DateField";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		
		// These are set after super(kwargs), so they override any max_length or format passed in
		// kwargs. They come before postCreate() so that step sees the fixed values.
		this.max_length = 2;
		this.format = REGION;
		postCreate();
		if (logger.isLoggable(Level.FINER))
	        logger.exiting(CLASS_NAME, METHOD_NAME, this);
		
	}
	
	// overriding methods

	@Override
	public void validate(String field_name, Map<String, Object> all_data){
		final String METHOD_NAME = "validate";
		if (logger.isLoggable(Level.FINER))
		    logger.entering(CLASS_NAME, METHOD_NAME,
		    		new Object[] { field_name, all_data });
		// super.validate is not called, so this delegate replaces the inherited validation rather
		// than adding to it.
		Validators.isValidUSState(field_name, all_data);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

}
