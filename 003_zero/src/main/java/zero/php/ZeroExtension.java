/*
 * Exposes the application's global context store and a few other runtime services to PHP scripts
 * as XAPI functions. The zput and zpost entry points both go through postput, which picks a
 * conversion by the PHP type of the value argument and then stores the result under the key. The
 * zget and cond_get functions read a value and pass it to postProcess, which turns Java maps,
 * collections, arrays, streams and DOM nodes into forms PHP can use before returning them. The
 * other functions forward to delete, contains, list, dump, event, view and virtual-directory
 * calls. Errors are reported through the runtime error service as warnings, using message keys
 * from the logger's resource bundle.
 */
package zero.php;

import com.ibm.phpj.xapi.ExtensionBaseImpl;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.annotations.XAPIAliases;
import com.ibm.phpj.xapi.annotations.XAPIArguments;
import com.ibm.phpj.xapi.annotations.XAPIExtension;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.utils.VDirectory;
import zero.core.views.ViewEngine;
import zero.io.ZeroStreamFactory;
import zero.json.JSONUtils;
import zero.p8.sapi.PHPAtomUtils;
import zero.p8.sapi.PHPRuntimeFactory;
import zero.php.xml.XMLXAPICallback;

@XAPIExtension("ZeroExtension")
public class ZeroExtension extends ExtensionBaseImpl {
    /**
     * The canonical class name is used as the logger name. The logger's bundle,
     * "zero.p8.sapi.messages", supplies the text for every message key this class raises.
     */
    private static final String CLASSNAME = ZeroExtension.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASSNAME, "zero.p8.sapi.messages");

    private static final String PARAMS_URL = "request/params";
    /**
     * This is static, so the cached document root is shared by all instances of the extension once
     * any DOCROOT call has filled it.
     */
    private static String docroot;
    
    @XAPIFunction("DOCROOT")
    public void docroot(final RuntimeContext ctx) throws XAPIException {
        // The document root is computed once from the application root "/config/root" and then
        // reused by every later call in this class. For example, a root of "/apps/demo" gives
        // "/apps/demo/public".
        if ( docroot == null ) {
            docroot = GlobalContext.zget("/config/root") + "/public";
        }
        ctx.setReturnValue(docroot);
    }
    
    /**
     * The PHP functions zput and put store a value through postput with post set to false. The key
     * is argument 0 and the value is argument 1.
     */
    @XAPIArguments(DefaultValueTypes = {XAPIValueType.String, XAPIValueType.String}, 
                   DefaultValues = {"", ""}, 
                   MandatoryArguments = 2)
    @XAPIFunction("zput")
    @XAPIAliases("put")
    public void zput(final RuntimeContext ctx) throws XAPIException {
        postput(ctx, false);
    }
    
    /**
     * The PHP functions zpost and post take the same arguments as zput, but postput routes the
     * value to GlobalContext.zpost instead of zput.
     */
    @XAPIArguments(DefaultValueTypes = {XAPIValueType.String, XAPIValueType.String}, 
                   DefaultValues = {"", ""}, 
                   MandatoryArguments = 2)
    @XAPIFunction("zpost")
    @XAPIAliases("post")
    public void zpost(final RuntimeContext ctx) throws XAPIException {
        postput(ctx, true);
    }
    
    /**
     * Stores argument 1 under the key in argument 0, calling zpost when post is true and zput
     * otherwise. It sets no return value on any path. Any Throwable from conversion or storage is
     * printed and then reported as a warning carrying the throwable and the key, so the failure
     * never reaches PHP as an exception.
     */
    void postput(final RuntimeContext ctx, final boolean post) {
        String key = ctx.getStringArgument(0).getString();
        final XAPIValueType type = ctx.getArgumentType(1);
        Object value = null;
        try {
            if ( type == XAPIValueType.Boolean ) {
                if ( post ) {
                    GlobalContext.zpost(key, ctx.getBooleanArgument(1));
                } else {
                    GlobalContext.zput(key, ctx.getBooleanArgument(1));
                }
            } else if ( type == XAPIValueType.Double ) {
                if ( post ) {
                    GlobalContext.zpost(key, ctx.getDoubleArgument(1));
                } else {
                    GlobalContext.zput(key, ctx.getDoubleArgument(1));
                }
            } else if ( type == XAPIValueType.String ) {
                // An optional third argument that is true stores the string's binary form instead
                // of its decoded string. For example, zput("/app/blob", $bytes, true) keeps the
                // raw bytes.
                if ( (ctx.countArguments() > 2) && ctx.getBooleanArgument(2) ) {
                    value = ctx.getStringArgument(1).getBinaryString();
                } else {
                    value = ctx.getStringArgument(1).getString();
                }
                if ( post ) {
                    GlobalContext.zpost(key, value);                	
                } else {
                	GlobalContext.zput(key, value);
                }
            } else if ( type == XAPIValueType.Integer ) {
                if ( post ) {
                    GlobalContext.zpost(key, ctx.getIntegerArgument(1));
                } else {
                    GlobalContext.zput(key, ctx.getIntegerArgument(1));
                }           
                // Setting the request status through an integer also pushes the status to the
                // response once it is stored. Passing the status as a string or double stores it
                // but skips this step.
                if ( key.equals("/request/status") ) {
                    PHPRuntimeFactory.setResponseStatus();
                }
            } else if ( type == XAPIValueType.Array ) {
                // JSON and XML output keys get a JSON-compatible copy of the array, built with
                // makeJsonCompatible and the flag set to true.
                if ( key.equals("/request/json/output") || key.equals("/request/xml/output") ) {
                    value = JSONUtils.makeJsonCompatible(ctx.getArrayArgument(1), true);
                } else if ( key.equals("/request/atom/output") || key.equals("request/atom/output") ) {
                    final XAPIArray array = ctx.getArrayArgument(1);
                    value = PHPAtomUtils.convertArray(array);
                } else {
                    // Any other array key stores the result of copyOut(true) taken from the PHP
                    // array.
                    value = ctx.getArrayArgument(1).copyOut(true);                	
                }
                if ( post ) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);                	
                }
            } else if ( type == XAPIValueType.Null ) {
                if ( post ) {
                    GlobalContext.zpost(key, null);
                } else {
                    GlobalContext.zput(key, null);     
                }
            } else if ( type == XAPIValueType.Object ) {
                value = null;
                if ( post ) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);                	
                }
            } else if ( type == XAPIValueType.Resource ) {
                value = null;
                if ( post ) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);                	
                }
            } else {
                // For any other type, a warning naming the key and type is raised, and then the
                // raw argument object is still stored under the key.
                if ( post ) {
                    getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                                      logger.getResourceBundle(), 
                                                                      "GLOBALCONTEXT_POST_UNKNOWN_TYPE", 
                                                                      new Object[] {key, type.toString()});
                    GlobalContext.zpost(key, ctx.getArgument(1));
                } else {
                    getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                                      logger.getResourceBundle(), 
                                                                      "GLOBALCONTEXT_PUT_UNKNOWN_TYPE", 
                                                                      new Object[] {key, type.toString()});
                    GlobalContext.zput(key, ctx.getArgument(1));                	
                }
            }
        } catch ( Throwable t ) {
            t.printStackTrace();
            if ( post ) {
                getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                                  logger.getResourceBundle(),
                                                                  "GLOBALCONTEXT_POST_ERROR", 
                                                                  new Object[] {t, key});
            } else {
                getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                                  logger.getResourceBundle(), 
                                                                  "GLOBALCONTEXT_PUT_ERROR", 
                                                                  new Object[] {t, key});
            }
        }
    }
    
    /**
     * Converts a value read from the global context before returning it to PHP. Maps, collections
     * and Java arrays become PHP-compatible values through makeP8Compatible. Input and output
     * streams are replaced by the stream found through ZeroStreamFactory, and a DOM Node is
     * wrapped as a dynamic object by an XML callback. Null and every other type are returned
     * unchanged.
     */
    void postProcess(final RuntimeContext ctx, final String key, Object value) {
        if ( value != null ) {
            if ( value instanceof Map || value instanceof Collection || value.getClass().isArray() ) {
                value = JSONUtils.makeP8Compatible(value, ctx);
            } else if ( value instanceof InputStream ) {
                value = ZeroStreamFactory.lookupInputStream((InputStream) value);
            } else if ( value instanceof OutputStream ) {
                value = ZeroStreamFactory.lookupOutputStream((OutputStream) value);
            } else if ( value instanceof Node ) {
                final XMLXAPICallback xmlCb = new XMLXAPICallback((Node) value, getRuntimeServices());
                value = xmlCb.getDynamicObject();
            }                                                	
        }
        ctx.setReturnValue(value);
    }
    
    /**
     * The PHP functions zget and get read a key, with an optional default as argument 1.
     */
    @XAPIArguments(DefaultValueTypes = XAPIValueType.String, DefaultValues = "", MandatoryArguments = 1)
    @XAPIFunction("zget")
    @XAPIAliases("get")
    public void zget(final RuntimeContext ctx) throws XAPIException {
        final String key = ctx.getStringArgument(0).getString();
        Object defaultValue = null;
        // The default is read only when a second argument is present, and its presence also
        // selects which zget overload is called below.
        if ( ctx.countArguments() > 1 ) {
            defaultValue = ctx.getArgument(1);
        }
        Object value = null;
        try {
            if ( ctx.countArguments() > 1 ) {
        	    value = GlobalContext.zget(key, defaultValue);
            } else {
        	    value = GlobalContext.zget(key);                	
            }
        } catch ( IllegalArgumentException iae ) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                              logger.getResourceBundle(), 
                                                              "GLOBALCONTEXT_GET_ERROR_INVALID_KEY", 
                                                              new Object[] {key});
            return;                            
        } catch ( Throwable t ) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                              logger.getResourceBundle(), 
                                                              "GLOBALCONTEXT_GET_ERROR", 
                                                              new Object[] {t, key});
            return;
        }
        postProcess(ctx, key, value);
    }
    
    /**
     * Unlike zget, cond_get always passes argument 1 as the default to the two-argument zget and
     * catches no exceptions, so errors from the store propagate out of this call.
     */
    @XAPIArguments(DefaultValueTypes = XAPIValueType.String, DefaultValues = "", MandatoryArguments = 1)
    @XAPIFunction("cond_get")
    public void cond_get(final RuntimeContext ctx) throws XAPIException {
        final String key = ctx.getStringArgument(0).getString();
        Object defaultValue = ctx.getArgument(1);  
        Object value = null;
        value = GlobalContext.zget(key, defaultValue);
        postProcess(ctx, key, value);
    }
    
    /**
     * The PHP functions zdelete and delete remove a key. An optional boolean second argument,
     * which defaults to false, asks GlobalContext to delete the key's children as well.
     */
    @XAPIArguments(DefaultValueTypes = {XAPIValueType.String, XAPIValueType.Boolean}, 
                   DefaultValues = {"", "false"}, 
                   MandatoryArguments = 1)
    @XAPIFunction("zdelete")
    @XAPIAliases("delete")
    public void zdelete(final RuntimeContext ctx) throws XAPIException {
        final String key = ctx.getStringArgument(0).getString();
        boolean deleteChildren = false;
        if ( ctx.countArguments() > 1 ) {
            deleteChildren = ctx.getBooleanArgument(1);
        }
        final boolean retval = GlobalContext.zdelete(key, deleteChildren);
        // The boolean returned by GlobalContext.zdelete is handed back to PHP unchanged.
        ctx.setReturnValue(retval);
    }
    
    /**
     * The PHP functions zcontains and contains return whether the store holds the key, as a boxed
     * Boolean.
     */
    @XAPIArguments(DefaultValueTypes = XAPIValueType.String, 
                   DefaultValues = "", 
                   MandatoryArguments = 1)
    @XAPIFunction("zcontains")
    @XAPIAliases("contains")
    public void zcontains(final RuntimeContext ctx) throws XAPIException {
        final String key = ctx.getStringArgument(0).getString();
        final Boolean retval = new Boolean(GlobalContext.zcontains(key));
        ctx.setReturnValue(retval);
    }
    
    /**
     * The PHP functions zlist and list_keys return the key list from GlobalContext.zlist for the
     * given prefix. The optional second argument sets includePrefix and defaults to false here.
     * The Java list is turned into a PHP array through makeP8Compatible.
     */
    @XAPIArguments(DefaultValueTypes = {XAPIValueType.String, XAPIValueType.Boolean}, 
                   DefaultValues = {"", ""}, 
                   MandatoryArguments = 1)
    @XAPIFunction("zlist")
    @XAPIAliases("list_keys")
    public void zlist(final RuntimeContext ctx) throws XAPIException {
        boolean includePrefix = false;
        final String key = ctx.getStringArgument(0).getString();
        if ( ctx.countArguments() > 1 ) {
            includePrefix = ctx.getBooleanArgument(1);
        }
        final List<String> retval = GlobalContext.zlist(key, includePrefix);
        final Object retArray = JSONUtils.makeP8Compatible(retval, ctx);
        ctx.setReturnValue(retArray);
    }

    /**
     * This works like zlist but calls GlobalContext.zlistAll, converting the list and handling the
     * optional includePrefix flag the same way.
     */
    @XAPIArguments(DefaultValueTypes = {XAPIValueType.String, XAPIValueType.Boolean}, 
            DefaultValues = {"", ""}, 
            MandatoryArguments = 1)
    @XAPIFunction("zlist_all")
    public void zlist_all(final RuntimeContext ctx) throws XAPIException {
        boolean includePrefix = false;
        final String key = ctx.getStringArgument(0).getString();
        if ( ctx.countArguments() > 1 ) {
            includePrefix = ctx.getBooleanArgument(1);
        }
        final List<String> retval = GlobalContext.zlistAll(key, includePrefix);
        final Object retArray = JSONUtils.makeP8Compatible(retval, ctx);
        ctx.setReturnValue(retArray);
    }
    
    /**
     * The PHP functions zdump and dump return GlobalContext.zdump as a string. With no argument
     * the dump starts at "/", and an invalid key raises a warning without setting a return value.
     */
    @XAPIFunction("zdump")
    @XAPIAliases("dump")
    public void zdump(final RuntimeContext ctx) throws XAPIException {
        String uri = "/";
        if ( ctx.countArguments() > 0 ) {
            uri = ctx.getStringArgument(0).getString();
        }
        try {
            final String retval = GlobalContext.zdump(uri);
            ctx.setReturnValue(retval);
        } catch ( IllegalArgumentException ex ) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                                                              logger.getResourceBundle(), 
                                                              "GLOBALCONTEXT_DUMP_ERROR_INVALID_KEY", 
                                                              new Object[] {uri, ex});        	
        }
    }
    
    /**
     * Fires the named event through EventEngine. When a second argument is given, that PHP array's
     * map becomes the event context; otherwise the context is null.
     */
    @XAPIFunction("fire_event")
    public void event_fire(final RuntimeContext ctx) 
    	throws XAPIException, FileNotFoundException, NoSuchMethodException {
        final String event_name = ctx.getStringArgument(0).getString();
        Map eventContext = null;
        if ( ctx.countArguments() > 1 ) {
            final XAPIArray event_data = ctx.getArrayArgument(1);
            eventContext = event_data.getMap();
        }
		EventEngine.fire(event_name, eventContext);	
    }
    
    /**
     * Delegates to ViewEngine.render, reading no arguments and setting no return value.
     */
    @XAPIFunction("render_view")
    public void render(final RuntimeContext ctx) throws XAPIException {
        ViewEngine.render();
    }
    
    /**
     * Returns the absolute File for the given virtual path, or null if it cannot be found.
     */
    @XAPIArguments(MandatoryArguments = 1)
	@XAPIFunction("getVFile")
	public void getVFile(final RuntimeContext runtimeContext) throws XAPIException {
	    final String path = runtimeContext.getStringArgument(0).getString();
	    // A null or empty path raises INVALID_ARGUMENT for argument index 0 and returns null.
	    if ( path == null || path.length() == 0) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                    logger.getResourceBundle(), 
                    "INVALID_ARGUMENT", 
                    new Object[] {0});
            runtimeContext.setReturnValue(null);
	        return;
	    }
	    final File file = VDirectory.getVFile(path);
	    // A path that VDirectory cannot resolve raises VFILE_NOT_FOUND with the path and also
	    // returns null.
	    if ( file == null ) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
                    logger.getResourceBundle(), 
                    "VFILE_NOT_FOUND", 
                    new Object[] {path});
            runtimeContext.setReturnValue(null);
            return;	        
	    }
	    runtimeContext.setReturnValue(file.getAbsoluteFile());
	}

    /**
     * Returns an array of the absolute paths of the files listed for the given virtual path.
     */
    @XAPIArguments(MandatoryArguments = 1)
	@XAPIFunction("listFiles")
	public void listFiles(final RuntimeContext runtimeContext) throws XAPIException {
    	final String path = runtimeContext.getStringArgument(0).getString();
    	// The empty-path check matches getVFile, raising the same warning for index 0 and
    	// returning null.
    	if ( path == null || path.length() == 0) {
    		getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, 
    				logger.getResourceBundle(), 
    				"INVALID_ARGUMENT", 
    				new Object[] {0});
    		runtimeContext.setReturnValue(null);
    		return;
    	}
    	final List<File> fileList = VDirectory.listFiles(path);
    	// Each file's absolute path is appended to a new PHP array in the order VDirectory
    	// returned them, so an empty list yields an empty array.
    	final XAPIArray result = runtimeContext.createArray();
    	for ( final File file : fileList ) {
    		result.putAtTail(file.getAbsolutePath());
    	}
    	runtimeContext.setReturnValue(result);
	}
}
