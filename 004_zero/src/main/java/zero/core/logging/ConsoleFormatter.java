package zero.core.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Minimalistic formatting for console messages. This formatting
 * removes all usual decoration, to allow easing the use of natural
 * 'sysout's with message format.
 * 
 * 
 */
public class ConsoleFormatter extends Formatter {

    private static final String lineSeparator = System.getProperty("line.separator", "\n");
    private static final Level DEBUG_INFO_LEVEL = Level.FINE;

    /*
     * Format the given LogRecord as its formatted message followed by
     * a line separator.
     */
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        
        // Lower level values are finer, so FINE, FINER, FINEST and ALL get a prefix such as "FINE:
        // ". INFO and above print the bare message.
        if (record.getLevel().intValue() <= DEBUG_INFO_LEVEL.intValue()) {
            // debug messages are prepended with their level name
            builder.append(record.getLevel().toString());
            builder.append(": ");
        }
        
        builder.append( formatMessage( record ) );
        builder.append( lineSeparator );

        return builder.toString();
    }

    /**
     * This is not an override of Formatter, and format() never calls it, so thrown exceptions are
     * not printed.
     */
    protected void formatThrowable( StringBuilder builder, LogRecord record )
    {
        // don't do anything for now, this could be used by the caller to dump the
        //  stack trace.
    }
}
