/*
 * Enforces login for a request. An existing token is checked first, and basic credentials are
 * tried through TokenService.login only when the token yields no principals. When neither produces
 * a principal, a 401 response with a Basic challenge for the configured realm is rendered.
 */
package zero.core.security;

import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * Handler for a request that requires the user to be logged in. An existing
 * token is validated first; otherwise basic authentication is attempted, and
 * on failure a basic authentication challenge is sent.
 */
public class BasicSecurityHandler
{
	private static final String CLASS_NAME = BasicSecurityHandler.class.getCanonicalName();

	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
	
	private final static String REALM_STRING = "Basic realm=\"";

    private final static String AUTH_CHALLENGE_HEADER = "WWW-Authenticate";
    
	public void onBasicSecure()
	{
		// Validate the existing token.
        Subject sub = TokenService.validateToken();
        if ( sub.getPrincipals().isEmpty() )
        {
        	// No valid token - use basic authentication.
        	sub = TokenService.login();
        	// A fresh basic login on a CSRF-protected resource answers with a temporary redirect
        	// to the prepared post-authentication URI instead of continuing.
        	if ( sub.getPrincipals().isEmpty() == false )
        	{
        		if ( CSRFProtectorInternals.currentResourceIsCSRFProtected() )
        		{
        			String safeLoc = CSRFProtectorInternals.preparePostSuccessAuthURI();
            		GlobalContext.zput("/request/status", HttpURLConnection.HTTP_MOVED_TEMP);
            		GlobalContext.zput("/request/headers/out/Location", CSRFProtectorInternals.finalizePostSuccessAuthURI(safeLoc)); 
            		GlobalContext.zput("/request/view", "error");
                	ViewEngine.render();
        		}
        	}
        }
        // Checked again on the result of either path, so the challenge is sent only when both the
        // token and basic login fail.
        if ( sub.getPrincipals().isEmpty() )
        	handleFailedTokenValidation();        
	}
	
	private void handleFailedTokenValidation()
	{
		if( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLASS_NAME, "handleFailedTokenValidation");
		}
		
		GlobalContext.zput("/request/status", HttpURLConnection.HTTP_UNAUTHORIZED);
		// Falls back to "Secure Area" when no realm is configured; for example, realm Shop gives
		// the header value Basic realm="Shop".
		String realm = (String) GlobalContext.zget("/config/security/realm","Secure Area");
		GlobalContext.zput("/request/headers/out/" + AUTH_CHALLENGE_HEADER, REALM_STRING + realm + "\"");
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
		
		if( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLASS_NAME, "handleFailedTokenValidation");
		}
	}
}
