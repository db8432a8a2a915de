package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Builds LogRecords whose msg is a resource-bundle key, attaching the nearest ancestor logger's
 * bundle so the key gets localized.
 */
public class LogHelper {

    /**
     * Log a message on the specified logger at the given level. The
     * message will be translated depending on the resource bundle
     * attached to the logger and by using the format as explained in
     * {@link java.text.MessageFormat}.
     * 
     * @param logger
     *          Logger to be used
     * @param level
     *          Logging level to be tested
     * @param sourceClass
     *          Name of class that issued the logging request
     * @param sourceMethod
     *          Name of method that issued the logging request.
     * @param msg
     *          Log message (in upper case letter without spaces) used to hash in the resource bundle.
     */
    public static void log( Logger logger, Level level, String sourceClass, String sourceMethod, String msg ) {
        log(logger, level, sourceClass, sourceMethod, msg, null, null);
    }

    /**
     * Log a message on the specified logger at the given level. The
     * message will be translated depending on the resource bundle
     * attached to the logger and by using the format as explained in
     * {@link java.text.MessageFormat}.
     * 
     * @param logger
     *          Logger to be used
     * @param level
     *          Logging level to be tested
     * @param sourceClass
     *          Name of class that issued the logging request
     * @param sourceMethod
     *          Name of method that issued the logging request.
     * @param msg
     *          Log message (in upper case letter without spaces) used to hash in the resource bundle.
     * @param param
     *          Single parameter object.
     */
	public static void log(Logger logger, Level level, String sourceClass,
			String sourceMethod, String msg, Object param) {
		// A null param still produces a one-element array holding null, not a null parameter list.
		log(logger, level, sourceClass, sourceMethod, msg, new Object[] { param }, null);
	}

