/*
 * Formats each log record as a two-line entry: a header with a second-resolution timestamp, the
 * source class or logger name, the method if known and the thread id, then a tab-indented line
 * with the localised level and the message in brackets. Thrown exceptions are not printed.
 */
package zero.core.logging;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    Date dat = new Date();
    private static final String lineSeparator = "\n";
    private final static String format = "{0,date,yyyy-MM-dd HH:mm:ss}";
    private static final String beginMessage = "\n\t";
    private static final String LEFT_BRACKET = " [ ";
    private static final String endMessage = " ]\n";
    private MessageFormat formatter;
    private Object args[] = new Object[1];
    private static final String SPACE = " ";
    private static final String THREAD = " Thread-";
    

    public LogFormatter() {
        // Create a MessageFormat object to use to format the log entries
        formatter = new MessageFormat(format);
    }
    
    /**
     * Synchronized because the Date, the argument array and the MessageFormat are fields reused by
     * every call. Example output: "<timestamp> a.B::run Thread-1", a newline, a tab, "INFO [
     * started ]", and a newline.
     */
    public synchronized String format( LogRecord record )
    {
        StringBuilder builder = new StringBuilder( );

        dat.setTime(record.getMillis());
        args[0] = dat;
        StringBuffer text = new StringBuffer(50);
        formatter.format(args, text, null);
        builder.append( text );

        builder.append( SPACE );

        // The logger name stands in when the record has no source class.
        if( record.getSourceClassName( ) != null ) {
        	builder.append( record.getSourceClassName() );
        } else {
        	builder.append( record.getLoggerName() );
        }
        
        if( record.getSourceMethodName( ) != null ) {
        	builder.append( "::" );
            builder.append( record.getSourceMethodName() );
        }

        builder.append(THREAD);
        builder.append( record.getThreadID() );
        
        //
        // the main message
        //
        formatMessage(builder, record);

        Throwable throwable = record.getThrown();
        if (throwable != null) {
            formatThrowable(builder, record);
        }
        
        String result = builder.toString( );
        
        return result;
    }
    
	private void formatMessage( StringBuilder builder, LogRecord record )
    {
        builder.append( beginMessage );
        builder.append( record.getLevel().getLocalizedName( ) );
        builder.append( LEFT_BRACKET );
        // This one-argument call is Formatter's own formatMessage, which localises through the
        // record's resource bundle and fills in its parameters.
        String message = formatMessage( record );
        builder.append( message );
        builder.append( endMessage );
    }
    
    /**
     * Left empty, so a record's throwable adds nothing to the output unless a subclass overrides
     * this.
     */
    protected void formatThrowable( StringBuilder builder, LogRecord record )
    {
        // don't do anything for now, this could be used by the caller to dump the
        //  stack trace.
    }
}
