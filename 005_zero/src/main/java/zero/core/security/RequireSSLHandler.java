package zero.core.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

/** Determines what action to take based on whether or not the request is secured via SSL.
 * This is a default implementation of an event handler that can be overriden.
 * If this is called within the handler chain and the /event/requireSSL value is true and 
 * the current request is not SSL protected,  then the Zero Filter will route to the default
 * 403 error view.
 *
 */
public class RequireSSLHandler { 
    private static final String CLASS_NAME = 
        RequireSSLHandler.class.getCanonicalName();
    private static final Logger logger = 
        Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /** on request begin processing
     */
    public void onRequestBegin() { 
        // An absent flag means SSL is not required. A stored value must be a Boolean, or the cast
        // fails.
        boolean requireSSL = (Boolean)GlobalContext.zget("/event/requireSSL", false);
        // The comparison ignores case, and a missing scheme counts as not https.
        if(!"https".equalsIgnoreCase((String)GlobalContext.zget("/request/scheme"))) {
            if(requireSSL) { 
                if(logger.isLoggable(Level.FINE)) { 
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                                  "onRequestBegin", 
                                  "Access forbidden because SSL is required: scheme=[" + 
                                  GlobalContext.zget("/request/scheme") + "]");
                }
                // The status and view are set before render. The return then ends the handler with
                // a 403 error page.
                GlobalContext.zput("/request/status", 403);
                GlobalContext.zput("/request/view", "error");
                ViewEngine.render();
                return;
            }
        }

    }
}
