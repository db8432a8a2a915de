/*
 * Handles an OpenID login request, branching on the request method held in the global context. A
 * POST with a known auth session first records where the user goes after login. It then passes the
 * request headers and parameters to the protocol handler stored for that session, unless the
 * current token already holds principals, in which case the request is treated as concurrent. Any
 * other method either starts a new auth session rooted at the application's absolute "/" URI or
 * resets the session's existing handler. A POST with no session or no stored handler renders the
 * error view with status 500.
 */
package zero.core.security.relying.party.openid;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.security.relying.party.AuthProtocolHandler;
import zero.core.security.relying.party.impl.GCUtils;
import zero.core.security.relying.party.openid.joid.OpenIDProtocolHandler;
import zero.core.security.relying.party.security.handler.Constants;
import zero.core.security.relying.party.security.handler.Invoker;
import zero.core.security.relying.party.security.handler.RPSecurityHandler;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class OpenIDBasedLoginHandler {

	private static final String CLASS_NAME = OpenIDBasedLoginHandler.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.security.relying.party.resource.messages");

	public void onSecure() {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onSecure");
		}

		// Only an exact "POST" takes the first branch; any other method, including a null value,
		// is handled as a GET.
		String requestMethod = (String) GlobalContext.zget("/request/method");
		// If this is a post
		if ("POST".equals(requestMethod)) {
			String authSession = RPSecurityHandler.getAuthSession();

			if (authSession != null) {
				@SuppressWarnings("unchecked")
				List<String> postLoginTargetURIList = (List<String>) GlobalContext
						.zget("/request/params/postLoginTargetURI#*");
				// Only the first postLoginTargetURI value is used; when the parameter is absent,
				// the stored post-login URIs are left as they were.
				if (postLoginTargetURIList != null) {
					String postLoginTargetURI = postLoginTargetURIList.get(0);
					if (!postLoginTargetURI.startsWith("http://")
							&& !postLoginTargetURI.startsWith("https://")) {
						GlobalContext.zput(
								Constants.getProtectedResourceUri(authSession),
								URIUtils.getAbsoluteUri(postLoginTargetURI,
										false));
						GlobalContext.zput(
								Constants.getCsrfFallbackUri(authSession),
								URIUtils.getAbsoluteUri(postLoginTargetURI,
										false));
					} else if (isLocalHost(postLoginTargetURI)) {
						// For an absolute local target the protected resource keeps the URI as
						// given, while the CSRF fallback gets the form returned by
						// preparePostSuccessAuthURI.
						GlobalContext.zput(
								Constants.getProtectedResourceUri(authSession),
								postLoginTargetURI);
						GlobalContext.zput(Constants
								.getCsrfFallbackUri(authSession),
								CSRFProtectorInternals
										.preparePostSuccessAuthURI(postLoginTargetURI));
					}
				}

				// Check to see if there is an existing token
				Subject sub = TokenService.validateToken();
				// No principals on the validated token means the user is not signed in yet, so the
				// OpenID exchange continues; otherwise the request goes to the concurrent-request
				// handling.
				if (sub.getPrincipals().isEmpty()) {
					// Obtain protocol handler
					AuthProtocolHandler openIDHandler = (AuthProtocolHandler) GlobalContext
							.zget(Constants.getProtocolHandlerUri(authSession),
									null);
					if (openIDHandler != null) {
						openIDHandler.authenticate(
								GCUtils.makeMap("/request/headers/in"),
								GCUtils.getRequestParams());
					} else {
						returnInternalError(authSession);
					}
				} else {
					RPSecurityHandler.handleConcurrentRequest(authSession);
				}
			} else {
				// With no auth session there is no RP state to remove, so null is passed.
				returnInternalError(null);
			}
		} else {
			String authSession = RPSecurityHandler.getAuthSession();
			if (authSession == null) {
				// new Auth session
				authSession = RPSecurityHandler.handleInitialRequest(URIUtils
						.getAbsoluteUri("/", false));
				Invoker.invoke(authSession);
			} else {
				OpenIDProtocolHandler openIDHandler = (OpenIDProtocolHandler) GlobalContext
						.zget(Constants.getProtocolHandlerUri(authSession),
								null);
				if (openIDHandler == null) {
					// If not, create a new Auth Session
					authSession = RPSecurityHandler
							.handleInitialRequest(URIUtils.getAbsoluteUri("/",
									false));
					if (logger.isLoggable(Level.INFO)) {
						logger.logp(Level.INFO, CLASS_NAME, "onSecure",
								"could.not.find.handler.session.info",
								new Object[] { authSession });
					}
					Invoker.invoke(authSession);
				} else {
					// If available reset the state
					openIDHandler.resetState();
					GlobalContext.zput("/request/method", "GET");
					// Ensure no-cache is set-up
					TokenService.setCacheControlHeader();
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onSecure");
		}
	}

	private static boolean isLocalHost(String target) {
		try {
			String targetHost = new URI(target).getHost();
			String localHost = new URI(URIUtils.getAbsoluteUri("/", false))
					.getHost();
			return targetHost != null && targetHost.equalsIgnoreCase(localHost);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Removes the session's RP state only when a session is known, then sets status 500 and
	 * renders the error view.
	 */
	private static void returnInternalError(String authSession) {
		if (authSession != null) {
			RPSecurityHandler.removeRPState(authSession);
		}
		GlobalContext.zput("/request/status", 500);
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
	}
}
