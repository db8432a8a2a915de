/*
 * Parses a "type=location" string, or a bare location taken as the zero type, into a resolver type
 * and a host that ends in "/", then adds a matching resolver element to a DOM settings document.
 * Each add method finds the first "resolvers" and first "chain" elements and names the new
 * resolver from a prefix plus a count of element children under resolvers. It inserts the resolver
 * just before the chain element and usually appends a reference to that name inside the chain.
 * Patterns are built by appending straight onto the host, so they rely on the trailing "/" that
 * the String constructor adds; the two-argument constructor and setHost store values unchanged.
 * hostExists sends an HTTP HEAD request for URL-based types and reports whether a 2xx status came
 * back.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.cli.tasks.CliException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class ResolverInfo
{
    private static final String         CLASS_NAME                      = ResolverInfo.class.getCanonicalName();
    private static final Logger         log                             = Logger.getLogger(CLASS_NAME);
    /**
     * <p>The name of the resolvers element.</p>
     */
    private static final String         SITE_RESOLVERS                  = "resolvers";
    
    /**
     * <p>The name of the resolver element.</p>
     */
    private static final String         SITE_RESOLVER                   = "resolver";
    
    /**
     * <p>The name of the chain element.</p>
     */
    private static final String         SITE_CHAIN                      = "chain";
    
    /**
     * <p>The name of the name attribute.</p>
     */
    private static final String         SITE_NAME                       = "name";
    
    /**
     * <p>The name of the ivy pattern element.</p>
     */
    private static final String         SITE_IVY                        = "ivy";
    
    /**
     * <p>The name of the artifact pattern element.</p>
     */
    private static final String         SITE_ARTIFACT                   = "artifact";
    
    /**
     * <p>The name of the ref attribute.</p>
     */
    private static final String         SITE_REF                        = "ref";
    
    /**
     * <p>The name of a zero url resolver.</p>
     */
    private static final String         SITE_ZERO_URL_RESOLVER          = "zerourlresolver";
    
    /**
     * <p>The name of a zeroibiblioresolver.</p>
     */
    private static final String         SITE_ZERO_IBIBLIO_RESOLVER      = "zeroibiblioresolver";
    
    /**
     * <p>The name of a filesystem resolver.</p>
     */
    private static final String         SITE_FILESYSTEM_RESOLVER        = "filesystem";
    
    /**
     * <p>The name of the pattern attribute.</p>
     */
    private static final String         SITE_PATTERN                    = "pattern";
    
    /**
     * <p>The name of the allownomd attribute.</p>
     */
    private static final String         SITE_ALLOWNOMD                  = "allownomd";
    
    /**
     * Selects which add method addResolver runs, and its toString gives the prefix of the
     * generated resolver name.
     */
    private ResolverType                resolverType;
    /**
     * A URL for the zero and maven types and a file path for the file type; after the String
     * constructor it always ends with "/".
     */
    private String                      host;

    /**
     * Stores both values as given, with no URL check and no trailing "/" added.
     */
    public ResolverInfo( ResolverType resolver, String host )
    {
        this.resolverType = resolver;
        this.host = host;
    }
    public ResolverInfo  ( String url ) throws MalformedURLException
    {
        this.resolverType = ResolverType.zero;
        this.host = url;
        
        //  If the user has specified a resolver, validate it
        int index = url.indexOf( '=' );
        if ( index != -1 )
        {
            // The prefix is not trimmed, so "maven =x" fails valueOf and is reported as an unknown
            // resolver.
            String type = host.substring( 0, index );
            try 
            {
                //  Will throw a IllegalArgument exception on invalid type
                this.resolverType = ResolverType.valueOf( type );
                // The part after '=' is trimmed, so "file=" or "file=   " leaves an empty host and
                // throws the missing URL error. That MalformedURLException is not an
                // IllegalArgumentException, so it passes the catch below unchanged.
                host = url.substring( index + 1 ).trim();
                //  Check that a url or file follows the resolver type.
                if ( host.length() == 0 )
                {
                    throw new MalformedURLException( "Missing URL: " + url );
                }
            } catch ( IllegalArgumentException ie )
            {
                // valueOf matches enum constant names exactly, including case, so "Maven=..." also
                // ends here.
                throw new MalformedURLException( "Unknown resolver: " + url );
            }
        }
        // Non-file types must parse as a java.net.URL, and a MalformedURLException from that parse
        // leaves the constructor. File paths are not checked and only get a trailing "/".
        if ( this.resolverType != ResolverType.file )
        {
            this.host = validatedUrl( host );
        }
        else
        {
            this.host = validatedFile( host );
        }
    }
    public ResolverType getResolver ()
    {
        return resolverType;
    }

    public void setResolver ( ResolverType resolver )
    {
        this.resolverType  = resolver;
    }

    public String getHost ()
    {
        return host;
    }

    public void setHost ( String host )
    {
        this.host = host;
    }

    @Override
    public String toString ()
    {
        return resolverType.toString() + "=" + host;
    }   

    /**
     * Returns the generated resolver name. For a type other than zero, maven or file, nothing is
     * added and "" is returned.
     */
    public String addResolver( Document doc ) throws CliException
    {
        String result = "";
        
        if ( this.getResolver() == ResolverType.zero )
        {
            result = addZeroResolver( doc );
        }
        else if ( this.getResolver() == ResolverType.maven )
        {
            result = addMavenResolver( doc );
        }
        else if ( this.getResolver() == ResolverType.file )
        {
            result = addFileSystemResolver( doc );
        }
        
        return result;
    }

    protected String addZeroResolver( Document doc ) throws CliException
    {
        NodeList list = doc.getElementsByTagName( SITE_RESOLVERS );
        Node resolvers = list.item( 0 );
        Element newResolver = doc.createElement( SITE_ZERO_URL_RESOLVER );
        // Example: a resolvers element with two element children gives index 3 and the name
        // "zero.3". Names stay unique only because every insertion adds one more element child.
        int index = getIndex( resolvers );
        
        //  Set the name of the new resolver in the resolvers collection, must be unique.
        String name = getResolver().toString() + "." + index;  
        newResolver.setAttribute( SITE_NAME, name );
        newResolver.setAttribute( SITE_ALLOWNOMD, "false" );
        
        //  The pattern attributes for ivy and artifact
        Element ivyPattern = doc.createElement( SITE_IVY );
        ivyPattern.setAttribute( SITE_PATTERN, this.getHost() + "${" + "ivy.local.default.ivy.pattern" + "}" );
        newResolver.appendChild( ivyPattern );
        Element artifactPattern = doc.createElement( SITE_ARTIFACT );
        artifactPattern.setAttribute( SITE_PATTERN, this.getHost() + "${" + "ivy.local.default.artifact.pattern" + "}" );
        newResolver.appendChild( artifactPattern );
        
        //  Insert the new resolver into the resolvers collection
        NodeList chainList = doc.getElementsByTagName( SITE_CHAIN );
        Node chain = chainList.item( 0 );
        // insertBefore needs the chain element to be a direct child of resolvers; DOM throws a
        // NOT_FOUND_ERR DOMException otherwise.
        resolvers.insertBefore( newResolver, chain );
        
        //  Add the new resolver name into the dependency resolver chain
        Element newChain = doc.createElement( SITE_RESOLVER );
        newChain.setAttribute( SITE_REF, name );
        // Appending places the new resolver last in the chain's lookup order.
        chain.appendChild( newChain );
        
        return name;
    }
    
    /**
     * Maven-style resolver: the host becomes the root attribute as it is, with m2compatible set to
     * true and checkconsistency set to false. It has no ivy or artifact pattern children, but it
     * is named, placed and chained like the zero resolver.
     */
    protected String addMavenResolver( Document doc ) throws CliException
    {
        NodeList list = doc.getElementsByTagName( SITE_RESOLVERS );
        Node resolvers = list.item( 0 );
        Element newResolver = doc.createElement( SITE_ZERO_IBIBLIO_RESOLVER );
        int index = getIndex( resolvers );
        
        //  Set the name of the new resolver in the resolvers collection, must be unique.
        String name = getResolver().toString() + "." + index;  
        newResolver.setAttribute( SITE_NAME, name );
        newResolver.setAttribute( "root", this.getHost() );
        newResolver.setAttribute( "checkconsistency", "false" );
        newResolver.setAttribute( "m2compatible", "true" );
        
        //  Insert the new resolver into the resolvers collection
        NodeList chainList = doc.getElementsByTagName( SITE_CHAIN );
        Node chain = chainList.item( 0 );
        resolvers.insertBefore( newResolver, chain );
        
        //  Add the new resolver name into the dependency resolver chain
        Element newChain = doc.createElement( SITE_RESOLVER );
        newChain.setAttribute( SITE_REF, name );
        chain.appendChild( newChain );
        
        return name;
    }
    
    /**
     * Uses the type name as the prefix and always adds the chain reference.
     */
    protected String addFileSystemResolver( Document doc ) throws CliException
    {
        return addFileSystemResolver(doc, getResolver().toString(), true);
    }
    
    /**
     * The prefix lets callers choose the name stem. When addToChain is false the resolver is
     * defined in resolvers but not referenced from the chain.
     */
    protected String addFileSystemResolver( Document doc, String prefix, boolean addToChain ) throws CliException
    {
        NodeList list = doc.getElementsByTagName( SITE_RESOLVERS );
        Node resolvers = list.item( 0 );
        Element newResolver = doc.createElement( SITE_FILESYSTEM_RESOLVER );
        int index = getIndex( resolvers );
        
        //  Set the name of the new resolver in the resolvers collection, must be unique.
        String name = prefix + "." + index;  
        newResolver.setAttribute( SITE_NAME, name );
        newResolver.setAttribute( SITE_ALLOWNOMD, "false" );
        
        //  The pattern attributes for ivy and artifact
        Element ivyPattern = doc.createElement( SITE_IVY );
        // The host goes through ToolsUtils.getPath and then has its backslashes turned into
        // forward slashes. A returned path such as C:\repo becomes C:/repo/ before the pattern
        // suffix is added.
        String repo = ToolsUtils.getPath( new File( getHost() ) ).replace( '\\', '/' );
        if ( !repo.endsWith( "/" ) )
        {
            repo += "/";
        }

        ivyPattern.setAttribute( SITE_PATTERN, repo + "${" + "ivy.local.default.ivy.pattern" + "}" );
        newResolver.appendChild( ivyPattern );
        Element artifactPattern = doc.createElement( SITE_ARTIFACT );
        artifactPattern.setAttribute( SITE_PATTERN, repo + "${" + "ivy.local.default.artifact.pattern" + "}" );
        newResolver.appendChild( artifactPattern );
        
        //  Insert the new resolver into the resolvers collection
        NodeList chainList = doc.getElementsByTagName( SITE_CHAIN );
        Node chain = chainList.item( 0 );
        resolvers.insertBefore( newResolver, chain );
        
        if (addToChain)
        {
            //  Add the new resolver name into the dependency resolver chain
            Element newChain = doc.createElement( SITE_RESOLVER );
            newChain.setAttribute( SITE_REF, name );
            chain.appendChild( newChain );
        }
        return name;
    }
    
    /**
     * Counts only element children, so whitespace text and comment nodes do not shift the index.
     * The count starts at 1, so an empty resolvers gives 1 and three elements give 4; the chain
     * element, a child here, is counted too.
     */
    protected static int getIndex ( Node resolvers )
    {
        int i = 1;
        NodeList list = resolvers.getChildNodes();
        for ( int j = 0; j < list.getLength(); j++ )
        {
            Node child = list.item( j );
            if ( child.getNodeType() == Element.ELEMENT_NODE )
            {
                i++;
            }
        }
        return i;
    }

    private String validatedUrl ( String host ) throws MalformedURLException
    {
        //  Check it's a valid URL
        URL url;
        url = new URL( host );
        String result = url.toString();
        //  Ensure it ends with a / for ivys's default repository setting
        if ( !result.endsWith( "/" ) )
        {                                                                                                                                                                    
            result += "/";
        }
        return result;
    }
    
    /**
     * Does not check that the path exists; e.g. "repo" becomes "repo/".
     */
    private String validatedFile ( String host ) throws MalformedURLException
    {
        String result = host.toString();
        //  Ensure it ends with a / for ivys's default repository setting
        if ( !result.endsWith( "/" ) )
        {                                                                                                                                                                    
            result += "/";
        }
        return result;
    }

    /**
     * Only the zero and maven types are probed, so the file type always returns false. Every other
     * status, 3xx included, returns false and is logged at FINE. Connection problems are logged
     * and never thrown. A non-HTTP URL fails the HttpURLConnection cast, and the last catch
     * handles it.
     */
    public boolean hostExists ()
    {
        final String sourceMethod = "hostExists";
        boolean result = false;
        if ( this.getResolver() == ResolverType.zero || this.getResolver() == ResolverType.maven )
        {
            try
            {
                URLConnection con = new URL( host ).openConnection();                                                                                                                                                                                    
                ( ( HttpURLConnection ) con ).setRequestMethod( "HEAD" );                                                                                                                                                                                                            
                int status = ( ( HttpURLConnection ) con).getResponseCode();                                                                                                                                                                                    
                if (status >= 200 && status < 300)
                {
                    result = true;
                }
                else
                {
                    LogHelper.log( log, Level.FINE, CLASS_NAME, sourceMethod, "Connecting to host {0} return with status {1}", new Object[]{host, status } );
                }
            } catch ( ProtocolException ex )
            {
                LogHelper.log( log, Level.FINE, CLASS_NAME, sourceMethod, "Connecting to host {0} resulted in a Protocol error, {1}", new Object[]{host, ex.getLocalizedMessage() }, ex );
            } catch ( IOException ex )
            {
                LogHelper.log( log, Level.FINE, CLASS_NAME, sourceMethod, "Connecting to host {0} resulted in an IO error, {1}", new Object[]{host, ex.getLocalizedMessage() }, ex );
            } catch ( IllegalArgumentException ex )
            {
                LogHelper.log( log, Level.FINE, CLASS_NAME, sourceMethod, "Connecting to host {0} resulted in an Illegal argument error, {1}", new Object[]{host, ex.getLocalizedMessage() }, ex );
            } catch ( Exception ex )
            {
                LogHelper.log( log, Level.FINE, CLASS_NAME, sourceMethod, "Connecting to host {0} resulted in error {1}", new Object[]{host, ex.getLocalizedMessage() }, ex );
            }
        }
        return result;
    }
}
