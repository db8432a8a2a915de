package zero.json.converters.zero.resource;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;
import zero.json.converters.Converter;
import zero.resource.Member;

/**
 * Writes a member of a model as the JSON object of its fields (Member.toJson). A decoded object stays a map.
 */
public class MemberConverter implements Converter {

	/**
	 * Decoding needs no conversion: the parsed map is returned as it is.
	 */
	public Object toObject(Object data) {
		return data;
	}

	public void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer)
			throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
			InvocationTargetException, IOException {
		// Only Member objects are expected here; the cast fails on anything else.
		serializer.write(((Member) obj).toJson(), refMap, jref);
	}
}
