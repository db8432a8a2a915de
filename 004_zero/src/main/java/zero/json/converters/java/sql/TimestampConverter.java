/*
 * Decodes epoch milliseconds into java.sql.Timestamp and writes timestamps as numbers using the
 * parent converter.
 */
package zero.json.converters.java.sql;

import java.sql.Timestamp;

public class TimestampConverter extends zero.json.converters.java.util.DateConverter {
    @Override
    protected Object createDateObject(long timeInMS) {
        return new Timestamp(timeInMS);
    }
}
