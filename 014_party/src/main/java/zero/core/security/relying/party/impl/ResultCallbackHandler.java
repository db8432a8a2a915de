package zero.core.security.relying.party.impl;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.security.relying.party.ResultCallback;
import zero.core.security.relying.party.security.handler.Constants;
import zero.core.security.relying.party.security.handler.RPSecurityHandler;
import zero.core.security.relying.party.tokens.RPSecurityToken;
import zero.core.views.ViewEngine;

/**
 * Class to define callback methods to handle application behavior with respect to authentication results.
 * 
 *
 */
public class ResultCallbackHandler implements ResultCallback,Serializable {
     static final long serialVersionUID = 1L;
     private static final String CLASS_NAME = ResultCallbackHandler.class.getCanonicalName();
     private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");
     private String _authSession = null;

    /**
     * Constructor of the callback handler
     * @param authSession The authorisation session associated with this handler.
     */    
     public ResultCallbackHandler(String authSession) {
		 this._authSession = authSession;
     }
     
    /**
     * Method to return failure
     * @param code The integer failure code returned by the protocol handler.
     * @return zero
     */
     
    @Override
     public int handleFailure(int code) {
         if(logger.isLoggable(Level.FINER)){
             logger.entering(CLASS_NAME, "handleFailure", "Authentication protocol handler returned failure for reason:"+code);
         }
         // The stored relying-party state is removed before rendering so a failed session cannot
         // be resumed.
         RPSecurityHandler.removeRPState(_authSession);
         // Every failure code, including timeout, produces the same 403 response.
         GlobalContext.zput("/request/status",403);
         GlobalContext.zput("/request/view","error");
        
         ViewEngine.render();
         if(logger.isLoggable(Level.FINER)){
             logger.exiting(CLASS_NAME,"handleFailure");
         }
         return 0;
     }

     /**
      * Method to return failure in the presence of details
      * @param code The code of the result
      * @param cause The cause of failure
      * @return 0
      */
    @Override
     public int handleFailure(int code, Throwable cause) {
        if(logger.isLoggable(Level.FINER)){
            LogHelper.log(logger,Level.FINER, CLASS_NAME, "handleFailure", "Authentication protocol handler returned failure for reason:"+code, cause);
         } 
        // The error details are stored first because the delegated call renders the error view,
        // which reads them.
        GlobalContext.zput("/request/error/message","Failure encountered retrieving authentication result");
        GlobalContext.zput("/request/error/exception", cause);
        return handleFailure(code);
    }

    /**
     * Service method to process the result received by the auth protocol handler.
     *
     * @param protectedResource the resource originally accessed
     * @param authenticationResult the authentication data received from the handler
     * @return 0
     */
    @SuppressWarnings("unchecked")
	@Override
    public int handleSuccess(String protectedResource, RPSecurityToken authenticationResult) {
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLASS_NAME, "handleSuccess", "Authentication protocol handler returned success");
        }   

        // The redirect target comes from the CSRF fallback stored for this session, not from the
        // protectedResource argument.
        String resourceToRedirectTo = (String) GlobalContext.zget(Constants.getCsrfFallbackUri(_authSession));
        if (resourceToRedirectTo != null) {
            
            Map<String,Object> instanceData = new HashMap<String,Object>();
            instanceData.put("token", authenticationResult);
            instanceData.put("roles", GlobalContext.zget("/event/roles"));
            instanceData.put("protectedresource", resourceToRedirectTo);
            try {
                // At most one listener may handle resolveFederatedId; a missing or incompatible
                // listener turns into a RuntimeException and the session state is left in place.
                EventEngine.fire("resolveFederatedId",instanceData,new OneOrNoneDispatcher());
            } catch (NoSuchMethodException e) {
                if(logger.isLoggable(Level.FINE)){
                    LogHelper.log(logger,Level.FINE,CLASS_NAME, "handleSuccess", "Registered handler does not implement method onResolveFederatedId");
                }
                throw new RuntimeException();             
            } catch (FileNotFoundException e) {
                if(logger.isLoggable(Level.FINE)){
                    LogHelper.log(logger,Level.FINE, CLASS_NAME, "handleSuccess", "No registered handler to translate federated ID ");
                }
                throw new RuntimeException();            
            }
        
            // State is removed only after the event succeeds, so a listener failure leaves the
            // session data for inspection or retry.
            RPSecurityHandler.removeRPState(_authSession);
            if(logger.isLoggable(Level.FINER)){
				logger.exiting(CLASS_NAME, "handleSuccess");
            }
        
            return 0;
        } else {
            logger.log(Level.SEVERE,"No safe CSRF-redirection is defined for resource `` "+protectedResource+"''. "
                    + "This should never happen and might lead to a vulnerability to CSRF-attacks even if "+
                    "csrf-protection is enabled!!!");
            // Success without a stored fallback target is treated as fatal rather than redirecting
            // to an unchecked resource.
            throw new RuntimeException();
        }
    }    
}
