/*
 * Time-of-day field. Its auto_update and auto_create flags make preSave stamp the current time,
 * and input strings are parsed against four clock patterns. The constructor merges the defaults
 * with kwargs, forces readonly when either flag is on, and re-applies mixin, because this class's
 * initializers reset the values that Field's constructor had set. Values are read from results
 * with getTime and written out as "HH:mm:ss" text.
 */
package zero.resource.fields;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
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

public class TimeField extends Field {

	private static final String CLASS_NAME = TimeField.class
			.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.resource.messages");

	/**
	 * Gives both flags false rather than null, so the Boolean unboxing in preSave has a value to
	 * test.
	 */
	private Map<String, Object> field_defaults = MapFactory.create("auto_update",
			false, "auto_create", false);

	public Boolean auto_update = null;

	public Boolean auto_create = null;

	protected SimpleDateFormat s_m_h_formatter = new SimpleDateFormat(
			"HH:mm:ss");

	protected SimpleDateFormat m_h_formatter = new SimpleDateFormat(
			"HH:mm");
	
	protected SimpleDateFormat a_s_m_h_formatter = new SimpleDateFormat(
			"hh:mm:ss a");

	protected SimpleDateFormat a_m_h_formatter = new SimpleDateFormat(
			"hh:mm a");

	public TimeField(Map<String, Object> kwargs) {
		super(kwargs);
		String METHOD_NAME = "TimeField";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		// Copying into a new map keeps field_defaults and the caller's map unchanged, while
		// entries from kwargs override the defaults.
		Map<String, Object> field_instance_defaults = new LinkedHashMap<String, Object>(
				field_defaults);
		field_instance_defaults.putAll(kwargs);
		kwargs = field_instance_defaults;
		// The auto's make the field readonly by definition
		if (Truth.check(kwargs.get("auto_update"))
				|| Truth.check(kwargs.get("auto_create"))) {
			// Forces these settings even if kwargs asked otherwise.
			kwargs.put("readonly", true);
			kwargs.put("required", false);
		}

		// Required because the initializers above ran after Field's constructor and reset
		// auto_update and auto_create to null.
		this.mixin(kwargs);

		this.format = "time";
		this.postCreate();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	@Override
	public Object preSave(Member member, Boolean is_add) {
		String METHOD_NAME = "preSave";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {
					member, is_add });
		}
		Object result = null;
		// On an update only auto_update stamps the time, while auto_create also stamps on an add.
		// The new Time is written to the member and returned.
		if (this.auto_update || (this.auto_create && is_add)) {
			Time value = new Time((new java.util.Date()).getTime());
			member.propertyMissing(this.name, value);
			result = value;
		} else {
			result = super.preSave(member, is_add);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	@Override
	public Object convertTo(Object value) {
		String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		}
		value = super.convertTo(value);
		Object result = null;
		// Time and Date values pass through unchanged.
		if (!Truth.checkNotNull(value) || value instanceof Time
				|| value instanceof java.util.Date) {
			return value;
		}
		try {
			// Patterns are tried from most to least specific. DateFormat.parse(String) stops
			// without reading to the end of the string, so "HH:mm" tried first would read
			// "14:30:15" as 14:30, and "2:30:00 PM" would lose its PM. For example, "2:30 PM"
			// fails the first pattern and matches the second.
			result = new Time(
					a_s_m_h_formatter.parse(
							(String) value).getTime());
		} catch (ParseException e0) {
			try {
				result = new Time(
						a_m_h_formatter.parse(
								(String) value).getTime());
			} catch (ParseException e1) {
				try {
					result = new Time(
							s_m_h_formatter.parse(
									(String) value).getTime());
				} catch (ParseException e2) {
					try {
						result = new Time(
								m_h_formatter.parse(
										(String) value).getTime());
					} catch (ParseException e3) {
						ValidationException v = new ValidationException();
						v.setMessage(this.name,
								Messages.__("FIELD_ERROR_TIME"));
						throw v;
					}}}}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}


	@Override
	public Object convertFrom(Object value) {
		String METHOD_NAME = "convertFrom";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		}
		if (null != value) {
			value = this.convertTo(value);
			// Normalizes through convertTo and then formats with seconds, so "2:30 PM" is written
			// as "14:30:00".
			value = this.s_m_h_formatter.format(value);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, value);
		}
		return value;
	}
	
	@Override
	public Object extractFrom(ResultSet resultSet) {
		String METHOD_NAME = "extractFrom";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, resultSet);
		}
		Object result = null;
		try {
			// getTime returns java.sql.Time, or null for SQL NULL.
			result = resultSet.getTime(this.column_name);
		} catch (SQLException e) {
			throw new DataRuntimeException("Could not extract value from ResultSet for field " + this.name,e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
		return result;
	}
}
