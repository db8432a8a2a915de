package com.ibm.pdq.runtime.internal.trace;

import java.io.PrintWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log handler that writes formatted records to a PrintWriter supplied by the caller.
 */
public class PrintWriterHandler
    extends Handler
{
    private static final String copyrightNotice = "\u00a9 Copyright Sample Vendor 2006, 2007";
    
    PrintWriter writer_;
    Formatter formatter_;
    
    /**
     * Construct the handler for tracing output. The format of the trace
     * statements written to the writer is set to the SimpleLogFormatter.
     * 
     * @param writer The writer to use on output.
     */
    public PrintWriterHandler(PrintWriter writer, Level level)
    {
        writer_ = writer;
        // The handler keeps its own reference so publish can use the formatter directly;
        // setFormatter keeps the two in step.
        super.setFormatter(formatter_ = new SimpleLogFormatter());
        super.setLevel(level);
    }

    /* (non-Javadoc)
     * @see java.util.logging.Handler#close()
     */
    @Override
    public void close()
        throws SecurityException
    {
        // Does nothing
    }

    /* (non-Javadoc)
     * @see java.util.logging.Handler#flush()
     */
    @Override
    public void flush()
    {
        if (writer_ != null)
            writer_.flush();
    }
    
    /* (non-Javadoc)
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     */
    @Override
    public void publish(LogRecord logRecord)
    {
        // Only the level is compared, so a Filter set on the handler is not consulted. e.g. level
        // INFO (800) accepts WARNING (900) and drops FINE (500). With a null writer, records are
        // discarded.
        if (writer_ != null && getLevel().intValue() <= logRecord.getLevel().intValue())
        {
            writer_.append(formatter_.format(logRecord));
            // Flushed per record so trace output appears at once.
            writer_.flush();
        }
    }
    
    /* (non-Javadoc)
     * @see java.util.logging.Handler#setFormatter(java.util.logging.Formatter)
     */
    @Override
    public void setFormatter(Formatter formatter) 
        throws SecurityException
    {
        super.setFormatter(formatter);
        formatter_ = formatter;
    }
}
