/*
 * Output calls through which an object writes itself as JSON: direct writes of null, numbers,
 * booleans, strings and raw text, a recursive write for nested values that also takes a reference
 * map and a path, and layout calls for spaces, new lines and indenting, with a level raised by
 * indentPush and lowered by indentPop.
 */
package zero.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Serialization interface through whose methods an object can write itself as Json.
 * 
 *
 */
public interface Serializer
{
    void writeRawString(String rawString)
    throws IOException;

    void writeNull()
    throws IOException;

    void writeNumber(Number number)
    throws IOException;

    void writeBoolean(Boolean bool)
    throws IOException;

    void writeString(String string)
    throws IOException;

    void write(Object value, Map<Object, String> references, String path)
    throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException;

    void space()
    throws IOException;

    void newLine()
    throws IOException;

    void indent()
    throws IOException;

    void indentPush();

    void indentPop();
}
