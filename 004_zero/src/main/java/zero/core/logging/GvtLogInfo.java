/*
 * Mutable holder for one log record's bundle name, formatted message and level.
 */
package zero.core.logging;

import java.util.logging.Level;

public class GvtLogInfo
{
    public String bundle;
    public String message;
    public Level level;
    
    public GvtLogInfo()
    {
        bundle = null;
        message = null;
        level = null;
    }
}
