/*
 * Writes an object as one JSON string of its toString text, without reading or updating refMap;
 * toObject returns its input unchanged.
 */
package zero.json.converters.groovy.lang;

import java.io.IOException;
import java.util.Map;

import zero.json.Serializer;
import zero.json.converters.Converter;

public class WritableConverter implements Converter
{

	@Override
	public Object toJson(Object obj) {
		return obj.toString();
	}

	@Override
	public Object toObject(Object json) {
		return json;
	}

	@Override
	public void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer) throws IOException 
	{
		serializer.writeString(obj.toString());
	}

}
