package zero.json.converters.java.util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import zero.json.Serializer;
import zero.json.converters.Converter;

/**
 * Writes any java.util.Date as its epoch milliseconds, so one second past the epoch becomes 1000.
 */
public class DateConverter implements Converter {
    /**
     * <p>Method use to create a new specific date object.</p>
     */
    protected Object createDateObject(long timeInMS) {
        return new Date(timeInMS);
    }

    /**
     * <p>Converts data into the expected bean property type.</p>
     */
    public Object toObject(Object data) {
        // Data must be a Long; other number types or null fail here.
        long timeInMS = ((Long) data).longValue();
        return createDateObject(timeInMS);
    }

    public void write(Object obj, Map<Object, String> refMap, String jref, Serializer encoder) throws IOException {
        encoder.writeNumber(Long.valueOf(((Date) obj).getTime()));
    }
}
