/*
 * Decodes epoch milliseconds into java.sql.Date and writes dates as numbers using the parent
 * converter.
 */
package zero.json.converters.java.sql;

import java.sql.Date;

public class DateConverter extends zero.json.converters.java.util.DateConverter {
    @Override
    protected Object createDateObject(long timeInMS) {
        return new Date(timeInMS);
    }
}
