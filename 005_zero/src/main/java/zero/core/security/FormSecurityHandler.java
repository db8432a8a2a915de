/*
 * Validates the request's token through TokenService and, when the resulting subject has no
 * principals, answers with a 302 redirect to the form login page that carries the originally
 * requested URI, then renders the error view as the body.
 */
package zero.core.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class FormSecurityHandler {
    private static final String CLASS_NAME = FormSecurityHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    public void onFormSecure() {
        Subject sub = TokenService.validateToken();
        
        // An empty principal set counts as failed validation; otherwise the method returns without
        // touching the response.
        if (sub.getPrincipals().isEmpty())
            handleFailedTokenValidation();
    }

    private void handleFailedTokenValidation() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "handleFailedTokenValidation");

        GlobalContext.zput("/request/status", javax.servlet.http.HttpServletResponse.SC_FOUND); // 302 redirect

        // With CSRF protection on for this resource and strong protection configured, this yields
        // the global post-login fallback instead of the requested URI.
        String origUri = CSRFProtectorInternals.preparePostSuccessAuthURI();

        // URLEncode the URI.
        try {
            // Encoding stops the target's own query and '&' characters merging into the login
            // query string; if encoding fails, the unencoded URI is used.
            origUri = URLEncoder.encode(origUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "handleFailedTokenValidation", "cannot.encode.original.uri.error", e);
        }

        // Falls back to "/login.html" when no login page is configured.
        String loginLoc = (String) GlobalContext.zget("/config/security/formLoginPage", "/login.html");

        // Redirect to the login page, passing the original URI as the post-login target
        String newLoc = URIUtils.getAbsoluteUri(loginLoc) + "?postLoginTargetURI=" + origUri;
        GlobalContext.zput("/request/headers/out/Location", newLoc);
              
        GlobalContext.zput("/request/view", "error");
        ViewEngine.render();
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "handleFailedTokenValidation");
        }
    }
}
