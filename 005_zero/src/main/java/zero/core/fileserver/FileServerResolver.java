package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.logging.LogHelper;

/**
 * Resolves handlers for static file and script requests.
 */
public class FileServerResolver  {
	
	
	private static final String CLASS_NAME = FileServerResolver.class.getCanonicalName();
	
	private static final Logger logger =  Logger.getLogger(CLASS_NAME,"zero.core.fileserver.messages");
	
	public static final String FILE_SERVER_HANDLER = "zero.core.fileserver.FileServer.class";
	public static final String DIRECTORY_BROWSING_HANDLER = "zero.core.fileserver.DirectoryBrowser.class";
	public static final String REDIRECT_HANDLER = "zero.core.fileserver.Redirector.class";
	
	private final static String PATH_INFO = GlobalContextURIs.getRelativeUri("/event", "/event/pathInfo" );
	private final static String MATCHED_PATH = GlobalContextURIs.getRelativeUri("/event", "/event/matchedPath" );
	private final static String PARENT_PATH = GlobalContextURIs.getRelativeUri("/event", "/event/parentPath" );
	
	
    /**
     * Fired in the ResolveHandlers Event
     * 
     */
    public void onResolveHandlers() {
    	
    	final String path = (String) GlobalContext.zget("/request/path");
    	
    	HandlerData handlerData = getResolveHandler ("public", path, true /*serve directories*/);
    	
    	if ( handlerData != null ) {
    		// A resolved handler is accepted only if its file really corresponds to the request
    		// path; otherwise the request falls through to the not-found handler.
    		boolean verified = checkMatch(handlerData);
    		if ( verified == false ) {
    			handlerData = null;
    		}
    	}
    	
    	// A handler is always posted, so the not-found handler stands in when nothing resolves or
    	// the match check fails.
    	if (handlerData == null) {
    		HandlerInfo info = new HandlerInfo();
            info.handler = FileNotFoundHandler.class.getName() + ".class" ;
            handlerData = new HandlerData(info,null);
    	}
        
        GlobalContext.zpost("/event/resolvedHandlers", handlerData);
    }

    /**
     * Check that the path matches the resolver that will be applied. 
     *  
     * @param data HandlerData
     * 
     * @return true if if the path matches the resolver.
     */
	@SuppressWarnings("unchecked")
	private boolean checkMatch(HandlerData data)   {
	
		boolean retVal = false;
		
		final String handler = data.handlerInfo.handler;
		
		if (handler.equals(FILE_SERVER_HANDLER) || handler.equals(DIRECTORY_BROWSING_HANDLER) || handler.equals(REDIRECT_HANDLER)) {
			// static content check request paths
			if ( data.handlerInfo.instanceData == null ) {
				retVal = true;
			}
			else {
				// default path and the request path match
				String path = (String) data.handlerInfo.instanceData.get("path");
				path = path.replace('\\', '/'); // windows separators
				String requestPath = (String) GlobalContext.zget("/request/path");
				// The request path may name a directory, so a match against "index" plus a default
				// extension is also accepted; "/docs/" matches ".../docs/index.html".
				retVal = path.endsWith(requestPath) || matchesEndWithDefaultFiles(requestPath, path);
			}
		} else {
			
			String scriptPath = data.handlerInfo.handler;
			scriptPath = scriptPath.replace('\\', '/'); // windows separators
			
			if ( data.handlerInfo.instanceData != null ) {
				// When the matched path was recorded it is compared directly, because the request
				// path may carry extra path info after the script name.
				String matchedPath = (String) data.handlerInfo.instanceData.get(MATCHED_PATH);
				if ( matchedPath != null) {
					retVal = scriptPath.endsWith(matchedPath);
					return retVal;
				}
			}
			final String requestPath = (String) GlobalContext.zget("/request/path");
			retVal = scriptPath.endsWith(requestPath) || matchesEndWithDefaultFiles(requestPath, scriptPath);
		}
		return retVal;
	} 
	
	/**
	 * @return true if the request uri matches the default files
	 */
	@SuppressWarnings("unchecked")
	private boolean matchesEndWithDefaultFiles(final String requestPath, final String filePath) {
		List<String> extensions = (List<String>) GlobalContext.zget("/config/fileserver/defaultExtensions"); 
		for (String extension : extensions) {
			// The request path is used as given, so this only matches when it ends with "/";
			// "/docs" would build "/docsindex.html".
			final String newpath = requestPath + "index" + extension;
			if (filePath.endsWith(newpath)) {
				return true;	
			}
		}
		return false;
	}
    
