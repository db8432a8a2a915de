/*
 * Keeps only the latest log record it receives: publish overwrites the bundle name, formatted
 * message and level in one shared GvtLogInfo, which getGvtLog hands out.
 */
package zero.core.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class GvtLogHandler extends Handler {
    
    private GvtLogInfo gvtLogInfo = null;

    public GvtLogHandler( )
    {
        gvtLogInfo = new GvtLogInfo( );
        setFormatter( new SimpleFormatter( ) );
    }

    public void publish(LogRecord record) {
        gvtLogInfo.bundle = record.getResourceBundleName();
        // Every record is stored, without a level or filter check.
        gvtLogInfo.message = getFormatter().formatMessage(record);
        gvtLogInfo.level = record.getLevel( ) ;
    }

    public GvtLogInfo getGvtLog()
    {
        return gvtLogInfo;
    }

    public void flush(){};

    public void close(){};
}
