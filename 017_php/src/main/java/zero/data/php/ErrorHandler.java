/*
 * Turns data-function failures into PHP warnings through the error service, records a LastError
 * per thread for later lookup, and in the functionFailed and queryFailed paths sets the value the
 * PHP function returns. queryFailed simply delegates to functionFailed.
 */
package zero.data.php;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIErrorType;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports the failures of the data functions as PHP warnings, keeps the last one for
 * data_last_error() and sets the function's failure value.
 */
class ErrorHandler {
    private static final String BUNDLE = "zero.data.php.messages";
    private static final Logger logger = Logger.getLogger(ErrorHandler.class.getName(), BUNDLE);
    /**
     * One slot per thread, so a failure is seen only by later calls on the same thread; it is null
     * until the first failure there.
     */
    private static final ThreadLocal<LastError> lastError = new ThreadLocal<LastError>();

    static LastError getLastError() {
        return lastError.get();
    }

    static void logSevere(RuntimeServices services, String key, Object... args) {
        ResourceBundle bundle = logger.getResourceBundle();
        // The stored text is formatted here from the bundle, while raiseError receives the bundle,
        // key and arguments.
        lastError.set(new LastError(MessageFormat.format(bundle.getString(key), args), null));
        services.getErrorService().raiseError(XAPIErrorType.Warning, bundle, key, args);
    }

    static void functionFailed(RuntimeServices services, RuntimeContext context, Object retval, String key, Object... args) {
        logSevere(services, key, args);
        context.setReturnValue(retval);
    }

    static void functionFailed(RuntimeServices services, RuntimeContext context, Object retval, Throwable t) {
        logger.log(Level.FINE, "DATA_FUNCTION_FAILED", t);
        // A null exception message is stored as the text "null", and the throwable itself is kept
        // with it.
        lastError.set(new LastError(String.valueOf(t.getMessage()), t));
        services.getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(), "DATA_FUNCTION_FAILED",
                new Object[] { t.getMessage() });
        context.setReturnValue(retval);
    }

    static void queryFailed(RuntimeServices services, RuntimeContext context, Object retval, String key, Object... args) {
        functionFailed(services, context, retval, key, args);
    }

    static void queryFailed(RuntimeServices services, RuntimeContext context, Object retval, Throwable t) {
        functionFailed(services, context, retval, t);
    }
}
