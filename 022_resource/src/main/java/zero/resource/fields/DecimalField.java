/*
 * Defines a fixed-precision decimal field that needs max_digits and decimal_places, checked after
 * mixin, and turns them into a DecimalFormat pattern unless num_format was supplied. convertTo
 * parses any value's string form into a BigDecimal, and convertFrom rounds a value through that
 * pattern back into a BigDecimal. toMap adds both precision settings to the map built by Field by
 * reading the public fields named in __fields__.
 */
package zero.resource.fields;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.ListFactory;

public class DecimalField extends Field
{
    private static final String CLASS_NAME = DecimalField.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.resource.messages");

    /**
     * The names must match public fields exactly, because toMap looks them up with getField.
     */
    private static List<String> __fields__ = ListFactory.create("max_digits","decimal_places");


    public Integer max_digits = null;
    public Integer decimal_places = null;
    
    public String num_format = null;

    @SuppressWarnings("unchecked")
    public DecimalField(Map <String, Object> kwargs){
        super(kwargs);
        final String METHOD_NAME="DecimalField";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,kwargs);}

        // The checks below read the fields that mixin fills, so they must follow this call.
        this.mixin(kwargs);

        if (!(Truth.checkNotNull(this.max_digits) && Truth.checkNotNull(this.decimal_places))) {
            throw new FieldCreationException(Messages.___2("FIELD_ERROR_DECIMAL_CREATION",kwargs.get("name")));
        } 
        
        if (!((this.max_digits instanceof Integer) && (this.decimal_places instanceof Integer))) {
            throw new FieldCreationException(Messages.___2("FIELD_ERROR_DECIMAL_CREATION_2",kwargs.get("name")));
        }

        // Equal values are allowed: max_digits 3 with decimal_places 3 yields the pattern
        // 0.000;-0.000.
        if (this.max_digits<this.decimal_places) {
            throw new FieldCreationException(Messages.___2("FIELD_ERROR_DECIMAL_CREATION_3",kwargs.get("name")));
        }

        // A num_format given in the options is kept; only when Truth.check rejects it is a pattern
        // derived from the precision settings.
        this.num_format = Truth.check(this.num_format)?this.num_format:makeFormat(this.max_digits, this.decimal_places);
        this.type = "number";
        this.postCreate();
        if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,this);}
    }


    /**
     * Builds the integer part as max_digits minus decimal_places minus one '#' characters plus a
     * mandatory '0', and the fraction as decimal_places zeros. For example, 5 and 2 give "##" and
     * "0", then "00", producing ##0.00;-##0.00 with an explicit negative subpattern.
     */
    private static String makeFormat(Integer max_digits, Integer decimal_places) {
        final String METHOD_NAME="makeFormat";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME, new Object[]{max_digits, decimal_places});}
        String left_side = "";
        if (max_digits > decimal_places) {
            for (int i = max_digits - decimal_places-1; i >= 1; i -= 1) {
                left_side = left_side + "#";
            }
        }

        left_side = left_side + "0";
        String right_side = "";
        for (int i = decimal_places; i >= 1; i -= 1) {
            right_side = right_side + "0";
        }

        String value = String.format("%s.%s;-%s.%s",left_side,right_side,left_side,right_side);

        String return_value = value;
        if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,value);}        
        return return_value;
    }


    public Object convertTo(Object value) {
        value =  super.convertTo(value);
        if (!Truth.checkNotNull(value)) {
            return value;
        }
        try {
            // Going through toString lets numbers and numeric strings alike reach the BigDecimal
            // constructor; anything it cannot parse becomes a ValidationException on this field.
            return new BigDecimal(value.toString());
        } catch (java.lang.NumberFormatException e) {
            ValidationException v = new ValidationException();
	    v.setMessage(this.name,Messages.__("FIELD_ERROR_DECIMAL"));
            throw(v);
        }
    }


    public Object convertFrom(Object value){
        final String METHOD_NAME="convertFrom";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,value);}
      if (!Truth.checkNotNull(value)){
        return value;
      }
      // Locale.ROOT fixes '.' as the separator, so the formatted text parses back as BigDecimal.
      // With ##0.00, the value 3.14159 prints as 3.14 and returns as BigDecimal 3.14.
      value = new BigDecimal(new DecimalFormat(this.num_format, new DecimalFormatSymbols(Locale.ROOT)).format(value));
      Object return_value=value;
      if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,value);}
      return return_value;
    }

     
    public Map<String,Object> toMap() {
        final String METHOD_NAME="toMap";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}
        Map<String,Object> map = super.toMap();
      for (String field_name : __fields__) {
        try {
          // getClass() is the runtime class, so a subclass's public fields with these names would
          // be read instead.
          map.put(field_name, getClass().getField(field_name).get(this));
        } catch (IllegalArgumentException e) {
          // the object is not a DecimalField
          throw(new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",field_name),e));
        } catch (SecurityException e) {
          throw(new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",field_name),e));
        } catch (IllegalAccessException e) {
          throw(new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",field_name),e));
        }
        catch (NoSuchFieldException e) {
          throw(new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",field_name),e));
        } 
      }
      Map<String,Object> result = map;
      if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
      return result;
    }

}
