/*
 * Completes a form login: TokenService.login builds a Subject, and a non-empty principal set sends
 * the caller on with a 302 redirect, while an empty one lets the request continue as a GET. The
 * redirect target comes from the postLoginTargetURI request parameter, passed through the CSRF
 * helper and kept on the application's own host; with no parameter it is the application root.
 */
package zero.core.security.form;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class FormBasedLoginHandler {

	private static final String CLASS_NAME = FormBasedLoginHandler.class.getCanonicalName();
	private static final Logger logger = 
		Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Cache-control headers are set whether or not the login succeeded.
	 */
	public void onSecure() {
		Subject sub = TokenService.login();
		TokenService.setCacheControlHeader();

		if (!sub.getPrincipals().isEmpty()) {
			handleAuthenticationSuccess(sub);
		}
		else {
			// set to GET to force display of login page
			GlobalContext.zput("/request/method", "GET");
		}
	}

	private void handleAuthenticationSuccess(Subject sub) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "handleAuthenticationSuccess");
		}

		// redirect to the post-login target
		GlobalContext.zput("/request/status", 302);

		String newLoc = (String) GlobalContext.zget("/request/params/postLoginTargetURI", null);

		if (newLoc != null) {
			newLoc = CSRFProtectorInternals.finalizePostSuccessAuthURI(newLoc);
			// already absolute URIs on the application's own host are used as given
			if (newLoc.startsWith("http://") || newLoc.startsWith("https://")) {
				if (isApplicationHost(newLoc)) {
					GlobalContext.zput("/request/headers/out/Location", newLoc);
				}
				else {
					GlobalContext.zput("/request/headers/out/Location", URIUtils.getAbsoluteUri("/", false));
				}
			}
			else {
				GlobalContext.zput("/request/headers/out/Location", URIUtils.getAbsoluteUri(newLoc, false));
			}
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "handleAuthenticationSuccess",  "Unable to determine postLoginTargetURI; default to root of application");
			}
			String applicationRootURI = URIUtils.getAbsoluteUri("/", false);
			GlobalContext.zput("/request/headers/out/Location", applicationRootURI);
		}

		GlobalContext.zput("/request/view", "error"); // dummy up for viewEngine
		ViewEngine.render();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "handleAuthenticationSuccess");
		}
	}

	/**
	 * Compares hosts case-insensitively against the host of the application root; a URI without a
	 * host, or one that does not parse, yields false.
	 */
	private static boolean isApplicationHost(String uri) {
		try {
			String targetHost = new URI(uri).getHost();
			String rootHost = new URI(URIUtils.getAbsoluteUri("/", false)).getHost();
			return targetHost != null && targetHost.equalsIgnoreCase(rootHost);
		}
		catch (URISyntaxException e) {
			return false;
		}
	}
}
