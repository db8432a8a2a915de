package zero.core.groovysupport.bindings;

import groovy.lang.Binding;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Builds variable maps from the BindingHandler class names listed in the global context under
 * /config/bindings/<extension>.
 */
public class BindingFactory {
	
	private static final String CLASS_NAME = BindingFactory.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.groovysupport.messages"); //$NON-NLS-1$
	
	private static final String bindingPrefix = "/config/bindings/"; //$NON-NLS-1$
	
	/**
	 * Returns the variables registered for the extension of the given file.
	 */
	public static Map<String,Object> getVariables(File scriptFile) {
		String fileName = scriptFile.getName();
		// The suffix keeps its dot, so "index.groovy" gives ".groovy". A name without a dot makes
		// substring(-1) throw.
		String suffix = fileName.substring(fileName.lastIndexOf(".")); //$NON-NLS-1$
		return getVariables(suffix);		
	}
	
	/**
	 * Will only return variables for a file extension registered under /config/bindings/.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getVariables(String extension) {
		// load all BindingHandlers registered for the extension
		Map<String, Object> variables = new HashMap<String, Object>();
		List<String> classNames = (List<String>)GlobalContext.zget(bindingPrefix + extension);
		if(classNames != null) {
			// Handlers run in list order, and a later one overwrites a name set by an earlier one.
			// Every call creates new handler instances.
			for(String className : classNames) {
				BindingHandler handler = loadHandlerClass(className);
				if(logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, "getBinding", "Invoking user BindingHandler {0}", handler); //$NON-NLS-1$ //$NON-NLS-2$
				handler.addVariables(variables);						
			}
		}
		return variables;
	}
	
	/**
	 * Returns a binding for the extension of the given file.
	 */
	public static Binding getBinding(File scriptFile, boolean cache) {
		String fileName = scriptFile.getName();
		String suffix = fileName.substring(fileName.lastIndexOf(".")); //$NON-NLS-1$
		return getBinding(suffix, cache);		
	}
	
	/**
	 * Will only return bindings for a file extension registered under /config/bindings/.
	 * Non-cacheable bindings share a variables map stored under /tmp/_bindingVariables/.
	 */
	@SuppressWarnings("unchecked")
	public static Binding getBinding(String extension, boolean cache) {
		Map<String, Object> variables;
		// Cacheable bindings get a private map because they overwrite closures with results.
		// Non-cacheable ones share one map per extension, built once.
		if(cache) {
			variables = getVariables(extension);
		}
		else {
			String key = "/tmp/_bindingVariables/" + extension;
			variables = (Map<String, Object>)GlobalContext.zget(key);
			// The value is re-read under the lock so that only one thread builds and stores the
			// shared map.
			if(variables == null) {
				// only synchronize if we have to; the logger serves as a shared lock
				synchronized(logger) {
					variables = (Map<String, Object>)GlobalContext.zget(key);
					if(variables == null) {
						variables = getVariables(extension);
						GlobalContext.zput(key, variables);
					}
				}	
			}
		}
		return new GroovySupportBinding(variables, cache);
	}
	
	private static BindingHandler loadHandlerClass(String className) {
		try {
			Class<?> c = Class.forName(className);
			BindingHandler result = (BindingHandler)c.newInstance();
			return result;
		}
		catch(ClassNotFoundException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandlerClass", "BINDING_FAILURE", new Object[] {className, e}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// A handler that cannot be loaded fails the whole lookup after logging.
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandlerClass", "BINDING_FAILURE", new Object[] {className, e});		 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new RuntimeException(e);
		}
		catch(InstantiationException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandlerClass", "BINDING_FAILURE", new Object[] {className, e}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new RuntimeException(e);
		}
	}
}
