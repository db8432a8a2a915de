package zero.cli.tasks;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default Monitor class that works on the console
 */
public class DefaultMonitor extends Monitor
{

    /** Name of the class */
    private static final String CLASSNAME = DefaultMonitor.class.getName();

    /** Logger */
    private static Logger log = Logger.getLogger(CLASSNAME);

    /**
     * {@inheritDoc}
     */
    @Override
    public void subTask( String message, Level level )
    {
        // The check skips logging for levels the logger filters out.
        if (log.isLoggable(level)) {
            // Messages go through java.util.logging, so the logging setup chooses where they
            // appear.
            log.log(level, message);
        }
    }

}
