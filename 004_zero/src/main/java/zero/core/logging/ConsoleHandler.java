package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Console handler that discards records logged at the stdout/stderr
 * levels.
 * 
 * 
 */
public class ConsoleHandler extends java.util.logging.ConsoleHandler {

    @Override
    public void publish( LogRecord record )
    {
        Level level = record.getLevel();

        // The STDOUT and STDERR levels are dropped here, presumably to avoid echoing redirected
        // console output back to the console.
        if( level.equals( StdOutErrLevels.STDERR ) || level.equals( StdOutErrLevels.STDOUT ) )
        {
            // discarded
        }
        else
        {
            super.publish( record );
        }
    }
}
