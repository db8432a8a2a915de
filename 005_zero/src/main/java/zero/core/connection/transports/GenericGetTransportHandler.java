/*
 * Converts the value stored under /event/transport in the global context into a loaded Class.
 * onGetTransport reads that value and, when it is present and not already a Class, takes its
 * string form, strips a trailing ".class", loads it with Class.forName and writes the Class back
 * to the same key. A lookup failure is logged at SEVERE and leaves the stored value unchanged.
 */
package zero.core.connection.transports;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class GenericGetTransportHandler {

    private static final String CLASS_NAME = GenericGetTransportHandler.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME,Connection.class.getPackage().getName()
                    + ".messages");

    public GenericGetTransportHandler() {
    }


    public void onGetTransport () {
        final String METHOD = "onGetTransport";

        Object clazzObj = null;

        clazzObj = GlobalContext.zget("/event/transport",null);

        if (_logger.isLoggable(Level.FINEST)) { 
            LogHelper.log(_logger,Level.FINEST,CLASS_NAME,METHOD,"this:{0} classObj:{1}",new Object [] {this,clazzObj});
        }

        if (clazzObj!=null) {
            // A value that is already a Class is left alone, so calls after one successful
            // conversion change nothing.
            if (!(clazzObj instanceof Class)) {
                String clazzString = clazzObj.toString();
                    if (clazzString.endsWith(".class")) {
                        // Removes the six characters of ".class", so "a.b.Foo.class" becomes
                        // "a.b.Foo", the form Class.forName accepts.
                        clazzString = clazzString.substring(0,clazzString.length()-6);
                    }
                    try {
                        Class clazz = Class.forName(clazzString);

                        if (_logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(_logger,Level.FINEST,CLASS_NAME,METHOD,"EXIT this:{0} clazz:{1}",new Object [] {this,clazz});
                        }
                        GlobalContext.zput("/event/transport",clazz);
                    } catch (ClassNotFoundException e) {
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD, "CWPZC1123", new Object [] {clazzString, e }, e);
                    }
            }

        }

    }
}
