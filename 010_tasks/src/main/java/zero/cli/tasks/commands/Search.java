/*
 * Parses an optional org:name:revision pattern and the -remote and -json flags, turns blank parts
 * into wildcards, and lists matching modules from the local or remote resolver. Matching runs in
 * two stages. The Resolver first lists candidate modules by org and name, then each candidate's
 * versions are tested against the requested revision with the VersionMatcher from Ivy's settings,
 * and the matches are sorted. runTask pushes a default ZeroContext before parsing and pops it in
 * finally. Failures set the global exit code to 1 unless a nonzero code is already there. The
 * max-limited variant also drops revisions whose first dotted part is not an integer.
 */
package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.plugins.version.VersionMatcher;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * <p>The search command lists dependencies using a wildcard match.</p>
 */
public class Search extends ZeroBaseTask 
{
    private static final String             CLASS_NAME                  = Search.class.getCanonicalName();
    private static final Logger             log                         = Logger.getLogger( CLASS_NAME );
    /**
     * Wildcard for org and name; as a revision it is rewritten to REVISION_MATCH_ALL.
     */
    public static final String              MATCH_ALL                   = "*";
    /**
     * Revision pattern given to the VersionMatcher when no specific revision is requested.
     */
    public static final String              REVISION_MATCH_ALL          = "+";
    
    /**
     * Passed as the first argument to pushDefaultZeroContext; false unless changed.
     */
    protected boolean listIbiblio = false;
    /**
     * Given to every Resolver built by the search methods; null until setSharedRepoPath is called.
     */
    private String sharedRepoPath = null;
    
