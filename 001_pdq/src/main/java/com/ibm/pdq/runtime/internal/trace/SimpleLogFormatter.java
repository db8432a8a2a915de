/*
 * Formats each log record into one text entry and is the default formatter of the trace
 * print-writer handler. A line holds a fixed tag, a timestamp, the formatting thread's name, the
 * source class or logger name, the method, and the message, followed by a line separator. Any
 * attached throwable then follows as stack traces for it, its SQLException next chain and its
 * cause chain. The builder and Date are reused across calls, which is why format is synchronized.
 */
package com.ibm.pdq.runtime.internal.trace;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.internal.db.GetSystemPropertyAction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleLogFormatter
    extends Formatter
{
    private static final String copyrightNotice = "\u00a9 Copyright Sample Vendor 2006, 2007";
    
    private DateFormat formatter_ = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss:SSS");
    /**
     * Read once per formatter through a privileged action, so it still works when a security
     * manager guards system properties.
     */
    public final String lineSeperator__ = getSystemProperty("line.separator");
    
    private StringBuilder stringBuffer_ = new StringBuilder(256);
    private Date date_ = new Date();
    /**
     * Prepended to every formatted line to mark this library's trace output.
     */
    private static String traceSuffix__ = "[pdq]";

    
    public SimpleLogFormatter()
    {
        super();
    }

    @Override
    public synchronized String format(LogRecord record)
    {
        // Clears text left from the previous record, because the builder is shared between calls.
        stringBuffer_.setLength(0);
        stringBuffer_.append(traceSuffix__);
        date_.setTime(record.getMillis());
        String text = formatter_.format(date_);
        stringBuffer_.append("[Time:");
        stringBuffer_.append(text);
        stringBuffer_.append(']');
        stringBuffer_.append("[Thread:");
        // The name is taken from the thread calling format, which is the logging thread only when
        // the handler formats synchronously.
        stringBuffer_.append(Thread.currentThread().getName());
        stringBuffer_.append(']');
        // Falls back to the logger name when the record has no source class.
        if (record.getSourceClassName() != null)
        {
            stringBuffer_.append(record.getSourceClassName());
        }
        else
        {
            stringBuffer_.append(record.getLoggerName());
        }
        if (record.getSourceMethodName() != null)
        {
            stringBuffer_.append(' ');
            stringBuffer_.append(record.getSourceMethodName());
        }
        stringBuffer_.append(' ');
        // formatMessage applies the record's resource bundle and any {0}-style parameters before
        // appending.
        stringBuffer_.append(formatMessage(record));
        stringBuffer_.append(lineSeperator__);
        if (record.getThrown() != null) 
        {
            try 
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                printNestedExceptions(record.getThrown(), pw);
                pw.close();
                stringBuffer_.append(sw.toString());
            } 
            catch (Exception ex) 
            {
                throw new DataRuntimeException(ex);
            }
        }
        return stringBuffer_.toString();
    }


//  ///////////////////////////////////////////////////////////////////////////
//  //////////////////////PRIVILEGED ACTIONS////////////////////////////
//  ///////////////////////////////////////////////////////////////////////////

    public static String getSystemProperty(String name) 
    {
        return (String) AccessController.doPrivileged(new GetSystemPropertyAction(name));
    }
    
    /**
     * Prints t first, then, only when t itself is an SQLException, every exception in its
     * getNextException chain, then every cause of t in turn, each followed by a blank line; causes
     * of chained SQLExceptions are not walked.
     */
    public void printNestedExceptions(Throwable t, PrintWriter out)
    {
        t.printStackTrace(out);
        out.println();
        if(t instanceof SQLException)
        {
            SQLException sqlEx = (SQLException)t;
            while ((sqlEx = sqlEx.getNextException())!= null)
            {
                sqlEx.printStackTrace(out);
                out.println();
            }
        }
        while ((t = t.getCause()) != null)
        {
            t.printStackTrace(out);
            out.println();
        }
    }
}
