package zero.core.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Default form based user info resolver object.  This is the handler for the request parameter based
 * authentication event.  Implementing classes should extend this class when they need basic form filtering but make 
 * no changes by default.
 *
 */
public class FormUserInfoResolver { 
    private static final String CLASS_NAME = 
        FormUserInfoResolver.class.getCanonicalName();
    private static final Logger logger = 
        Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /** default handler for the form user info. This is the default handler for form data
     */
    public void onRetrieveCredentials() { 
        if(logger.isLoggable(Level.FINER)) { 
            logger.entering(CLASS_NAME, "onRetrieveCredentials");
        }
        
        // Both values are null when the request parameter is absent.
        String user = (String)GlobalContext.zget("/request/params/zeroUserName", null);
        String password = (String)GlobalContext.zget("/request/params/zeroPassword", null);
        
        // Nothing is written to /event unless a user name was sent, so a password sent alone is
        // ignored.
        if(user != null) { 
            GlobalContext.zput("/event/username", user);
            if(logger.isLoggable(Level.FINE)) { 
                logger.logp(Level.FINE, CLASS_NAME, 
                            "onRetrieveCredentials", 
                            "obtained the username from incoming request parameter");
            }
            
            // This can store a null password when only the user name was sent.
            GlobalContext.zput("/event/password", password);
            if(logger.isLoggable(Level.FINE)) { 
                logger.logp(Level.FINE, CLASS_NAME, 
                            "onRetrieveCredentials", 
                            "obtained the password from incoming request parameter");
            }
        }
        
        if(logger.isLoggable(Level.FINER)) { 
            logger.exiting(CLASS_NAME, "onRetrieveCredentials");
        }
    }
}
