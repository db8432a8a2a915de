/*
 * Completes a federated OpenID login. The event token's string value is treated as the user name.
 * Its principals come from the configured user service and pass through the role mapper, and a
 * read-only Subject carrying them is attached through TokenService. Whether or not that succeeds,
 * the response is then a 302 redirect to the event's protected resource after CSRF finalization.
 */
package zero.core.security.relying.party.openid;

import java.security.Principal;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.security.relying.party.tokens.RPSecurityToken;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.util.RoleMapper;
import zero.core.views.ViewEngine;

public class OpenidResolver {
	private static final String CLASS_NAME = OpenidResolver.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.security.relying.party.resource.messages");

	public void onResolveFederatedId() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onResolveFederatedId");
		}
		// A missing token is only logged; the redirect below still happens, without a signed-in
		// user.
		RPSecurityToken sToken = (RPSecurityToken) GlobalContext.zget(
				"/event/token", null);
		String protectedResource = (String) GlobalContext
				.zget("/event/protectedresource");

		// Create subject and attach token
		if (sToken != null) {
			String userName = sToken.getAsString();
			attachUserToken(userName);
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onResolveFederatedId",
						"No security token to resolve");
			}
		}

		// Redirect to the protectedResource
		protectedResource = CSRFProtectorInternals
				.finalizePostSuccessAuthURI(protectedResource);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "redirect",
					"redirecting to resource " + protectedResource);
		}
		// Status and Location header are set before the view renders, so the rendered response
		// carries the redirect.
		GlobalContext.zput("/request/status", 302);
		GlobalContext.zput("/request/headers/out/Location", protectedResource);
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onResolveFederatedId");
		}
	}

	/**
	 * Builds the subject in a fixed order: principals from the user service, passed to RoleMapper,
	 * added to the subject, then the user name as a public credential, then the token attached and
	 * subject info populated. setReadOnly comes last because a read-only Subject refuses further
	 * changes to its principal and credential sets. A null user name does nothing. User-service or
	 * login failures are only logged at FINE, so the caller still redirects.
	 */
	protected void attachUserToken(String username) {
		if (username != null) {
			try {
				UserService us = UserServiceFactory.getUserService();
				Subject sub = new Subject();
				Set<Principal> principals = us.getUser(username);
				RoleMapper.getRoles(username, principals);
				sub.getPrincipals().addAll(principals);
				sub.getPublicCredentials().add(username);
				TokenService.attachToken(sub);
				TokenService.populateSubjectInfo(sub);
				sub.setReadOnly();
			} catch (UserServiceException e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "attachUserToken",
							"failed to attach token");
				}
			} catch (LoginException e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "attachUserToken",
							"failed to attach token");
				}
			}
		}
	}
}
