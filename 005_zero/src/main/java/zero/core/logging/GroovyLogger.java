package zero.core.logging;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**.
 * A logging proxy for the java.util.logging.
 * To use, simply invoke with a level.  ie log.info {}
 * Named parameters are supported -- log.info(clazz:'CLASSNAME', method:'METHOD', msg: {})
 *
 * The closure can be defined inline.  ie log.severe {}
 * Or, you can reference a closure.  ie def message = {}; log.finest message
 */
public class GroovyLogger extends GroovyObjectSupport {

    private static final String CLASS_NAME = GroovyLogger.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.logging.messages");

	/*
	 * logLevel is set to value of the level
     * msg is a map containing message and closure and optionally clazz, method
     * OR, msg is a closure and we'll figure out class and method
	 */
	@Override
	public Object invokeMethod(String name, Object argsArray) {
        // The method name is the level in any case, e.g. log.info becomes Level.INFO. Since parse either
        // returns a level or throws, the super.invokeMethod branch below is never reached.
        Level level = null;
		try
		{
			level = Level.parse(name.toUpperCase());
		}
		catch (IllegalArgumentException x)
		{
         if (_logger.isLoggable(Level.FINE))
         {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Logger invoked with invalid level:  {0}", new Object[] {name});
         }            
			throw new RuntimeException("Logger invoked with invalid level:  " + name, x);
		}

		if (level != null)
		{
			Object[] args = (Object[]) argsArray;
            // The first argument must be either a Closure or a Map holding a 'msg' closure;
            // anything else throws. An empty call fails on args[0].
            if (args[0] instanceof Closure)   {
               // log <level> closure
               Closure msg = (Closure) args[0];
               String methodName = getDefaultMethodName(msg);
               String className = getDefaultClassName(msg);
               log (level, className, methodName, msg);
              } else if (args[0] instanceof Map) {
                // Map entry will contain named parms for 'clazz' and 'method'
                Map parms = (Map) args[0];

                // Closure to use is the value of an entry called 'msg'
                Closure msg = (Closure) parms.get("msg");
                // A Map without 'msg' is rejected; 'clazz' and 'method' are optional and fall back
                // to values taken from the closure.
                if (msg == null) {
              if (_logger.isLoggable(Level.FINE)) {
                   LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Missing required named property 'msg'");
                    }                    
                    throw new RuntimeException("Missing required named property 'msg'");
                }
                // clazz name may be passed in the map, else get from closure
                String className = (String) parms.get("clazz");
                if (className == null)
                {
                    className = getDefaultClassName(msg);
                }
                // method name may be passed in the map, else get from closure
                String methodName = (String) parms.get("method");
                if (methodName == null)
                {
                    methodName = getDefaultMethodName(msg);
                }
                log (level, className, methodName, msg);
			}
			else
			{
              if (_logger.isLoggable(Level.FINE)) {
                   LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Logger invoked with invalid args:  Expected either Closure or Map; received {0}", new Object[] {args[0].getClass().getCanonicalName()});
                }                  
				throw new RuntimeException("Logger invoked with invalid args");
			}
		}
		else
		{
         return super.invokeMethod (name, argsArray);
		}
		return null;
	}

	/**
	 * Takes the method name from the closure's toString. If it holds "$_" followed by another '_',
	 * the text in between is used. Otherwise it uses the text between the last '.' and the "$_".
	 */
	private static String getDefaultMethodName (Closure closure)
	{
		String s = closure.toString();
		int start = s.indexOf ("$_") + 2;
		int end = (start < 2) ? -1 : s.indexOf ('_', start);
		// With no "$_", indexOf gives -1, so start is 1 and end is set to -1.
		if (end < start)  // typically, if the closure wasn't defined in a script
		{
		  // end becomes the position of "$_" (or the end of the text if there is none) and start moves just past the last '.'.
		  end = (start < 2) ? s.length() : start - 2;
		  start = s.lastIndexOf ('.') + 1;
		}
		return s.substring (start, end);
	}

	private static String getDefaultClassName (Closure closure)
	{
		try
		{
			return closure.getOwner().getClass().getCanonicalName();
		}
		catch (Exception x)
		{
			LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "getDefaultClassName", "INVALID_PROPERTY", x);
			// Placeholder class name so logging continues when the owner can't be read.
			return "!ErrorInScript!";
		}
	}

	private static void log (Level level, String className, String methodName, Closure closure)
	{
		// Logs under a logger named after the caller's class rather than this class's own logger.
		Logger logger = Logger.getLogger (className);
		if (logger.isLoggable(level))
		{
			// The closure is called only when the level is loggable, so the message is built only
			// when it will be logged.
			Object message = closure.call();
			LogHelper.log (logger, level, className, methodName, "{0}", message);
		}
	}
}
