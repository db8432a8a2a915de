package zero.core.logging;

import java.io.IOException;

/**
 * File handler configured from the LogHandler logging properties.
 *
 */
public class LogHandler extends BaseFileHandler {
	
    /**
     * @throws IOException
     * @throws SecurityException
     */
    public LogHandler() throws IOException, SecurityException  {
        // The configuration properties are read under this class's name, e.g.
        // "zero.core.logging.LogHandler.limit".
        super( LogHandler.class );
    }

}