    @Override
    public void runTask ( List<String> args )
    {
        final String sourceMethod = "runTask";
        LogHelper.log( log, Level.FINEST, CLASS_NAME, sourceMethod, "repo search" );

        try
        {
            
            ZeroContext.pushDefaultZeroContext( listIbiblio, getRepository(), getRepository().getModuleGroup() );

            //  Accept the -remote and -json options
            CommandLine parser = new CommandLine();
            List<String> options = new ArrayList<String>( ); 
            options.add( "-remote" );
            options.add( "-json" );
            parser.setValidOptions( options, -1 );
            parser.parse( args );
            List<String> parsedArgs = parser.getArguments();
            // Zero or one positional argument is accepted; two or more are logged and raise a
            // CliException.
            if ( parsedArgs.size() > 1 )
            {
                final String msg = Messages.getString( "Parser.wrongNumberOfOptionalArgs", 1, parsedArgs.size() );
                LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, msg );
                throw new CliException( msg );
            }
            
            String artifact = parsedArgs.isEmpty() ? null : parsedArgs.get( 0 );
            // With no argument every org, name and revision is searched. An empty org or name
            // becomes "*", and an empty or "*" revision becomes "+".
            Dependency requested = new Dependency( "*:*:*" );
            if ( artifact != null )
            {
                requested = new Dependency( artifact );
            }
            if ( requested.org.equals( "" ) )
            {
                requested.org = MATCH_ALL;
            }
            if ( requested.name.equals( "" ) )
            {
                requested.name = MATCH_ALL;
            }
            if ( requested.revision.equals( "" ) || requested.revision.equals( MATCH_ALL ) )
            {
                requested.revision = REVISION_MATCH_ALL;
            }
            
            // Searches the local resolver unless -remote is given.
            String resolver = "local";
            if ( parser.hasOption( "-remote" ) )
            {
                resolver = "remote";
            }
            
            search( requested, resolver, getRepository(), parser );

            // When Report.reportErrors returns true, the exit code is raised to 1 even though the
            // search itself returned normally.
            if ( Report.reportErrors() )
            {
                if ( ( Integer )GlobalContext.zget( "/config/exitCode", 0 ) == 0 )
                {
                    GlobalContext.zput( "/config/exitCode", 1 );
                }
            }
        } catch ( CliException ex )
        {
            if ( ( Integer )GlobalContext.zget( "/config/exitCode", 0 ) == 0 )
            {
                GlobalContext.zput( "/config/exitCode", 1 );
            }
        }  finally
        {
            // Balances the push at the start of runTask, including when parsing or searching
            // throws.
            ZeroContext.popContext();
        }
    }

    /**
     * <p>Execute the search and print the results to the console, as a JSON list if -json is given.</p>
     * @param dependency the artifact to search for.
     * @param resolver the resolver to use for the search. This is either local or remote.
     * @param repository the repository configuration containing the available repositories etc.
     * @param parser the command line.
     * @throws CliException thrown on any error.
     */
    public void search ( Dependency dependency, String resolver, Repository repository, CommandLine parser ) throws CliException
    {
        final String sourceMethod = "search";
        
        List<Dependency> searchResults = search( dependency, resolver, repository );
        
        if ( parser.hasOption( "-json" ) )
        {
            try
            {
                // Each match is turned into its toString form and the whole list is encoded once.
                // An encoding failure is logged and rethrown as a CliException.
                List<String> results = new ArrayList <String>();
                for (Dependency dep : searchResults)
                {
                    results.add( dep.toString() );
                }
                
                System.out.println( Json.encode( results ) );
            } catch ( Exception ex )
            {
                LogHelper.log( log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex );
                throw new CliException( ex );
            }
        }
        else
        {
            // Only plain output reports "no results"; in JSON mode an empty result prints as an
            // empty list.
            if ( searchResults.isEmpty() )
            {
                LogHelper.log( log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString( "Search.noResults" ) );
            }
            else
            {
                // One dependency per line. println adds a line break after the final "\n", leaving
                // a blank line.
                StringBuilder message = new StringBuilder("");
                for ( Dependency result : searchResults )
                {
                    message.append( result.toString() );
                    message.append( '\n' );                    
                }
                System.out.println( message );
            }
        }
    }


    
    /**
     * Returns every matching version of every candidate module, sorted by Dependency's natural
     * order. A null, empty or "*" revision becomes "+". Org and name go to listModulesByResolver
     * unchanged, wildcards included.
     */
    public List<Dependency> search( Dependency dependency, String resolver, Repository repository ) throws CliException
    {
        List<Dependency> searchResults = new ArrayList<Dependency>();
        Resolver ivyResolver = new Resolver( repository );
        ivyResolver.setResolver( resolver );
        ivyResolver.setSharedRepoPath( this.getSharedRepoPath() );
        
        String revision = dependency.revision;
        if ( revision == null || "".equals( revision ) )
        {
            revision = REVISION_MATCH_ALL;
        }
        if ( MATCH_ALL.equals( revision ) )
        {
            revision = REVISION_MATCH_ALL;
        }
        
        ModuleRevisionId mrid = ModuleRevisionId.newInstance(dependency.org, dependency.name, revision);
        Dependency[] deps = ivyResolver.listModulesByResolver( dependency.org, dependency.name );
        // The matcher comes from the Ivy instance in the current IvyContext, so matching follows
        // whatever Ivy settings are loaded.
        VersionMatcher versionMatcher = IvyContext.getContext().getIvy().getSettings().getVersionMatcher();
        for ( Dependency found : deps )
        {
            String[] versions = ivyResolver.listVersionsByResolver( found.org, found.name );
            for ( String version : versions )
            {
                ModuleRevisionId foundMrid = ModuleRevisionId.newInstance( found.org, found.name, version );
                // accept compares the requested revision pattern with one concrete found revision.
                if ( versionMatcher.accept( mrid, foundMrid ) )
                {
                    searchResults.add( new Dependency( found.org, found.name, version ) );
                }
            }
        }
        Collections.sort(searchResults);
        return searchResults;
    
    }

    /**
     * Restricts the number of versions returned to the max.
     * @param dependency the artifact to search for.
     * @param resolver the resolver to use for the search.
     * @param max maximum number of versions to return.
     * @return the sorted matching dependencies.
     * @throws CliException thrown on any error.
     */
    public List<Dependency> search( Dependency dependency, String resolver, int max ) throws CliException
    {
        List<Dependency> searchResults = new ArrayList<Dependency>();
        // Uses this task's repository, not one passed in by the caller.
        Resolver ivyResolver = new Resolver( getRepository() );
        ivyResolver.setResolver( resolver );
        ivyResolver.setSharedRepoPath( this.getSharedRepoPath() );
        
        String revision = dependency.revision;
        if ( revision == null || "".equals( revision ) )
        {
            revision = REVISION_MATCH_ALL;
        }
        if ( MATCH_ALL.equals( revision ) )
        {
            revision = REVISION_MATCH_ALL;
        }
        
        ModuleRevisionId mrid = ModuleRevisionId.newInstance( dependency.org, dependency.name, revision );
        VersionMatcher versionMatcher = IvyContext.getContext().getIvy().getSettings().getVersionMatcher();
        Dependency[] deps = ivyResolver.listModulesByResolver( dependency.org, dependency.name );
        for ( Dependency found : deps )
        {
            // The counter is reset for each module, so max limits versions per module, not the
            // total.
            int numFoundVersions = 0;
            // The cap keeps the first accepted revisions in the order the resolver listed them;
            // sorting happens only after all modules are done.
            List<String> versions = fixedRevisions( ivyResolver.listVersionsByResolver( found.org, found.name ) );
            for ( String version : versions )
            {
                ModuleRevisionId foundMrid = ModuleRevisionId.newInstance( found.org, found.name, version );
                if ( versionMatcher.accept( mrid, foundMrid ) )
                {
                    searchResults.add( new Dependency( found.org, found.name, version ) );
                    numFoundVersions++;
                }
                // The check runs after each version, including rejected ones. With max at 0 or
                // below, the loop stops after the first version, so at most one is kept per
                // module.
                if ( numFoundVersions >= max )
                {
                    break;
                }
            }
        }
        Collections.sort(searchResults);
        return searchResults;
    }
    
    /**
     * Filters out revisions whose first part is not a number.
     * @param revisions The raw revision list.
     * @return the list of valid revisions.
     */
    protected List<String> fixedRevisions( String[] revisions )
    {
        List<String> result = new ArrayList<String>();
        for ( String revision : revisions )
        {
            if ( isValid(revision) )
            {
                result.add( revision );
            }
        }
        return result;
    }

    /**
     * <p>Attempts to parse the initial numerical portion of the revision.</p>
     * @param revision to check.
     * @return true if the initial portion of the revision is parseable into a valid number.
     */
    protected boolean isValid( String revision )
    {
        // Examples: "1.0.2" is valid because "1" parses; "beta.1" and "1-SNAPSHOT" are not; "-1.0"
        // is valid; "" is not, because it splits to one empty part. "." splits to an empty array,
        // skips the parse and counts as valid.
        boolean result = true;
        String[] parts = revision.split( "\\." );
        if ( parts.length > 0 )
        {
            try
            {
                Integer.parseInt( parts[0] );
            } catch ( NumberFormatException ex )
            {
                result = false;
            }
        }
        return result;
    }
    
    @Override
    public String getCommand ()
    {
        return Messages.getString( "ZeroCmd.search" );
    }

    public String getSharedRepoPath ()
    {
        return sharedRepoPath;
    }

    public void setSharedRepoPath ( String sharedRepoPath )
    {
        this.sharedRepoPath = sharedRepoPath;
    }
}
