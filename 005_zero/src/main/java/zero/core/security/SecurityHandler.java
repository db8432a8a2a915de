package zero.core.security;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

/**
 * Handler for requests coming in form security related filters.
 * 
 * /event/
 *        authType
 *        csrfProtect
 *        roles/     
 *              <index>
 *        <scopevar1>/
 *        <scopevar2>/
 *        
 * CAUTION: The Security Handler will use the user(s) and group(s) located within
 * the global context that were set by the security filter. 
 * 
 *
 */
public class SecurityHandler {
    private static final String CLASS_NAME = SecurityHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Event handler method for the secure event.
     * <pre>
     * {@code
     * 
     * The event "<authType>Secure" is fired first, e.g. "basicSecure" for an authType of "basic".
     * 
     * Unless a status code has been set by then, the "authorize" event is fired with the users,
     * groups and roles permitted access to the resource.
     * 
     *}
     *</pre>
     */
    public void onSecure() {
        // An empty or absent authType skips both authentication and authorization.
        String authType = (String)GlobalContext.zget("/event/authType", "");
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "authType ["+authType+"]");
        }         
        try {
            if (!"".equals(authType)) {
            
                Map<String, Object> instanceData = new HashMap<String,Object>();
            
                // Fire the authentication event for the configured auth type
                instanceData.put("roles", GlobalContext.zget("/event/roles", null));
                instanceData.put("csrfProtect", GlobalContext.zget("/event/csrfProtect")); 
                // This is set before the authentication event, so it applies to whatever response
                // that event produces.
                TokenService.setCacheControlHeader();
                // The auth type is recorded on the request for later handlers.
                GlobalContext.zput("/request/authType", authType);
                // The event name is the auth type plus "Secure", for example "basicSecure" for
                // "basic".
                EventEngine.fire(authType+"Secure", instanceData, new OneOrNoneDispatcher());

                // Skip authorization if a status code has already been set, e.g. by an error or a redirect.
                if (!GlobalContext.zcontains("/request/status")) {
                
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "Firing authorize event");
                    }
                                        
                    // A fresh map keeps the authentication event data out of the authorize event.
                    instanceData = new HashMap<String,Object>();
                
                    // Users, groups and roles may each be null. The authorize handlers decide what
                    // null means.
                    Object users = GlobalContext.zget("/event/users", null);
                    instanceData.put("users", users);
            
                    Object groups = GlobalContext.zget("/event/groups", null);
                    instanceData.put("groups", groups);
            
                    Object roles = GlobalContext.zget("/event/roles", null);
                    instanceData.put("roles", roles);
                
                    instanceData.put("csrfProtect", GlobalContext.zget("/event/csrfProtect")); 

                    // The dispatcher stops at the first handler that sets /event/isAuthorized to
                    // true.
                    Map<String,Object> returnedEventData = 
                        EventEngine.fire("authorize", instanceData, new AuthorizationDispatcher());
                        
                    // A missing key, for example when no handler ran, counts as not authorized.
                    boolean isAuthorized = returnedEventData.containsKey("isAuthorized") ? (Boolean)returnedEventData.get("isAuthorized") : false;
                    // This call is not guarded by a level check, so the message string is built on
                    // every request.
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "isAuthorized =["+isAuthorized+"]"); 
                    
                    if (!isAuthorized) {
                        handleFailedAuthorization();
                    }    
                } else if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "Status code set.  Skipping authorization check since status set. status["+GlobalContext.zget("/request/status")+"]");
                }
            }
            
        } catch (NoSuchMethodException e) {
            // Both a missing handler method and a missing handler become unchecked exceptions that
            // fail the request.
            throw new RuntimeException("Registered handler does not implement method on"+authType+"Secure");
            
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Registered handler not found for authType "+authType);
        }
    }
    
    /**
     * Handle failed authorization.
     */
    private void handleFailedAuthorization() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "handleFailedAuthorization");
        }
        // An authorization failure gives 403, while a failed SSO token gives 401.
        GlobalContext.zput("/request/status", 403);
        GlobalContext.zput("/request/view", "error");
        ViewEngine.render();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "handleFailedAuthorization");
        }
    }


    /**
     * Dispatcher for an authorization event.
     * 
     */
    private class AuthorizationDispatcher extends EventDispatcher {
        /**
         * These instance fields shadow the outer constants so the log messages name the
         * dispatcher.
         */
        private String CLASS_NAME = AuthorizationDispatcher.class.getCanonicalName();
        private Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
        
    	/**
    	 * Handlers signal success by setting this key to true.
    	 */
    	private static final String eventKey = "/event/isAuthorized";

        /**
         * Dispatches the authorization event to each handler in turn until one of them authorizes.
         */
        public AuthorizationDispatcher() {
            super();
        }        

        /**
         * @return boolean true if dispatching should continue with the next handler
         * @param handler HandlerInfo
         */
        @Override
        public boolean invoke(HandlerInfo handler) throws FileNotFoundException, NoSuchMethodException {
            // If the user is already authorized, this handler is skipped and dispatching stops.
            if (isAuthorized(handler)) {
                return false;
            } else {
                // The return value is true when the next handler should be tried.
                super.invoke(handler);
                // Stop once the handler has authorized the user
                return !isAuthorized(handler);
            }
         }
        
        /**
         * Encapsulates how to determine authorization from given handler.
         * 
         * @param handler HandlerInfo
         * @return boolean if the handler successfully authorized
         */
        private boolean isAuthorized(HandlerInfo handler) {
            // An absent key means false. A stored value must be a Boolean.
            boolean isAuthorized = (Boolean)GlobalContext.zget(eventKey, false);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "isAuthorized", "handler ["+handler+"] isAuthorized =["+isAuthorized+"]"); 
            return isAuthorized;    
        }        
    }
}
