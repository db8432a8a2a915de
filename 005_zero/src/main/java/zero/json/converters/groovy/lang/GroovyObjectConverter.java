/*
 * Serializes a Groovy object as a JSON map of its bean properties. write records the object in
 * refMap, reads each MetaBeanProperty through its getter, skips properties typed Class or
 * MetaClass, and passes the map back to the serializer under the same jref. toJson returns the
 * object's string form, and toObject returns its input unchanged.
 */
package zero.json.converters.groovy.lang;

import groovy.lang.GroovyObject;
import groovy.lang.MetaBeanProperty;
import groovy.lang.MetaClass;
import groovy.lang.MetaProperty;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.json.Serializer;
import zero.json.converters.Converter;

public class GroovyObjectConverter implements Converter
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
	public void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer) 
			throws IOException, IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException 
	{
		// The object is recorded in refMap before its properties are read, so the map already
		// holds it when the nested serializer.write runs on those property values.
		refMap.put(obj, jref);

		Map<String, Object> repr = new HashMap<String, Object>();
		GroovyObject go = (GroovyObject) obj;
		List<MetaProperty> properties = go.getMetaClass().getProperties();
		for (MetaProperty mp : properties)
		{
			// Only MetaBeanProperty offers getGetter, so any other kind of meta property is left
			// out of the output.
			if (!(mp instanceof MetaBeanProperty))
				continue;
			MetaBeanProperty p = (MetaBeanProperty) mp;
			// skip the class and metaClass properties every Groovy object carries
			if (p.getType() == Class.class || p.getType() == MetaClass.class)
				;
			else
			{
				p.getGetter();
				// The getter is invoked with no arguments; key order in the resulting HashMap does
				// not follow the meta class property order.
				repr.put(p.getName(), p.getGetter().invoke(obj, null));
			}
		}

		serializer.write(repr, refMap, jref);
	}

}
