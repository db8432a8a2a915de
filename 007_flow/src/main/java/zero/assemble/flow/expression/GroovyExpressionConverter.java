/*
 * Maps GroovyExpression objects to and from their source text in JSON, building from a string and
 * writing the source back.
 */
package zero.assemble.flow.expression;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;
import zero.json.converters.Converter;

public class GroovyExpressionConverter implements Converter 
{
    public Object toObject (Object obj) 
    {
    	// Text is always read as GString content, so text without ${ stays a literal.
    	return new GroovyExpression((String) obj, true);
    }
    
    public void write (Object obj, Map<Object, String> refMap, String jref, Serializer serializer) 
    		throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException
    {
    	serializer.writeString(((GroovyExpression) obj).getExpression());
    }
}
