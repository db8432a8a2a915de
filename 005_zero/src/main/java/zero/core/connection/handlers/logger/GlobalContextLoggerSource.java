/*
 * Builds a log message by reading values out of the global context. The context paths to read come
 * from the per-phase configuration key "#request/keys" or "#response/keys", which may hold a list
 * or a single value. Without that key, the request or response body path is used. The result maps
 * each path string to the value found there.
 */
package zero.core.connection.handlers.logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class GlobalContextLoggerSource implements LoggerSource {

    private static final String CLASS_NAME = GlobalContextLoggerSource.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");

    @Override
    public Map<String, Object> getMessage(AbstractLoggerHandler.Phase phase) throws ConnectionException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getMessage", "this:{0} phase:{1}", new Object[]{this, phase});
        }

        final Object keys = GlobalContext.zget("/connection/configuration#" + phase + "/keys");

        List<Object> listOfKeys = null;
        if (keys == null) {
            // The default branch covers the response phase; e.g. a request with no keys configured
            // yields {"/connection/request/body": <request body>}.
            switch (phase) {
            case request:
                listOfKeys = new ArrayList<Object>();
                listOfKeys.add("/connection/request/body");
                break;
            default:
                listOfKeys = new ArrayList<Object>();
                listOfKeys.add("/connection/response/body");
                break;
            }
        } else {
            if (keys instanceof List) {
                // A configured list is used as is, and its elements may be any objects because
                // only their toString is used below.
                listOfKeys = (List<Object>) keys;

            } else {
                listOfKeys = new ArrayList<Object>();
                listOfKeys.add(keys);
            }
        }

        final Map<String, Object> message = new HashMap<String, Object>();
        for (final Object key : listOfKeys) {
            // Null keys are skipped and duplicate paths collapse into one entry; a path missing
            // from the context still appears, mapped to null.
            if (key != null) {
                final String name = key.toString();
                message.put(name, GlobalContext.zget(name, null));
            }
        }

        return message;
    }
}
