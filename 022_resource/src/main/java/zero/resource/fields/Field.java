/*
 * Describes one attribute of a resource: its settings, how incoming request and database values
 * are converted, how it is validated, and which SQL column type it maps to. Construction sets
 * defaults and copies the keyword map onto public fields by reflection in mixin. It then derives
 * the column name and label, and each subclass ends its constructor with postCreate so the options
 * are converted by the subclass's own convertTo. Values arrive through extractFrom or convertTo,
 * are checked by validateAll (which calls the validate hook) and leave through preSave and
 * convertFrom. dbType renders a per-class column template from the database type table, using
 * toMap.
 */
package zero.resource.fields;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

import zero.resource.Member;
import zero.resource.backends.sql.Database;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.FieldDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Function;
import zero.resource.utils.ListUtils;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.ListFactory;

public abstract class Field {

	private static final String CLASS_NAME = Field.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.resource.messages");

	/**
	 * Shared by every Field of every subclass. Each constructor takes the current value as its
	 * creation_index and then increments it, so the first field built gets 0, the next 1, and so
	 * on.
	 */
	static Integer creation_counter = 0;

	/**
	 * Properties exported by toMap, in this order. Each entry must name a public field, or toMap
	 * throws.
	 */
	protected static final List<String> __fields__ = ListFactory.create("type",
			"format", "label", "readonly", "max_length", "options",
			"required", "description", "default_value");

	protected Integer creation_index;

	public String name;

	public String label;

	public String description;

	public Object default_value;

	public String type;

	public String format;

	public Boolean readonly;

	public Integer max_length;

	public List<String> validator_list;

	public List<Object> options;

	public Boolean required;

	public String column_name;

	public Boolean primary_key;

	@SuppressWarnings("unchecked")
	public Field(Map<String, Object> kwargs) {
		creation_index = creation_counter++;
		// Defaults are assigned before mixin so that any key present in kwargs overrides them.
		name = null;
		label = null;
		description = null;
		default_value = null;
		type = "string";
		format = null;
		readonly = false;
		max_length = null;
		validator_list = null;
		options = null;
		required = false;
		column_name = null;
		primary_key = false;

		String METHOD_NAME = "Field";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}

		// mixin resolves keys against the runtime class, so a subclass's own public fields can
		// also be set here. TimeField re-applies mixin after this constructor returns, because its
		// field initializers run only then.
		mixin(kwargs);

		// A name is mandatory: column_name and label are derived from it, and preSave and
		// validateAll look values up by it.
		if (!Truth.check(this.name)) {
			throw new FieldCreationException(Messages
					.__("FIELD_NAME_ERROR"));
		}

		if (!Truth.check(this.validator_list)) {
			this.validator_list = (List<String>) Collections.EMPTY_LIST;
		}

		if (!Truth.check(this.options)) {
			this.options = (List<Object>) Collections.EMPTY_LIST;
		}

		if (!Truth.check(this.column_name)) {
			// Without an explicit column_name, extractFrom reads the column whose name equals the
			// field name.
			this.column_name = this.name;
		}

		if (!Truth.check(this.label)) {
			// For example, name "firstName" gets the label "First name".
			this.label = makeLabel(this.name);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}
	
	public void postCreate() {
		// Fields inheriting from this class must call this
		// at the end of their constructor.

		// This is _not_ called automatically by mixin, so it is safe
		// for the intermediate multiple calls to mixin.

		if (Truth.check(this.options)) {
			// The options list is rebuilt through ListUtils.collect, with convertTo applied to
			// each option. For an IntegerField, an option given as "1" becomes 1, so the contains
			// test in validateAll compares converted values. Calling this from the subclass
			// constructor, not from here, matters because subclass initializers such as
			// TimeField's formatters have not run while Field's constructor executes.
			this.options = ListUtils.collect(this.options, new Function(){
				public Object execute(Object... args) {
					return Field.this.convertTo(args[0]);
				}});
		}
	}

