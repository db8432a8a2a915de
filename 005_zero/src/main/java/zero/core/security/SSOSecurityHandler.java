package zero.core.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * Handler for requests secured with SSO token authentication.
 *
 */
public class SSOSecurityHandler {
    private static final String CLASS_NAME = SSOSecurityHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Event handler method for the SSO secure event.  Validates the token and responds with 401
     * when the token yields no principals.
     */
    public void onSSOSecure() {
        // validateToken must not return null. A subject with no principals means the token failed.
        Subject sub = TokenService.validateToken();
        if (sub.getPrincipals().isEmpty()) {
            handleFailedTokenValidation();
        }
    }

    /**
     * Handle failed token validation.
     */
    private void handleFailedTokenValidation() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "handleFailedTokenValidation");
        }
        // The status, challenge header and view must all be set before render so the error view
        // sees them.
        GlobalContext.zput("/request/status", 401);
        // The realm defaults to "Secure Area", giving the header: SSOAuth realm="Secure Area".
        String realm = (String)GlobalContext.zget("/config/security/realm", "Secure Area");
        GlobalContext.zput("/request/headers/out/WWW-Authenticate", "SSOAuth realm=\""+realm+"\"");
        GlobalContext.zput("/request/view", "error");
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "handleFailedTokenValidation");
        }
    }
 
}
