/*
 * Runs a rollback-type resolve for the application root with the given arguments. A CliException
 * is not rethrown; it only sets the global exit code to 1.
 */
package zero.cli.tasks.commands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * <p>Task to handle a rollback to the previous history record.</p>
 */
public class Rollback extends ZeroBaseTask 
{
    private static final String CLASS_NAME = Rollback.class.getCanonicalName();
    private static final Logger log = Logger.getLogger( CLASS_NAME );
    
    @Override
    public void runTask ( List<String> args )
    {
        final String sourceMethod = "runTask";
        LogHelper.log( log, Level.FINEST, CLASS_NAME, sourceMethod, "rollback" );
        
        try
        {
            Resolve resolve = new Resolve();
            resolve.resolve( args, getAppRoot(), Resolve.ResolveType.rollback );
        } catch ( CliException ex )
        {
            // A nonzero exit code that is already set is kept, not replaced by 1.
            if ( ( Integer )GlobalContext.zget( "/config/exitCode", 0 ) == 0 )
            {
                GlobalContext.zput( "/config/exitCode", 1 );
            }
        }
        
    }

    @Override
    public String getCommand ()
    {
        return Messages.getString( "ZeroCmd.rollback" );
    }

}
