/*
 * Authenticates a request through TokenService.login and lets it continue with status 200 when the
 * Subject has principals, or answers 401 with an SSOAuth challenge and the error view otherwise.
 * Both outcomes are protected methods, so a subclass can change them while onSecure keeps the
 * login and cache-control steps in order.
 */
package zero.core.security.sso;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.TokenService;
import zero.core.views.ViewEngine;

public class SSOLoginHandler {

	private static final String CLASS_NAME = 
		SSOLoginHandler.class.getCanonicalName();
	private static final Logger logger = 
		Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
	
	public void onSecure() {
		Subject sub = TokenService.login();
		TokenService.setCacheControlHeader();

		if (!sub.getPrincipals().isEmpty()) {
			handleAuthenticationSuccess(sub);
		}
		else {
			handleAuthenticationFailure();
		}
	}

	protected void handleAuthenticationSuccess(Subject sub) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "handleAuthenticationSuccess");
		}

		// cycle request as if its a normal request.  set status to OK
		GlobalContext.zput("/request/status", 200);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "handleAuthenticationSuccess");
		}
	}

	protected void handleAuthenticationFailure() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "handleAuthenticationFailure");
		}

		GlobalContext.zput("/request/status", 401);
		// The realm falls back to "Secure Area" when /config/security/realm is unset; realm
		// "Intranet" yields the header value SSOAuth realm="Intranet".
		String realm = (String)GlobalContext.zget("/config/security/realm", "Secure Area");
		GlobalContext.zput("/request/headers/out/WWW-Authenticate", "SSOAuth realm=\"" + realm + "\"");
		GlobalContext.zput("/request/view", "error");  // force error view
		ViewEngine.render();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "handleAuthenticationFailure");
		}
	}
}
