package zero.core.security;

import java.security.Principal;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.util.RoleMapper;

/**
 * This handler is responsible for processing requests from application that have been secured with a
 * alternate authentication system.  This handler will retrieve a valid user from the TAI 
 * implementation and populate the request security context.
 * 
 * The method "onTAISecure" fires a TAIValidateRequest event; the set of principals returned by the
 * TAI handlers is completed with the user's groups when none were given, and roles are applied
 * through the {@link zero.core.security.util.RoleMapper} class.
 * 
 *
 */
public class TAISecurityHandler  {    
    private static final String CLASS_NAME = TAISecurityHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
    
    /**
     * Event handler method for the TAI secure event.  
     */
    public void onTAISecure() {
        Map<String, Object> returnedEventData = null;
        try {
            // Fire the TAI validation event
            returnedEventData = EventEngine.fire("TAIValidateRequest", null);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onTAISecure", "unexpected.exception.firing.tai.event.error", new Object[]{"TAIValidateRequest"}, e);
            }
            // The cause is only logged here. The thrown exception carries neither message nor
            // cause.
            throw new RuntimeException();
        }  
        populateSubjectInfo(returnedEventData);
    }
    
    /**
     * Take the given set of principals and populate the security context for the user.
     * 
     * @param eventData Map of event data
     */
    private void populateSubjectInfo(Map<String, Object> eventData) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "populateSubjectInfo");
        }    
        String endUserName = null;
    	Subject userSubject = new Subject();
        
        // Without this key no subject is built and TokenService is not called.
        Set<Principal> authenticatedPrincipals = (Set<Principal>)eventData.get("taiValidatedSetOfPrincipals");
        if (authenticatedPrincipals != null) {
            boolean includeGroup = false;
            
            // Determine the username; the user's principal may stand before or after the groups.
            for (Principal principal: authenticatedPrincipals) {
                if (principal instanceof Group) {
                    includeGroup = true;
                } else if (principal instanceof Principal) {
                    endUserName = ((Principal)principal).getName();
                }  
            }

            
            // If no group principals were given, add the user's groups from the UserService
            if (!includeGroup) {
                // The user service is consulted only when the event supplied no group principals.
                UserService userService = UserServiceFactory.getUserService();
                try {
                    Set<Principal> groupPrincipals = userService.getUser(endUserName);
                    // The groups are added to the set returned by the event, so that set must be
                    // mutable.
                    authenticatedPrincipals.addAll(groupPrincipals);
                    
                } catch (UserServiceException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        // A lookup failure is only logged. Processing continues without the user's
                        // groups.
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "populateSubjectInfo", "unexpected.user.service.exception.error", e);
                    }
                }
            }

            // Add any roles that will be mapped
            RoleMapper.getRoles(endUserName, authenticatedPrincipals);
            
            // The principals go into a fresh Subject, and the user name, possibly null, is added
            // as a public credential.
            userSubject.getPrincipals().addAll(authenticatedPrincipals);
            userSubject.getPublicCredentials().add(endUserName);
            // TokenService is reached only when the event returned principals.
            TokenService.populateSubjectInfo(userSubject);
         }
        
         if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "populateSubjectInfo");
        } 
    }
}
