/*
 * Defines a date-time field that turns strings and database columns into java.sql.Timestamp values
 * and turns them back into text. The constructor applies the class defaults beneath the caller's
 * options and rejects conflicting automatic-timestamp settings before mixin and postCreate. On
 * each save, preSave either stamps the member with the current time or defers to Field. convertTo
 * parses strings against three patterns, most precise first, and convertFrom builds on it to print
 * with the seconds pattern.
 */
package zero.resource.fields;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.Member;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

public class DateTimeField extends Field
{
    private static final String READONLY = "readonly";
    private static final String REQUIRED = "required";
    private static final String DATE_TIME = "date-time";
    
    private static final String AUTO_CREATE = "auto_create";
    private static final String AUTO_UPDATE = "auto_update";
    private static final String DEFAULT_VALUE = "default_value";
	  final static private String COULD_NOT_EXTRACT_FIELD =  "COULD_NOT_EXTRACT_FIELD";

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DATE_TIME_SEC_FORMAT = "yyyy-MM-dd HH:mm:ss";


    private static final String CLASS_NAME = DateTimeField.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.resource.messages");

  /**
   * Only read by the constructor, which copies it and layers the caller's options on top, so a
   * caller entry wins over these.
   */
  protected static final Map<String, Object> field_defaults =MapFactory.create(
    AUTO_UPDATE, false, 
    AUTO_CREATE, false 
  );

    
    /**
     * These parsers belong to the field instance and are reused by every conversion call on it;
     * they use the JVM's default time zone and locale.
     */
    protected SimpleDateFormat s_m_h_formatter = new SimpleDateFormat(
			    DATE_TIME_SEC_FORMAT
			    );
    protected SimpleDateFormat m_h_formatter = new SimpleDateFormat(
			    DATE_TIME_FORMAT
			    );
    protected SimpleDateFormat formatter = new SimpleDateFormat(
			    DATE_FORMAT
			    );
    
    //set to the current time on every save.
    public Boolean auto_update = null;
    //defaults to insert time
    public Boolean auto_create = null;

    @SuppressWarnings("unchecked")
    public DateTimeField(Map <String, Object> kwargs){
        super(kwargs);
        final String METHOD_NAME = "DateTimeField";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME, kwargs);}

      // Merge in the defaults
      final Map<String, Object> field_instance_defaults = new LinkedHashMap<String, Object>(field_defaults);     
      field_instance_defaults.putAll(kwargs);
      // From here on, kwargs is the merged copy, so omitted auto flags read as false and the
      // caller's own map is left unmodified.
      kwargs = field_instance_defaults;

        // a default value cannot be combined with auto_update or auto_create
        if (Truth.checkNotNull(kwargs.get(DEFAULT_VALUE)) && 
           (Truth.check(kwargs.get(AUTO_UPDATE)) || Truth.check(kwargs.get(AUTO_CREATE)))) {
            throw new RuntimeException(Messages.__("FIELD_ERROR_DATETIME_CREATION"));
        }

        //the field cannot be both auto_update and auto_create
        if (Truth.check(kwargs.get(AUTO_UPDATE)) && Truth.check(kwargs.get(AUTO_CREATE))) {
            throw new RuntimeException(Messages.__("FIELD_ERROR_DATETIME_CREATION_2"));
        }

       
        // An automatic timestamp is set by preSave, not by the user, so these entries overwrite
        // any readonly or required value the caller passed.
        if (Truth.check(kwargs.get("auto_update")) || Truth.check(kwargs.get("auto_create"))) {
            kwargs.put("readonly", true);
            kwargs.put("required", false);
        }

        this.mixin(kwargs);
        
        this.format = DATE_TIME;
        this.postCreate();
        if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,"DateTimeField",this);}
    }

	  /**
	   * With auto_update the stamp happens on every save; with auto_create it happens only when
	   * isAdd is true. The current time is written onto the member under this field's name and is
	   * also returned. Every other case is left to Field.preSave.
	   */
	  public Object preSave(Member member, Boolean isAdd){
		  final String METHOD_NAME = "preSave";
		  if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

		  Object result;
		  if (this.auto_update || (this.auto_create && isAdd)) {
			  Timestamp value = new Timestamp(new java.util.Date().getTime()); //now.
			  member.propertyMissing(this.name, value);
			  result=value;
		  } else {
			  result=super.preSave(member,isAdd);
		  }

		  Object return_value=result;
		  if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
		  return return_value;
		  
	  }
    
    
    public Object convertTo(Object value) {
        final String METHOD_NAME = "convertTo";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

        value =  super.convertTo(value);

        // Timestamp is a subclass of Date, so values of either type, and values Truth.checkNotNull
        // rejects, return unchanged; anything else is cast to String.
        if (!Truth.checkNotNull(value) || value instanceof Date || value instanceof Timestamp) {
            return value;
        }

        // A string with seconds matches here. One that stops at minutes fails and falls to the
        // second pattern, and a bare year-month-day string reaches the third, which gives
        // midnight. A ValidationException is raised only when all three fail.
        try {
            value = new Timestamp(this.s_m_h_formatter.parse((String) value).getTime());
        } catch (ParseException dateTimeError) {
            try {
                value = new Timestamp(this.m_h_formatter.parse((String) value).getTime());
            } catch (ParseException minuteError) {
                try {
                    value = new Timestamp(this.formatter.parse((String) value).getTime());
                } catch (ParseException dateError) {
                    ValidationException v = new ValidationException();
                    v.setMessage(this.name,Messages.__("FIELD_ERROR_DATETIME"));
                    throw(v);
                }
            }
        }
        Object return_value=value;
        if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,value);}
        return return_value;
    }


  @Override
  public Object convertFrom(Object value){
        final String METHOD_NAME = "convertFrom";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}
      if ( null!=value ){
        // Going through convertTo means a string in any accepted pattern is normalised before it
        // is printed with the seconds pattern.
        value = this.convertTo(value);  // ensure it's a timestamp
        value = this.s_m_h_formatter.format(value);
      }
      // otherwise the value is left null
      Object return_value = value;
      if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,value);}
      return return_value;    
  }



  @Override
    public Object extractFrom ( ResultSet resultSet){
        final String METHOD_NAME="extractFrom";
        if (logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,resultSet);}
        Object result = null;
        try {
            result = resultSet.getTimestamp(this.column_name);
        } catch (SQLException e) {
            throw new DataRuntimeException(zero.resource.utils.Messages.___2(COULD_NOT_EXTRACT_FIELD,this.name),e);
        } finally {
            if (logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
        }
        return result;
    }

}
