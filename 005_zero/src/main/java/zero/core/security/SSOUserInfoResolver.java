/*
 * Reads login credentials either from a JSON request body or, for any other content type, from the
 * form parameters handled by the parent resolver. Both paths leave the username and password in
 * /event/username and /event/password for whoever fired the retrieve-credentials event.
 */
package zero.core.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Extension of the form based user resolution.
 * This handler does its best to determine if the information comes in in a JSON
 * string format.
 *
 */
public class SSOUserInfoResolver extends FormUserInfoResolver {
 
    private static final String CLASS_NAME = 
        SSOUserInfoResolver.class.getCanonicalName();
    private static final Logger logger = 
        Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
    
    /** on retrieve credentials.
     */
    @Override
    public void onRetrieveCredentials() { 
        if(logger.isLoggable(Level.FINER)) { 
            logger.entering("onRetrieveCredentials", 
                            "onRetrieveCredentials");
        }
        // A missing header gives null, which matches neither JSON type and takes the form path.
        String contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type", null);

        // Only JSON content types are parsed; anything else falls back to form parameters.
        if("application/json".equals(contentType) || "text/json".equals(contentType)) {   
            // The header is compared whole, so a value with parameters such as application/json;
            // charset=UTF-8 takes the form path instead.
            if(logger.isLoggable(Level.FINER)) { 
                logger.entering("onRetrieveCredentials", 
                                "json based content");
            }
            try { 
                Object returnValue = Json.decode((InputStream)GlobalContext.zget("/request/input"));              
                // A JSON array or scalar body is ignored, and no credentials are stored.
                if(returnValue instanceof Map) { 
                    Map jsonObject = (Map)returnValue;
                    String username = (String)jsonObject.get("zeroUserName");
                    String password = (String)jsonObject.get("zeroPassword");

                    // Unlike the form path, both keys are written even when a field is absent,
                    // storing null.
                    GlobalContext.zput("/event/username", username);
                    GlobalContext.zput("/event/password", password);
                }
            } catch(IOException io) { 
                // A parse failure is only logged; the event ends with no credentials set by this
                // handler.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRetrieveCredentials", 
                              "failed.to.parse.json.message.error", io);
            }
        } else {       
            if(logger.isLoggable(Level.FINER)) { 
                logger.entering("onRetrieveCredentials", 
                                "form based content; defer to parent");
            }
            // The form path stores credentials only when zeroUserName is present.
            super.onRetrieveCredentials();
        }
        if(logger.isLoggable(Level.FINER)) { 
            logger.exiting("onRetrieveCredentials", 
                           "onRetrieveCredentials");
        }
    }
}