    /**
     * Log a message on the specified logger at the given level. The
     * message will be translated depending on the resource bundle
     * attached to the logger and by using the format as explained in
     * {@link java.text.MessageFormat}.
     * 
     * @param logger
     *          Logger to be used
     * @param level
     *          Logging level to be tested
     * @param sourceClass
     *          Name of class that issued the logging request
     * @param sourceMethod
     *          Name of method that issued the logging request.
     * @param msg
     *          Log message (in upper case letter without spaces) used to hash in the resource bundle.
     * @param params
     *          Parameter array object.
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod,
                           String msg, Object[] params) {
        log(logger, level, sourceClass, sourceMethod, msg, params, null);
    }
    
    /**
     * Log a message on the specified logger at the given level. The
     * message will be translated depending on the resource bundle
     * attached to the logger and by using the format as explained in
     * {@link java.text.MessageFormat}.
     * 
     * @param logger
     *          Logger to be used
     * @param level
     *          Logging level to be tested
     * @param sourceClass
     *          Name of class that issued the logging request
     * @param sourceMethod
     *          Name of method that issued the logging request.
     * @param msg
     *          Log message (in upper case letter without spaces) used to hash in the resource bundle.
     * @param param
     *          Single parameter object.
     * @param thrown
     *          Throwable associated to log record
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod,
                           String msg, Object param, Throwable thrown) {
        log(logger, level, sourceClass, sourceMethod, msg, new Object[] {param}, thrown);
    }
    
    /**
     * Log a message on the specified logger at the given level. The
     * message will be translated depending on the resource bundle
     * attached to the logger and by using the format as explained in
     * {@link java.text.MessageFormat}.
     * 
     * @param logger
     *          Logger to be used
     * @param level
     *          Logging level to be tested
     * @param sourceClass
     *          Name of class that issued the logging request
     * @param sourceMethod
     *          Name of method that issued the logging request.
     * @param msg
     *          Log message (in upper case letter without spaces) used to hash in the resource bundle.
     * @param thrown
     *          Throwable associated to log record
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod,
                           String msg, Throwable thrown) {
        log(logger, level, sourceClass, sourceMethod, msg, null, thrown);
    }

    /**
     * Log a message with two or more parameters on the specified logger at the given level, as
     * {@link #log(Logger, Level, String, String, String, Object[], Throwable)} without a throwable.
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod,
                           String msg, Object param1, Object param2, Object... more) {
        Object[] params = new Object[2 + more.length];
        params[0] = param1;
        params[1] = param2;
        System.arraycopy(more, 0, params, 2, more.length);
        log(logger, level, sourceClass, sourceMethod, msg, params, null);
    }

    /**
     * Log a message on the specified logger at the given level. The
     * message will be translated depending on the resource bundle
     * attached to the logger and by using the format as explained in
     * {@link java.text.MessageFormat}.
     * 
     * @param logger
     *          Logger to be used
     * @param level
     *          Logging level to be tested
     * @param sourceClass
     *          Name of class that issued the logging request
     * @param sourceMethod
     *          Name of method that issued the logging request.
     * @param msg
     *          Log message (in upper case letter without spaces) used to hash in the resource bundle.
     * @param params
     *          Parameter array object.
     * @param thrown
     *          Throwable associated to log record
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod,
                           String msg, Object[] params, Throwable thrown) {
        // This check runs first, so no record or bundle lookup is built for disabled levels.
        if (!logger.isLoggable(level)) {
            return;
        }
        // A null key is reported as INVALID_LOG_MSG through this class's own logger, at the same
        // level. The original throwable is kept as the cause of a wrapper Throwable so the call
        // site's stack is recorded.
        if (msg == null) {
            Throwable t = new Throwable("Wrapped exception for logging purposes", thrown);
            
            Logger localLogger = Logger.getLogger(LogHelper.class.getCanonicalName(), "zero.kernel.messages");
            log(localLogger, level, localLogger.getName(), "log", "INVALID_LOG_MSG", null, t);
            return;
        }
        
        LogRecord lr = new LogRecord(level, msg);
        // The logger name is set explicitly because this LogRecord is built by hand instead of by
        // Logger's convenience methods.
        lr.setLoggerName(logger.getName());
        
        // The bundle comes from the nearest ancestor that has one. If no logger in the chain has a
        // bundle, the key is logged untranslated.
        Logger rbLogger = getEffectiveLogger(logger);
        if (rbLogger != null) {
            lr.setResourceBundleName(rbLogger.getResourceBundleName());
            lr.setResourceBundle(rbLogger.getResourceBundle());
        }
        lr.setSourceClassName(sourceClass);
        lr.setSourceMethodName(sourceMethod);
        lr.setParameters(params);
        lr.setThrown(thrown);
        
        logger.log(lr);
    }
    
    /**
     * Returns the nearest logger in the parent chain that has a resource bundle.
     */
    private static Logger getEffectiveLogger(Logger logger) {
        while (logger != null && logger.getResourceBundleName() == null) {
            logger = logger.getParent();
        }
        return logger;
    }

    /**
     * Logs a message coming from native code.
     * 
     * @param loggerName
     * @param levelValue
     * @param sourceMethod
     * @param msg
     */
    public static void jnilog(String loggerName, int levelValue, String sourceMethod, String msg) {
        // The logger is obtained without a bundle, so translation depends on an ancestor's bundle.
        Logger logger = Logger.getLogger(loggerName);
        Level level = getLevel( levelValue );
        log(logger, level, "JNI", sourceMethod, msg);
    }
    
    /**
     * Maps only exact standard level values. For example, 800 gives INFO. Any other value,
     * including OFF and ALL, becomes SEVERE.
     */
    private static Level getLevel( int levelValue )
    {
        Level result = null;

        if( levelValue == Level.SEVERE.intValue( ) )
        {
            result = Level.SEVERE; 
        }
        else if( levelValue == Level.WARNING.intValue( ) )
        {
            result = Level.WARNING;
        }
        else if( levelValue == Level.INFO.intValue( ) )
        {
            result = Level.INFO;
        }
        else if( levelValue == Level.CONFIG.intValue( ) )
        {
            result = Level.CONFIG;
        }
        else if( levelValue == Level.FINE.intValue( ) )
        {
            result = Level.FINE;
        }
        else if( levelValue == Level.FINER.intValue( ) )
        {
            result = Level.FINER;
        }
        else if( levelValue == Level.FINEST.intValue( ) )
        {
            result = Level.FINEST;
        }
       
        if( result == null )
        {
            // unknown level values are logged as severe
            result = Level.SEVERE;
        }
        
        return result;
    }
}
