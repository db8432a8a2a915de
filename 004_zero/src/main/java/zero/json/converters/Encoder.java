package zero.json.converters;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;

/**
 * <p>Interface defining top level methods necessary to implement for performing custom conversion operations
 * on custom java objects</p>
 */
public interface Encoder {
    /**
     * <p>Write out the specific value associated with the passed in object to the serailized stream.</p>
     *
     * @param obj     Object to be converted to it's JSON format.
     * @param refMap  Circular reference map.
     * @param jref    Current object reference used in cyclic graph handling.
     * @param encoder Serializer instance.
     * @throws IllegalArgumentException  Invalid argument exception.
     * @throws IntrospectionException    Introspection error.
     * @throws IllegalAccessException    Illegal access exception.
     * @throws InvocationTargetException Invocation target exception.
     * @throws IOException               IO exception.
     */
    void write(Object obj, Map<Object, String> refMap, String jref, Serializer encoder)
            throws IllegalArgumentException, IntrospectionException,
            IllegalAccessException, InvocationTargetException, IOException;
}