	public String makeLabel(String fieldName) {
		StringBuffer string = new StringBuffer();
		boolean isFirst = true;
		// An uppercase letter after the first character becomes a space plus its lowercase form.
		// Trace for "firstName": f,i,r,s,t are copied, N becomes " n", and a,m,e are copied,
		// giving "first name".
		for(Character ch:fieldName.toCharArray()) {
			if (!isFirst && Character.isUpperCase(ch)) {
				string.append(" ");
				string.append(Character.toLowerCase(ch));
			} else {
				string.append(ch);
			}
			isFirst = false;
		}
		// Capitalizes the first character, then turns underscores into spaces, so "first_name"
		// gives "First name". A zero-length name would make substring(0, 1) throw.
		return (string.substring(0, 1).toUpperCase() + string.substring(1,string.length()))
				.replace('_', ' ');
	}
	
	// Subclasses can override extractFrom to change data translation. 
	
	public Object extractFrom(ResultSet resultSet) {
		String METHOD_NAME = "extractFrom";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, resultSet);
		}
		Object result = null;
		try {
			// Reads by column_name rather than name. A SQLException is rethrown unchecked, with
			// the field name in the message.
			result = resultSet.getObject(this.column_name);
		} catch (SQLException e) {
			throw new DataRuntimeException("Could not extract value from ResultSet for field " + this.name,e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
		return result;
	}

	// Subclasses can override convertTo to change data translation on input,
	// meaning when the data are coming from requests or the database.
	// Subclasses should call this first, to apply default_value to empties.
	public Object convertTo(Object value) {
		String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		}
		// Only null or the exact empty string are replaced, and only when default_value passes
		// Truth.check. A blank string such as " " is kept as is.
		if ((value == null || (value instanceof String && ("".equals(value)))) 
				&& Truth.check(this.default_value)) {
			value = this.default_value;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, value);
		}
		return value;
	}

	// Subclasses can override convertFrom to change data translation on
	// output,
	// meaning when the data are going to the database.
	public Object convertFrom(Object value) {
		String METHOD_NAME = "convertFrom";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, value);
		}
		return value;
	}

	public Object preSave(Member member, Boolean is_add) {
		String METHOD_NAME = "preSave";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { member,
					is_add });
		}
		// Reads the member's current value by field name, not by column_name. TimeField overrides
		// this to stamp times instead.
		Object result = member.propertyMissing(this.name);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public List<String> validateAll(String fieldName, Map<String, Object> allData) {
		String METHOD_NAME = "validateAll";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { fieldName, allData });
		}
		Object fieldValue = allData.get(fieldName);
		List<String> result = new ArrayList<String>();
		// A required field whose value is null or "" gets only the FIELD_REQUIRED message: neither
		// validate nor the options check runs.
		if (this.required &&
				(fieldValue == null ||
				(fieldValue instanceof String && "".equals(fieldValue)))) {
			result.add(Messages.__("FIELD_REQUIRED"));
		} else {
			try {
				this.validate(fieldName, allData);
			} catch (ValidationException e) {
				// Only messages stored under this.name are collected. If the exception carries
				// none for this field, it is turned into FieldDoesNotExistException rather than
				// ignored.
				List<String> messages = e.getMessages(this.name);
				if (null == messages) {
					throw new FieldDoesNotExistException(Messages.___2(
						"FIELD_DOES_NOT_EXIST", this.name));
				}
				result.addAll(messages);
			}
			// Runs even after validate has failed, so both kinds of message can be returned. When
			// options is non-empty, a null value of a non-required field is also reported as not a
			// valid option.
			if (Truth.check(this.options) && !this.options.contains(fieldValue)) {
				result.add(Messages.___2("NOT_A_VALID_OPTION",fieldValue));	
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public void validate(String field_name, Map<String, Object> all_data) 
			throws ValidationException {
		// Subclasses implement this to run the validators
	}

	public String dbType() {

		String METHOD_NAME = "dbType";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// The type table is keyed by the fully qualified runtime class name returned by
		// getInternalType.
		Map<String, String> data_types = Database.getDatabase().getDataTypes();
		String internal_type = this.getInternalType();
		String result = null;
		Map<String, Object> fieldAsMap = this.toMap();
		// column_name is added by hand because it is not in __fields__, so toMap never exports it.
		fieldAsMap.put("column_name", this.column_name);
		// The stored string is a Groovy template rendered against this field's properties. For
		// example, a template "VARCHAR(${max_length})" with max_length 20 renders "VARCHAR(20)".
		// Any failure while compiling the template is rethrown unchecked, with the name, type and
		// property map in the message.
		if (data_types.keySet().contains(internal_type)) {
			String str = data_types.get(internal_type);
			try {
				SimpleTemplateEngine engine = new SimpleTemplateEngine();
				Template template = 
					engine.createTemplate(str);
				Writable writable = template.make(fieldAsMap);
				String soonToBeString = writable.toString();
				result = soonToBeString;
				return result;
			} catch (CompilationFailedException e) {
				throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", 
						this.name, this.type, fieldAsMap),e);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", 
						this.name, this.type, fieldAsMap),e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", 
						this.name, this.type, fieldAsMap),e);
			} catch (IOException e) {
				throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", 
						this.name, this.type, fieldAsMap),e);
			} finally {
				if (logger.isLoggable(Level.FINER)) {
					logger.exiting(CLASS_NAME, METHOD_NAME, result);
				}
			}
		}
		// Reached only when the type table has no entry for this class.
		throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", 
				this.name, this.type, fieldAsMap));
	}

	public String getInternalType() {
		String METHOD_NAME = "getInternalType";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Returns a name such as "zero.resource.fields.IntegerField", so each subclass gets its
		// own row in the type table.
		String result = this.getClass().getName();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public Map<String, Object> toMap() {
		String METHOD_NAME = "toMap";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		String p = null;
		try {
			for (String property : __fields__) {
				// Keeps the property being read so that the error message can name it.
				p = property;
				java.lang.reflect.Field field = null;
				field = this.getClass().getField(property);
				Object value = field.get(this);
				// Values that fail Truth.check are left out, and the LinkedHashMap keeps the
				// __fields__ order for those that remain.
				if (Truth.check(value)) {
					map.put(property, value);
				}
			}
		} catch (IllegalArgumentException e) {
			// Can't happen by definition - we know the fields
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
					p));
		} catch (SecurityException e) {
			// Can't happen by definition - we know the field is public
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
					p));
		} catch (IllegalAccessException e) {
			// Can't happen by definition - we know the field is public
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
					p));
		} catch (NoSuchFieldException e) {
			// Can't happen by definition - we know the fields
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
					p));
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, map);
			}
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	protected void mixin(Map<String, Object> kwargs) {
		
		String METHOD_NAME = "mixin";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		Iterator<Entry<String, Object>> i = kwargs.entrySet().iterator();
		for (; i.hasNext();) {
			Entry<String, Object> entry = i.next();
			String fieldName = entry.getKey();
			Object value = entry.getValue();
			try {
				// getField finds only public fields, declared here or in a subclass. Any unknown
				// key makes construction fail with a RuntimeException.
				Class<? extends Field> fieldClass = (Class<? extends Field>) this.getClass();
				java.lang.reflect.Field field = fieldClass.getField(fieldName);
				// Integer-typed fields such as max_length cannot be set reflectively from a Long,
				// so Long values are narrowed first. A value outside int range wraps silently.
				if (value instanceof Long) {
					value = ((Long)value).intValue();
				}
				
				field.set(this, value);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(Messages.___2(
						"REFLECTION_WRITE_ERROR", fieldName, value),e);
			} catch (SecurityException e) {
				throw new RuntimeException(Messages.___2(
						"REFLECTION_WRITE_ERROR", fieldName, value),e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(Messages.___2(
						"REFLECTION_WRITE_ERROR", fieldName, value),e);
			} catch (NoSuchFieldException e) {
				// Error every time kwargs has a bad field name.
				throw new RuntimeException(Messages.___2(
						"REFLECTION_WRITE_ERROR", fieldName, value),e);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	@SuppressWarnings("unchecked")
	protected void mixinUnset(Map<String, Object> kwargs) {
		String METHOD_NAME = "mixin";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		Iterator<Entry<String, Object>> i = kwargs.entrySet().iterator();
		for (; i.hasNext();) {
			Entry<String, Object> entry = i.next();
			String field_name = entry.getKey();
			java.lang.reflect.Field field = null;
			Object value=null;
			try {
				field = this.getClass().getField(field_name);
				value = field.get(this);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
						field_name), e);
			} catch (SecurityException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
						field_name), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
						field_name), e);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR",
						field_name), e);
			}
			if (!Truth.check(value)) {
				try {
			        field.set(this, entry.getValue());
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(Messages.___2(
							"REFLECTION_WRITE_ERROR", field_name, value), e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(Messages.___2(
							"REFLECTION_WRITE_ERROR", field_name, value), e);
				}	        
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}
}
