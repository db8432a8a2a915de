package zero.resource;

import static java.util.logging.Level.FINER;
import static zero.resource.utils.Messages.___2;
import static zero.resource.utils.Truth.check;
import static zero.resource.utils.Truth.checkNotNull;

import groovy.lang.MissingPropertyException;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.abdera.model.Entry;
import org.codehaus.groovy.control.CompilationFailedException;

import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.ValidationException;
import zero.resource.fields.Field;
import zero.resource.format.Atom;
import zero.resource.format.Json;
import zero.util.MapFactory;

/**
 *   An instance of a <i>Type</i>, holding a value for each of its individual <i>Field</i>'s.
 *   
 *   @see Type
 *   @see Field   
 */
public class Member implements Cloneable {	

	private static final String CLASS_NAME = Member.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

	private final Type type;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	private boolean isValidated = false;
	private Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();


	/**
	 * Creates data broken down by field.  data is named by its type.
	 * 
	 * This is a shortcut to retrieve the <i>Type</i> from the TypeCollection and then create the Data from that.
	 * 
	 * @param type_name unqualified type name	
	 * @param kwargs map containing key/value pairs. Map keys must match the name of the <i>Field</i>
	 * @see Type
	 */
	public Member(String type_name, Map<String, Object> kwargs) {
		this(type_name, kwargs, false);
		final String METHOD_NAME = "Member";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {type_name, kwargs});
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}


	/**
	 * Creates data broken down by field.  data is named by its type.
	 * 
	 * This is a shortcut to retrieve the <i>Type</i> from the TypeCollection and then create the Data from that.
	 * 
	 * @param type_name unqualified type name	
	 * @param kwargs map containing key/value pairs. Map keys must match the name of the <i>Field</i>
	 * @param clean_data boolean indicating whether kwargs should be cleaned prior to setting them
	 * @see Type
	 */
	public Member(String type_name, Map<String, Object> kwargs, boolean clean_data) {
		// The type is resolved by its unqualified name from the TypeCollection before any values
		// are applied.
		this(TypeCollection.retrieve(type_name), kwargs, clean_data);
		final String METHOD_NAME = "Member";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {type_name, kwargs, clean_data});
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	/**
	 * Creates data broken down by field.  data is named by its type.
	 * 
	 * @param type the <i>Type</i> object describing this type
	 * @param kwargs map containing key/value pairs. Map keys must match the name of the <i>Field</i>
	 * @see Type
	 */
	public Member(Type type, Map<String, Object> kwargs) { 
        this(type, kwargs, false);
		final String METHOD_NAME = "Member";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {type, kwargs});
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	/**
	 * Creates data broken down by field.  data is named by its type.
	 * 
	 * @param type the <i>Type</i> object describing this type
	 * @param kwargs map containing key/value pairs. Map keys must match the name of the <i>Field</i>
	 * @param clean_data boolean indicating whether kwargs should be cleaned prior to setting them
	 * @see Type
	 */
	public Member(Type type, Map<String, Object> kwargs, boolean clean_data) {
		final String METHOD_NAME = "Member";
        // Entry and exit are both logged before the type is set, so the logged "this" is printed
        // while type is still null and the logged toString call fails on it. A second exit entry
        // follows once construction finishes.
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{type, kwargs, clean_data});
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
		// The type must be assigned before setProperties, which looks up every key against it.
		this.type = type;
		setProperties(kwargs, clean_data);
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

	
	/**
	 * Set the properties of this class.  Shortcut to <b>this.@memberName</b>
	 * 
	 * @param kwargs map containing key/value pairs. Map keys must match the name of the <i>Field</i>
	 * @param clean_data boolean indicating whether kwargs should be cleaned prior to setting them
	 */
	public void setProperties(Map<String, Object> kwargs, boolean clean_data) {   // can be cleaned
		final String METHOD_NAME = "setProperties";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {kwargs, clean_data});
		}
		
		// Every key must name a declared field of the type; the first unknown key throws, and any
		// entries already applied before it stay set. An empty map leaves the member with no
		// values.
		for (Map.Entry<String, Object> entry : kwargs.entrySet()) {
			final String key = entry.getKey(); // name
			Object value = entry.getValue();

			final Field field = type.getField(key);
			if (!checkNotNull(field)) {
				throw new DataParseException(___2("MEMBER_INTIALIZATION_ERROR", type.getTypeName(), key));
			}
			// With clean_data the value passes through the field's convertTo first, so a
			// conversion failure surfaces here instead of in validate. Without it the raw value is
			// stored as given.
			propertyMissing(field.name, clean_data ? field.convertTo(value) : value); // can be cleaned
		}
		
		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}
	
	
	/**
	 * Retrieve the property, locating it from the values map.  Shortcut to <b>this.@propertyName</b>
	 * 
	 * @param name unqualified name of the property to locate
	 */
	public Object getProperty(String name) {
		final String METHOD_NAME = "getProperty";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, name);
		}
		
		Object result = propertyMissing(name);
		try {
			return result;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	/**
	 * Retrieve the property, locating it from the values map.  Handles calculated fields
	 * by returning the result string from executing calculated field templates.  There are no types involved for
	 * calculated fields.
	 * 
	 * 
	 * @i18n
	 * @param name unqualified name of the property to locate
	 */
	public Object propertyMissing(String name) {
		final String METHOD_NAME = "propertyMissing";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, name);
		}

		// Declared fields take precedence over calculated fields, so a calculated field sharing a
		// name with a declared one is never evaluated. A declared field with no stored value
		// returns null rather than throwing.
		final Field field = type.getField(name); 
		if (checkNotNull(field)) {  // is there a field
			return values.get(name); 
		}
		else {  // is there a calculated String

			// The calculated-field map is looked up twice; the first check throws when the name is
			// absent, and the second guards against a null entry.
			if (!checkNotNull(type.getCalculatedFields().get(name))) { // throw if no such field
				throw new MissingPropertyException(name, getClass());
			}

			String text = (String)type.getCalculatedFields().get(name);
			if (!checkNotNull(text)) { // throw if no string
				throw new MissingPropertyException(name, getClass());
			}

			String result = null;
			try {
				// The template is compiled anew on every read, so each access reflects the
				// member's current values, at the cost of a compilation per call.
				SimpleTemplateEngine template = new SimpleTemplateEngine();
				Template actualTemplate = template.createTemplate(text);

				// The template sees this instance under the single binding "member", so template
				// text reaches values as member.fieldName, which routes back through this class's
				// property lookup.
				Map classAsMap = MapFactory.create(new Object[] {"member", this}); 
				Writable output = actualTemplate.make(classAsMap);

				return result = output.toString();

			} 
			catch (CompilationFailedException e) {
				throw new MissingPropertyException(name, getClass(), new RuntimeException(___2("CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text), e));
			} 
			catch (FileNotFoundException e) {
				throw new MissingPropertyException(name, getClass(), new RuntimeException(___2("CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text), e));
			} 
			catch (ClassNotFoundException e) {
				throw new MissingPropertyException(name, getClass(), new RuntimeException(___2("CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text), e));
			} 
			catch (IOException e) {
				throw new MissingPropertyException(name, getClass(), new RuntimeException(___2("CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text), e));
			} 
			catch (Exception e) {
				// Whatever the template compilation or evaluation throws is reported as a missing
				// property carrying the original cause, so callers handle one exception type for
				// calculated fields.
				throw new MissingPropertyException(name, getClass(), new RuntimeException(___2("CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text), e));
			} 
			finally {
			    if (logger.isLoggable(FINER)) {
			        logger.exiting(CLASS_NAME, METHOD_NAME, result);
			    }
            }
		}
	}

	/**
	 * Set the property, locating it from the values map.  Shortcut to <b>this.@propertyName=@value</b>
	 * @param name unqualified name of the property to locate
	 * @param value corresponding value to set
	 */
	public void setProperty(String name, Object value) {
		// Writes go through the same path as the Groovy fallback, so both enforce that only
		// declared fields can be set.
		propertyMissing(name, value); 
	}

	/**
	 * Set the property, locating it from the values map.
	 * @param name unqualified name of the property to locate
	 * @param value corresponding value to set
	 */
	public void propertyMissing(String name, Object value) {
		final String METHOD_NAME = "propertyMissing";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {name, value});
		}

		// Only declared fields may be stored; calculated fields are read-only and setting one
		// throws. Any successful write clears isValidated so the next validate runs again.
		final Field field = type.getField(name);
		if (checkNotNull(field)) {
			values.put(name, value);
			isValidated = false;
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME);
			}
		}
		else {
			throw new MissingPropertyException(name, getClass());
		}
	}

	/**
	 * retrieve type information
	 */
	public Type getType() {
		final String METHOD_NAME = "getType";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return type;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, type);
			}
		}
	}

	/**
	 * retrieve the map of values
	 */
	public Map<String, Object> getValues() {
		final String METHOD_NAME = "getValues";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			// The live map is returned, so changes made through it bypass the field check and do
			// not clear isValidated.
			return values;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, values);
			}
		}
	}

	/**
	 * As the values come in from external inputs, they may have incorrect types - e.g. strings for integers.  These
	 * values are converted to their correct format if possible.
	 * 
	 * @return Errors
	 * @see Field
	 */
	public Map<String, List<String>> validate() { // throws MissingPropertyException
		final String METHOD_NAME = "validate";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}

		// Results are cached until a write clears isValidated. Errors from earlier runs are
		// discarded when validation runs again, so only current failures are reported.
		if (!isValidated) {
			errors = new LinkedHashMap<String, List<String>>();
			Map<String, Integer> invalid_java = new LinkedHashMap<String, Integer>();

			// First pass: each declared field's value is converted and written back. That write
			// clears isValidated, which is only set true again at the end of this block.
			for (String fieldName : type.getFields().keySet()) {
				try {
					Object value = propertyMissing(fieldName); // verifies that the field exists 
					value = type.getField(fieldName).convertTo(value); // can be cleaned
					propertyMissing(fieldName, value); // move clean data back 
				} catch (ValidationException e) {
					errors.put(fieldName, e.getMessages(fieldName));
					// Fields recorded here are skipped in the second pass, since rule checks would
					// run on a value of the wrong type.
					invalid_java.put(fieldName, 1);
				}
			}

			// fields that failed conversion are not validated further
			for (String fieldName : type.getFields().keySet()) {
				if (!invalid_java.containsKey(fieldName)) {
					Field field = type.getField(fieldName);
					// Rules receive the whole values map, so a field's rule can depend on other
					// fields' converted values.
					List<String> fieldErrors = field.validateAll(field.name, values);
					// An empty or absent error list adds no entry, so an empty result means every
					// field passed.
					if (check(fieldErrors)) {
						errors.put(fieldName, fieldErrors);
					}
				}
			}

			isValidated = true;
		}
		
		try {
		
			return errors;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, errors);
			}
		}
	}

	/**
	 * Override of super toString which prints the Type name, class name and hashCode, and then
	 * enumerates each field that was set into the data.
	 */
	@Override
	public String toString() {
		final String METHOD_NAME = "toString";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}

		StringBuffer buffer = new StringBuffer();

		buffer.append(type.getTypeName());
		buffer.append(": ");
		buffer.append(getClass().getName());
		buffer.append("@");
		buffer.append(hashCode());

		// Fields are listed in the type's declared order, including those never set, which print
		// as null. The closing parenthesis after the loop is unmatched in the output, for example
		// "T: zero.resource.Member@123 (f="a") )".
		for (String field_name : type.getFields().keySet()) {
			buffer.append(" (");
			buffer.append(type.getFields().get(field_name));
			buffer.append("=");

			buffer.append(toString(values.get(field_name)));

			buffer.append(") ");
		}

		buffer.append(")");
		String result = buffer.toString();
		try {
			return result;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	/**
	 * Formats a value properly:
	 * 
	 * <ul>
	 * <li>null is shown as null</li>
	 * <li>Strings are enclosed in quotes</li>
	 * <li>other instances of the value as a String</li>
	 * </ul>
	 * 
	 * @param value the data value to format
	 */
	public String toString(Object value) {
        final String METHOD_NAME = "toString";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, value);
        }
		// The early returns skip the exiting log entry that the last path writes.
		if (!checkNotNull(value)) {
		    return "null";
		}
		if (value instanceof String) {
		    return String.format("\"%s\"", value);
		}

		String result = value.toString();
		try {
			return result;
		} finally {
            if (logger.isLoggable(FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, result);
            }
        }
	}

	/**
	 * perform a shallow copy of the field values of another member into this one.
	 * 
	 * @param other member to copy from
	 */
	public void copy(Member other) {
		final String METHOD_NAME = "copy";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, other);
		}
		// Iterates over this member's type, so other must have every one of these fields, or its
		// lookup throws. Values are shared, not duplicated.
		for (String field_name : type.getFields().keySet()) {
			this.propertyMissing(field_name, other.propertyMissing(field_name)); // shallow copy 
		}
		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	/**
	 * build a copy with its own values map.  The values themselves are shared with the original.
	 * 
	 * @return copy of this member
	 */
	@Override
	public Member clone() {
		final String METHOD_NAME = "clone";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Only the map is new; the value objects are shared with this member. The copy is built
		// without cleaning and starts unvalidated with no errors.
		Member result = new Member(type, new LinkedHashMap<String, Object>(values));
		try {
			return result;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	/**
	 * Chainable statement to return self.  This allows for:
	 * 		return new Member(type, data).tagData();
	 * or
	 * 		results.add(new Member(type, data).tagData());
	 *  
	 * @return the current instance
	 */
	public Member tagData() {
		final String METHOD_NAME = "tagData";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Returns the same instance unchanged, only to allow chaining after construction.
		Member member = this;
		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
		return member;
	}

	/**
	 * Relay to <b>zero.resource.format.Json.memberToJsonObject</b>()
	 * @return json serializable data
	 */
	public Map<String, Object> toJson() {
		final String METHOD_NAME = "toJson";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Serialisation is left to the Json format class; this only delegates to it.
		final Map<String, Object> result = Json.memberToJsonObject(this);
		try {
			return result;
		} finally {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}
	
	/**
	 * transform member to Atom
	 * @return entry
	 */
	public Entry toAtom() {
		final String METHOD_NAME = "toAtom";
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Atom serialisation is likewise delegated to the Atom format class.
		final Entry result = Atom.memberToAtomEntry(this);
		try {
			return result;
		} finally {
	        if (logger.isLoggable(FINER)) {
	            logger.exiting(CLASS_NAME, METHOD_NAME, result);
	        }
        }
	}	
}
