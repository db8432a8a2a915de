/*
 * Converts between resource Members and JSON-shaped Java values. It decodes a stream with
 * zero.json.Json, builds a Member from a decoded object map, and turns Members back into maps and
 * lists of maps. Decoding copies only declared fields other than id and updated, while encoding
 * writes every declared field. Read errors become DataParseException and conversion errors
 * DataFormatException.
 */
package zero.resource.format;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.Member;
import zero.resource.Type;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.fields.AutoField;
import zero.resource.fields.Field;
import zero.util.ListFactory;

public class Json {

	// constants

	private static final String CLASS_NAME = 
			Json.class.getCanonicalName();
	private static final Logger logger = 
			Logger.getLogger(CLASS_NAME, "zero.resource.messages");

	// static methods

	public static Object from_input_stream(InputStream is) {

		final String METHOD_NAME = "from_input_stream";
		
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, is);
		
		Object result = null;
		
		try {
	
			// Only IOException is wrapped, so other runtime exceptions from decode propagate
			// unchanged.
			result = 
					zero.json.Json.decode(is);
			return result;
	
		} catch (IOException e) {
	
			throw new DataParseException(e.getMessage());
	
		} finally {
			
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			
		}
		
	}

	@SuppressWarnings({ "unchecked" })
	public static Member jsonObjectToMember(Map<String, Object> jo, Type type) {

		final String METHOD_NAME = "jsonObjectToMember";
		
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { jo, type });
		
		Member member = null;
		
		try {
			
			Map<String, Object> valueMap = 
					new LinkedHashMap<String, Object>();
			// Example: fields id, name, updated with jo {id: 3, name: Ann} give {name: Ann}. A
			// declared field absent from jo is passed as null.
			for (String field_name : type.getFields().keySet()) {
				List<String> ignores = 
						ListFactory
							.create(new String[]{ "id", "updated" });
				if (!ignores
						.contains(field_name))
					valueMap.put(field_name, jo.get(field_name));
			}
			member = new Member(type, valueMap);
			return member;
	
		} catch (Exception e) {
	
			// Any failure, including a non-map or null jo, is reported with its message only.
			throw new DataFormatException(e.getMessage());
	
		} finally {
			
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, member);
			
		}

	}

	public static Map<String, Object> memberToJsonObject(Member member) {

		final String METHOD_NAME = "memberToJsonObject";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, member);

		Map<String, Object> jo = null;

		try {

			// This is a HashMap, so output key order does not follow the type's field order.
			jo = 
					new HashMap<String, Object>();

			// Unlike jsonObjectToMember, id and updated are written here like any other declared
			// field.
			for (String field_name : member.getType().getFields().keySet()) {
				Field field_spec = 
						member.getType().getField(field_name);
				// AutoField values are copied as stored. Every other field's value passes through
				// its convertFrom before output.
				if (field_spec instanceof AutoField)
					jo.put(field_name,
							member.getProperty(field_name));
				else
					jo.put(field_name,
							field_spec
									.convertFrom(member
											.getProperty(field_name)));
			}

			return jo;

		} catch (Exception e) {

			throw new DataFormatException(e.getMessage());

		} finally {
			
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, jo);
			
		}

	}

	public static List<Map<String, Object>> collectionToJsonArray(
			Collection<Member> collection) {

		final String METHOD_NAME = "collectionToJsonArray";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, collection);

		List<Map<String, Object>> ja = null;

		try {

			ja = new ArrayList<Map<String, Object>>();

			// Members are converted in the collection's iteration order. A failing member stops
			// the whole conversion, and its DataFormatException is caught below and rewrapped with
			// only its message.
			for (Member member : collection) {
				Map<String, Object> jo = 
						memberToJsonObject(member);
				ja.add(jo);
			}

			return ja;

		} catch (Exception e) {

			throw new DataFormatException(e.getMessage());

		} finally {

			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, ja);

		}

	}
		
}
