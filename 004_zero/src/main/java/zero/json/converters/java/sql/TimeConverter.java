/*
 * Decodes epoch milliseconds into java.sql.Time and writes times as numbers using the parent
 * converter.
 */
package zero.json.converters.java.sql;

import java.sql.Time;

public class TimeConverter extends zero.json.converters.java.util.DateConverter {
    @Override
    protected Object createDateObject(long timeInMS) {
        return new Time(timeInMS);
    }
}
