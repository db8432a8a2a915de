/*
 * Defines an email field as a CharField limited to 75 characters with format "email". convertTo
 * accepts strings as they are and otherwise rejects empty values when the field is required.
 * validate hands the field name and the full data map to Validators.isValidEmail, and
 * getInternalType reports the CharField class name.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.resource.validators.Validators;

public class EmailField extends CharField
{

    private static final String CLASS_NAME = EmailField.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
    
    private static String internalType= "zero.resource.fields.CharField";

    public EmailField(Map<String, Object> kwargs) {
        super(kwargs);
        final String METHOD_NAME = "EmailField";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME,METHOD_NAME, kwargs);
        }
        
        // Assigned after super, so this limit replaces whatever length the options set.
        this.max_length = 75;
        this.format = "email";
        this.postCreate();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME,METHOD_NAME, this);
        }
    }

    public Object convertTo(Object value) {
        final String METHOD_NAME="convertTo";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,value);}

        value = super.convertTo(value);

        // Strings return at once, so an empty string skips the required check below.
        if (value instanceof String) {
            return value;
        }

        // Values Truth.check rejects fail only on a required field; otherwise they become null.
        // Any other value is kept as its toString text.
        if (!Truth.check(value)) {
            if (this.required) {
                ValidationException v = new ValidationException();
                v.setMessage(this.name,Messages.__("FIELD_ERROR_EMAIL"));
                throw(v);
            } else {
                return null;
            }
        }
	  
        final String result = value.toString();
        final String returnValue=result;
        if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
        return returnValue;
    }


    
    /**
     * Returns the CharField class name, so this field reports its storage as a plain character
     * field.
     */
    public String getInternalType (){
        final String METHOD_NAME="getInternalType";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}
        try {
            return internalType;
        }
        finally {
            if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,internalType);}
        }
    }


  @Override
    public void validate (String field_name, Map<String,Object> all_data){
	      final String METHOD_NAME="getInternalType";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,new Object[]{field_name,all_data});}
	      Validators.isValidEmail(field_name,all_data);
        if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
    }


}
