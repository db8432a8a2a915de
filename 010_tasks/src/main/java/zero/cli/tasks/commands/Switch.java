/*
 * Moves an application to a different module group by recording the group in its resolve history
 * and running an update resolve that gets only the -ignorepeers, -module and -dir arguments. First
 * it copies any existing history file into a temp directory; if the switch fails, switchFailed
 * copies it back and runs a plain resolve. The temp directory is deleted in finally. The group
 * being left is stored in the global context under SWITCHFROM_GC_KEY. Any CliException ends with
 * the exit code set to 1 unless a nonzero code is already set.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * <p>Switch to a different ModuleGroup.</p>
 */
public class Switch extends ZeroBaseTask
{
    private static final String CLASS_NAME = Switch.class.getCanonicalName();
    private static final Logger log = Logger.getLogger( CLASS_NAME );
    
    /**
     * Holds the previous module group. It is written only when the requested group differs from
     * the current one.
     */
    public static final String SWITCHFROM_GC_KEY = "/tmp/cli/switchedFrom";
    
    @Override
    public void runTask ( List<String> args )
    {
        final String sourceMethod = "runTask";
        LogHelper.log( log, Level.FINEST, CLASS_NAME, sourceMethod, "rollback" );
        
        try
        {
            List<String> options = getSupportedOptions();
            CommandLine parser = new CommandLine(); 
            parser.setValidOptions(options, 1);
            parser.parse(args);
            
            File appRootDir = getAppRoot();
            if ( appRootDir == null )
            {
                LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString( "Zero.appDirRequired") );
                throw new CliException();
            }
            
            String moduleGroup = parser.getArguments().get( 0);
            // A group named "_DEFAULT_" skips the whole switch without an error.
            if ( moduleGroup != null && !"_DEFAULT_".equals( moduleGroup ))
            {
                LogHelper.log( log, Level.FINE, CLASS_NAME, sourceMethod, "set module group to " + moduleGroup );
                // An unconfigured group fails before any file or history is changed.
                if ( !getRepository().isModuleGroupConfigured( moduleGroup ))
                {
                    String msg = Messages.getString( "ModuleGroup.mgNotFound", moduleGroup);
                    LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, msg );
                    throw new CliException();
                }
                
                File origHistoryDir = null;
                File origHistory = null;
                File history = ZeroHistory.getResolveHistory( getAppRoot() );
                File tempDir = null;
                try
                {
                    tempDir = ToolsUtils.getTempDir();
                    origHistoryDir = new File( tempDir, appRootDir.getName() );
                    // The history is copied only if it exists; otherwise origHistory stays null,
                    // and a later failure is only logged with nothing restored.
                    if ( history.exists() )
                    {
                        origHistory = new File( origHistoryDir, "orig.history" );
                        copyFile(history, origHistory);
                    }
                    
                    String currentModuleGroup = ZeroHistory.getModuleGroup( appRootDir );
                    if ( !moduleGroup.equals( currentModuleGroup ) )
                    {
                        // Stored before setModuleGroup runs, so the key stays set even if a later
                        // step fails.
                        GlobalContext.zput( SWITCHFROM_GC_KEY, currentModuleGroup);
                        
                        try
                        {
                            ZeroHistory.setModuleGroup( appRootDir, moduleGroup );
                        } catch ( IOException ex )
                        {
                            String msg = Messages.getString("moduleGroupIOError");
                            LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex );
                            throw new CliException( ex );
                        }
                                
                                            
                        List<String> resolveArgs = new ArrayList <String>();
                        // Matching is by prefix, so any argument that starts with one of these
                        // option names is also forwarded.
                        for ( String arg : args )
                        {
                            if ( arg.startsWith( "-ignorepeers" ) || arg.startsWith( "-module" ) || arg.startsWith( "-dir" ))
                            {
                                resolveArgs.add( arg );
                            }
                        }
                            
                        Resolve resolve = new Resolve();
                        resolve.resolve( resolveArgs, getAppRoot(), Resolve.ResolveType.update );
                        
                        // Resolve reports failure through the global exit code rather than by
                        // throwing. A nonzero code is turned into a CliException here so that the
                        // restore in the catch runs.
                        int rc = ( Integer )GlobalContext.zget( "/config/exitCode", 0 );
                        if ( rc != 0 )
                        {
                            throw new CliException();
                        }
                        if ( origHistory != null && origHistory.exists())
                        {
                            // After a successful resolve, the saved original history is copied
                            // onto the file the resolve left under "/tmp/cli/history", if one is
                            // set.
                            File resolvedHistory = (File)GlobalContext.zget( "/tmp/cli/history" );
                            if ( resolvedHistory != null )
                            {
                                copyFile(origHistory, resolvedHistory);
                            }
                        }
                    }
                    else
                    {
                        LogHelper.log( log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString( "Switch.moduleGroupUnchanged", moduleGroup ));                        
                    }
                } catch ( CliException ex )
                {
                    // The restore runs here, before finally deletes the temp directory, so the
                    // saved copy still exists. A CliException is rethrown as is; other exceptions
                    // are wrapped.
                    switchFailed( moduleGroup, origHistory, history, ex );
                    throw ex;
                } catch ( Exception ex )
                {
                    switchFailed( moduleGroup, origHistory, history, ex );
                    throw new CliException( ex );
                }
                finally
                {
                    if ( tempDir != null && tempDir.exists() )
                    {
                        ToolsUtils.deleteDir(tempDir );
                    }
                }
            }
        } catch ( CliException ex )
        {
            if ( ( Integer )GlobalContext.zget( "/config/exitCode", 0 ) == 0 )
            {
                GlobalContext.zput( "/config/exitCode", 1 );
            }
        }
    }
    private void copyFile ( File src,  File target) throws CliException
    {
        final String sourceMethod = "copyFile";
        try
        {
            ToolsUtils.copyFile(src, target);
        
        } catch ( IOException ex )
        {
            String msg = Messages.getString("copyIOError", ToolsUtils.getPath(src));
            LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex );
            throw new CliException( ex );
        }
    }
    
    /**
     * Logs the failure at SEVERE. If a saved copy exists, it copies it back over the live history
     * and runs a Resolve with no options. An IOException from the copy is logged at WARNING and
     * not rethrown.
     */
    private void switchFailed ( String moduleGroup, File origHistory, File history, Exception ex ) throws CliException
    {
        final String sourceMethod = "moduleGroup";
        try
        {
            String msg = Messages.getString( "Switch.switchFailed", moduleGroup);
            LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex );
            if ( origHistory != null && origHistory.exists() )
            {
                ToolsUtils.copyFile(origHistory, history);
                List<String> resolverOptions = new ArrayList <String>();
                Resolve resolve = new Resolve();
                resolve.runTask( resolverOptions );
            }
        } catch ( IOException e )
        {
            LogHelper.log( log, Level.WARNING, CLASS_NAME, sourceMethod, e.getMessage(),  e );
        }
    }
    
    /**
     * runTask also uses this list to set the parser's valid options.
     */
    public List<String> getSupportedOptions()
    {
        List<String> options = new ArrayList <String>( );
        options.add( "-ignorepeers" );
        options.add( "-dir" );
        options.add( "-module" );
        return options;
    }

    @Override
    public String getCommand ()
    {
        return Messages.getString( "ZeroCmd.switch" );
    }
}