    /**
     * 
     * @param appSubdir
     * @param path
     * @param serveDirectories
     * @return HandlerData
     */
	@SuppressWarnings("unchecked")
	public static HandlerData getResolveHandler(final String appSubdir, final String path, final boolean serveDirectories) {
		
		List<String>listOfDependencies = (List<String>) GlobalContext.zget("/config/dependencies") ;
		// Dependencies are searched in configured order and the first root that resolves the path
		// wins, so earlier entries shadow later ones.
		for (int i = 0; i < listOfDependencies.size(); i++) {
			
			String dependency = listOfDependencies.get(i);
			String dependencyRoot = (String)GlobalContext.zget("/config/dependencies/"+dependency);
			
			HandlerInfo info = getResolveHandler(dependencyRoot, appSubdir, path, serveDirectories);
			if ( info != null ) {
				if ( logger.isLoggable(Level.FINER) ) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "getResolveHandler", "Path {0} resolved in dependency {1} as handler {2}", new Object[]{path,dependency,info.handler} );
				}
				HandlerData handlerData = new HandlerData(info,null);
				return handlerData;
			}
			if ( logger.isLoggable(Level.FINEST) ) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getResolveHandler", "Path {0} not resolved in dependency {1}", new Object[]{path,dependency} );
			}
		}	
		return null;
	}
	
	/**
	 * Walks the path segment by segment below appDir/appSubdir until a file is found.
	 * @param appDir the root directory
	 * @param appSubdir
	 * @param path
	 * @param serveDirectories flag to resolve a directory request
	 * @return Handler Info
	 */
	private  static HandlerInfo getResolveHandler(final String appDir, final String appSubdir, final String path, final boolean serveDirectories){
		
		HandlerInfo retval=null;
		
		try {
			final File rootDir = new File(appDir, appSubdir);
			final File requestedFile = new File(rootDir,path);
			
			// Canonical paths are compared so ".." segments or links cannot resolve outside the
			// application subdirectory; such requests are logged and left unresolved.
			if ( !FileUtils.isFileUnderDirectory(rootDir, requestedFile) ) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getFirstMatch","UNCONTAINED_REQUEST",new Object[]{path,rootDir});
				return null;
			}		

			int offset = 0;
			int index = 0;
			// Trailing '/' and ';' are dropped so the final segment is never empty; whether the
			// request ended with "/" is still read from the untrimmed path.
			final String trimmedPath = stripTrailingSlash(path);
			
			File currentFile = rootDir;
			
			// Each segment is resolved one directory deeper, so the first regular file found wins
			// and the rest of the path becomes path info; for "/a/b.groovy/x/y" the walk stops at
			// b.groovy with "/x/y" left over.
			do {
				index = indexOfSegmentDelimiter(trimmedPath, offset);
				// Equal index and offset means an empty segment, as from a leading "/" or a
				// doubled "//", which is skipped without descending.
				if (index != offset ) {
					String segment = null;
					boolean lastSegment = false;
					// No further delimiter means this is the final segment, running to the end of
					// the trimmed path.
					if (index == -1) {
						lastSegment = true;
						segment = trimmedPath.substring(offset,  trimmedPath.length());
					}
					else {
						segment = trimmedPath.substring(offset,  index);
					}
					currentFile = new File(currentFile,segment);
					
					// A file met before the last segment is still returned, so a script can take
					// the remaining segments as path info.
					if (currentFile.isFile()) {
						return getFileHandlerInfo(currentFile, rootDir, path, lastSegment);
					}
					else if (currentFile.isDirectory()) {
						if ( lastSegment == true ) {
							// A directory is only resolved on the last segment, and only when the
							// caller allows directory serving; otherwise the request stays
							// unresolved.
							return (serveDirectories) == true ? getDefaultDirectoryHandlerInfo(currentFile,path,appSubdir + path) : null;
						}
					}
					else {
						// A segment that is neither file nor directory does not exist, so
						// resolution in this root ends here.
						return null;
					}
				}
				
				// After the last segment index is -1, so offset becomes 0 but the loop condition
				// ends the walk.
				offset = index + 1;
	
			} while(index != -1 );
		} 
		catch (IOException e) {
			// An IOException from canonicalisation is logged and treated as not found, so the
			// caller moves on to the next dependency.
			LogHelper.log(
					logger,
					Level.WARNING,
					CLASS_NAME,
					"getResolveHandler", 
					"UNABLE_TO_RESOLVE_HANDLERS",
					new Object[]{path,e.getMessage()},
					e);
		}
		
		return retval;
	}

	

	/**
	 * Create HandlerInfo from file. 
	 * 
	 * @param currentFile
	 * @param rootDir - The root directory on which the pattern is applied
	 * @param requestedPath
	 * @param lastSegment
	 * @return HandlerInfo
	 * @throws IOException
	 */
	public static HandlerInfo getFileHandlerInfo(
			final File currentFile, 
			final File rootDir, 
			final String requestedPath, 
			boolean lastSegment) throws IOException {
		
	
		HandlerInfo retval = null;
		
		
	    String pathInfo = null;
	    
		Interpreter interpreter = InterpreterFactory.create(currentFile.getName());
	
		
		
		if ( interpreter != null) {
			if ( requestedPath != null) {
				// Path info is what remains of the requested path after the script file, with a
				// trailing "/" kept when the request had one.
				pathInfo = getPathInfo( new File(rootDir,requestedPath), currentFile, requestedPath.endsWith("/"));	
			}
			
			retval = getScriptHandlerInfo(interpreter,currentFile, pathInfo, rootDir); 
		}
		else if ((lastSegment == false) || (requestedPath != null && requestedPath.endsWith("/")) ) {
			// filename.ext/pathinfo - this is not a script, so the path info cannot be served
			
		} 
		else {
			retval = getStaticFileHandlerInfo(currentFile.getCanonicalPath());
		} 

		return retval;
	}
	
	/**
	 * Return script defined by the config paramter key "/config/fileserver/defaultExtensions"
	 * 
	 * @return handler info or null, if not found
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private static HandlerInfo getDefaultDirectoryHandlerInfo(final File currentFile, final String path,final String vPath) throws IOException {
		
		HandlerInfo retval = null;
	
	    // A directory requested without a trailing slash is redirected so relative links in the
	    // index resolve under the directory.
	    if (!path.endsWith("/")){
	        // append index.ext only if request path ends with a trailing slash
	        // ie. /foo is incorrect but /foo/ is correct
            retval = getRedirectorHandlerInfo();    
	    }
	    else {
            List<String> extensions = (List<String>) GlobalContext.zget("/config/fileserver/defaultExtensions"); 
            // Extensions are tried in configured order and the first existing index file wins.
            for (String extension : extensions) {
                File indexFile = new File(currentFile,"index"+extension);
                if (indexFile.isFile()) {
                    Interpreter interpreter = InterpreterFactory.create(extension);
                    if (interpreter == null) {
                        retval = getStaticFileHandlerInfo(indexFile.getPath());
                    }
                    else {
                        // No root is given here, so index scripts get no matched or parent path
                        // data and checkMatch falls back to the request path.
                        retval = getScriptHandlerInfo(interpreter,indexFile,null,null);
                    } 
                    break;
                } 
            }
            
            // A listing is offered only when no index file exists and directory browsing is
            // enabled, defaulting to off.
            if (retval == null) {
                // return a directory listing
                boolean dirBrowsingAllowed = (boolean) GlobalContext.zget("/config/fileserver/directoryBrowsing", false);
                if (dirBrowsingAllowed == true) {
                    retval = getDirectoryHandlerInfo(vPath);
                }
            }
	    }

		return retval;
		
	}
	
	/**
	 * Returns the handler info for a redirection. 
	 * 
	 * @return HandlerInfo
	 */
	private static HandlerInfo getRedirectorHandlerInfo() {
        HandlerInfo retval = new HandlerInfo();
        retval.handler = REDIRECT_HANDLER;
        return retval;
	}

	/**
	 * @return HandlerInfo
	 * @throws IOException 
	 * 
	 * Note: The Windows \\ path separator is changed to a URI path separator /
	 */
	public static HandlerInfo getScriptHandlerInfo(
			final Interpreter interpreter, 
			final File scriptFile, 
			final String pathInfo,		
			final File rootDir) throws IOException {
		
		HandlerInfo retval = new HandlerInfo();
		
		retval.handler = scriptFile.getCanonicalPath() ;
		retval.interpreter = interpreter;
		if ( pathInfo != null || rootDir != null ) {
			retval.instanceData = new HashMap<String, Object>(3);
			if ( pathInfo != null ) {
				retval.instanceData.put(PATH_INFO, pathInfo);
			}
			if ( rootDir != null ) {
				// The matched path is the script path relative to the root; with root
				// "/app/public" and script "/app/public/a/b.groovy" it is "/a/b.groovy" and the
				// parent path "/a/".
				String matchedPath = scriptFile.getPath().substring(rootDir.getPath().length()   );
				 matchedPath = matchedPath.replace(File.separatorChar, '/' );
				 retval.instanceData.put(MATCHED_PATH, matchedPath);
				 int lastSlash=  matchedPath.lastIndexOf('/');
				 // With no slash lastIndexOf gives -1, so the parent path is empty.
				 final String parentPath = matchedPath.substring(0,lastSlash +1);
				 retval.instanceData.put(PARENT_PATH, parentPath);
			}
		}
		
		return retval;
	}
	
	
	/**
	 * @return HandlerInfo
	 */
	public static HandlerInfo getStaticFileHandlerInfo(String path) {
		
		HandlerInfo retval = new HandlerInfo();
		retval.handler = FILE_SERVER_HANDLER;
        retval.instanceData = new HashMap<String, Object>();
        retval.instanceData.put("path", path);
		return retval;
	}
	
	/**
	 * @return HandlerInfo
	 */
	private static HandlerInfo getDirectoryHandlerInfo(String path) {
		
		HandlerInfo retval = new HandlerInfo();
		retval.handler = DIRECTORY_BROWSING_HANDLER;
        retval.instanceData = new HashMap<String, Object>();
        retval.instanceData.put("path", path);
		return retval;
	}
	
	/**
	 * Return the left over portion of the path 
	 * @param full
	 * @param script
	 * @return pathInfo
	 */
	private static String getPathInfo(final File full, final File script, final boolean addSlash) throws IOException {
		
		
		String newPath = "";
		
		if ( full == null || script == null ) {
			return null;
		}
		final String fullPath = full.getCanonicalPath();
		final String scriptPath = script.getCanonicalPath(); 
		
		// The remainder is taken only when the full path lies under the script path; otherwise
		// path info stays empty rather than null.
		if (  fullPath.startsWith(scriptPath) && fullPath.length() >= scriptPath.length() ) {
			newPath = fullPath.substring(scriptPath.length() );
			newPath = newPath.replace('\\', '/');
			if ( addSlash ) {
				newPath = newPath + "/";
			}
		}
		return newPath;
	}

	
	
    /**
     * Finds the next directory separator '/' or ';' of a URI.
     * If no '/' or ';' is found then -1 is returned. 
     * Call the method in a loop providing the next offset, and the last is found.
     * The offset is negative (-1) then.   
     * @param uri The uri can not be null
     * @param offset of which to start the search.
     * @return the index of the next directory, -1 if not found.
     */
    private static int indexOfSegmentDelimiter(final String uri,final int offset)
    {
        int retval = -1;

        final int length = uri.length();
        
        // The length is read before this null test, so a null uri fails above it; an offset past
        // the end returns -1.
        if ( null != uri && offset >= 0 && offset < length )
        {
            for ( int ix = offset; ix < length; ix++ )
            {
            	if ( uri.charAt(ix) == '/' || uri.charAt(ix) == ';' )
                {
                    retval = ix;
                    return retval;
                }
            }
        }
        return retval;
    }
    
    /**
     * Removes trailing '/' and ';' characters.
     * @param uri The uri can not be null
     * @return Uri without trailing slashes
     */
    private static String stripTrailingSlash(final String uri)
    {
        String retUri = uri;

        if ( null != uri && uri.length() > 0)
        {
            int ix = uri.length() - 1;
            // For "/a/b//;" the index stops at 'b', giving "/a/b"; a path made only of delimiters
            // becomes empty.
            while (ix >= 0 && (uri.charAt(ix) == '/' || uri.charAt(ix) == ';'))
                --ix;
            
            retUri = uri.substring(0, ix + 1);
        }
        return retUri;
    }

}
