/*
 * JSON encoder that refuses bean objects: the override of writeBeanObject throws
 * UnSupportedDataTypeException carrying the offending object, so encoding succeeds only when the
 * parent encoder never takes its bean path for any value. The static encode builds an encoder
 * around the writer, encodes the object and then flushes the writer.
 */
package zero.core.context.zones.support;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.internal.JsonEncoderVerbose;

public class JsonEncoder extends JsonEncoderVerbose {

    public JsonEncoder(Writer writer) {
        super(writer);
    }

    @Override
    protected void writeBeanObject(Object bean, Map<Object, String> refMap,
            String jref) throws IllegalArgumentException,
            IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException {
        // The offender is attached so callers can report which value could not be encoded.
        UnSupportedDataTypeException use = new UnSupportedDataTypeException();
        use.setOffender(bean);
        throw use;
    }

    public static void encode(Object objToEncode, Writer writer)
            throws IOException, IllegalAccessException,
            IllegalArgumentException, IntrospectionException,
            InvocationTargetException {
        JsonEncoder encoder = new JsonEncoder(writer);
        encoder.encode(objToEncode);
        // Output is flushed only when encoding finishes without an exception.
        writer.flush();
    }
}
