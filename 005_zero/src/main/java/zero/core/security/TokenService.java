/*
 * Authenticates requests and publishes the result. validateToken and logout fire an event named
 * after the configured token type through EventEngine. login runs a JAAS LoginContext built from
 * configured names, and then attachToken fires the attach event. The validate and login paths call
 * populateSubjectInfo, which sorts the Subject's principals and publishes them, with the remote
 * user, under /request/subject in GlobalContext. CSRF state is created, checked and deleted along
 * with the token. All methods are static and keep no fields, so they share state only through
 * GlobalContext.
 */
package zero.core.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.util.RoleMapper;

/**
 * This contains the code to drive the validation of the token against the HttpServletRequest and for the attachment of the token against the
 * Authentication (JAAS) mechanism.
 */
public class TokenService {
	private static final String CLASS_NAME = TokenService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	public static final void populateSubjectInfo(Subject subject) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "populateSubjectInfo", subject);
		// The four lists are published even when subject is null, so populateSubjectInfo(null)
		// writes four empty lists and leaves any earlier remoteUser value in place.
		List<String> roleNames = new ArrayList<String>();
		List<String> userNames = new ArrayList<String>();
		List<String> remoteCodePrincipalNames = new ArrayList<String>();
		List<String> groupNames = new ArrayList<String>();
		if (subject != null) {
			Set<Principal> principals = subject.getPrincipals();
			for (Principal principal : principals) {
				// The order of the checks decides the bucket: a Role is counted only as a role,
				// and any principal that is not a Role, Group or CodePrincipal is counted as a
				// user name.
				if (principal instanceof Role) {
					roleNames.add(principal.getName());
				} else if (principal instanceof Group) {
					groupNames.add(principal.getName());
				} else if (principal instanceof CodePrincipal) {
					remoteCodePrincipalNames.add(principal.getName());
				} else {
					userNames.add(principal.getName());
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "added roles ->" + roleNames);
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "added groups ->" + groupNames);
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "added users ->" + userNames);
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "added code principals ->" + remoteCodePrincipalNames);
			}
			Set<Object> creds = subject.getPublicCredentials();
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "credentials ->" + creds);
			}
			// remoteUser is written only when there is exactly one public credential and it is a
			// String; with zero or two credentials the earlier value stays.
			if (creds.size() == 1) {
				Object cred = creds.iterator().next();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "cred ->" + cred);
				}
				if (cred instanceof String) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "adding credential for remote user");
					}
					GlobalContext.zput("/request/subject/remoteUser", (String) cred);
				}
			}
		}
		// The lists are published as unmodifiable views, so readers of the context cannot change
		// them.
		GlobalContext.zput("/request/subject/roles", Collections.unmodifiableList(roleNames));
		GlobalContext.zput("/request/subject/users", Collections.unmodifiableList(userNames));
		GlobalContext.zput("/request/subject/groups", Collections.unmodifiableList(groupNames));
		GlobalContext.zput("/request/subject/remoteCodePrincipals", Collections.unmodifiableList(remoteCodePrincipalNames));

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "populateSubjectInfo");
	}

	/**
	 * This validates the token against the incoming HttpServletRequest.
	 */
	public static final Subject validateToken() {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "validateToken");

		// The event name is the token type with "Validate" appended; for token type X the event
		// fired is "XValidate".
		String tokenType = (String) GlobalContext.zget("/config/security/token/tokenType");
		String username = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnedEventData = (Map<String, Object>) EventEngine.fire(tokenType + "Validate", null, new OneDispatcher());
			// If the event throws, or returns a map without "username", username stays null and
			// the method returns an empty, writable Subject.
			username = (String) returnedEventData.get("username");
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validateToken", "VALIDATE_TOKEN_ERROR", e);
		}

		Subject sub = new Subject();
		if (username != null) {
			// Get the user service
			UserService us = UserServiceFactory.getUserService();
			try {
				// The user service supplies the principals, the role mapper runs on them, and the
				// user name becomes the single public credential, so populateSubjectInfo later
				// publishes it as the remote user.
				Set<Principal> principals = us.getUser(username);
				// Map the roles
				RoleMapper.getRoles(username, principals);

				sub.getPrincipals().addAll(principals);
				sub.getPublicCredentials().add(username);

				// CSRF
				boolean isvalid = CSRFProtectorInternals.validateToken();
				// The CSRF principal is added only when the request's CSRF token validates.
				if (isvalid) {
					sub.getPrincipals().add(CSRFProtectorInternals.getCSRFPrincipal());
				}
				// The Subject is made read-only only on success; after a UserServiceException it
				// stays writable with whatever was already added, and populateSubjectInfo still
				// publishes it.
				sub.setReadOnly();
			} catch (UserServiceException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validateToken", "unexpected.user.service.exception.error", e);
			}
			populateSubjectInfo(sub);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "validateToken", sub);
		// Return the subject
		return sub;
	}

	/**
	 * This requests the JAAS functionality to log the user into the system.
	 */
	public static final Subject login() {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "login");
		Subject subject;

		try {
			String handlerStr = getCallbackHandler();
			@SuppressWarnings("unchecked")
			Class handlerClass = Class.forName(handlerStr, true, TokenService.class.getClassLoader());
			CallbackHandler handler = (CallbackHandler) handlerClass.newInstance();
			subject = login(handler);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login", "CONTEXT_CREATE_ERROR", e);
			// null signals a setup failure, unlike the empty Subject that login(handler) returns
			// for rejected credentials.
			subject = null;
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "login", subject);

		return subject;
	}

	/**
	 * This performs the login action.
	 */
	public static final Subject login(CallbackHandler handler) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "login", handler);
		LoginContext lc = null;

		// Initialize the JAAS config
		JAASConfig.initialize();
		try {

			String authService = getAuthService();

			// The LoginContext is looked up by the configured JAAS configuration name; any failure
			// here returns null before a login is attempted.
			lc = new LoginContext(authService, handler);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login", "CONTEXT_CREATE_ERROR", e);
			// This will be null. Which means that we have an issue.
			return null;
		}

		Subject subject = null;

		try {
			// The subject info is published before attachToken runs, so a failed attach must undo
			// the published info in the catch block.
			lc.login();
			subject = lc.getSubject();
			populateSubjectInfo(subject);

			// Now add the token....
			attachToken(subject);

		} catch (LoginException le) {
			// Failed to login
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Failed to login", le);
			// subject is non-null here only if lc.login succeeded and attachToken then threw.
			// populateSubjectInfo(null) clears the lists but not remoteUser, so remoteUser is
			// reset separately.
			if (subject != null) {
				// The token attach failed after the subject info was published.
				populateSubjectInfo(null);
				GlobalContext.zput("/request/subject/remoteUser", null);
			}
			// Rejected credentials give an empty Subject rather than null.
			subject = new Subject();
		}

		// Set the subject to read only
		subject.setReadOnly();

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "login", subject);
		// Return the subject.
		return subject;
	}

	/**
	 * This requests the current token be logged out from the system.
	 * 
	 * @return String
	 */
	public static final String logout() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "logout");

		String tokenType = (String) GlobalContext.zget("/config/security/token/tokenType");
		String username = null;

		// Request to logout
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnedEventData = (Map<String, Object>) EventEngine.fire(tokenType + "Logout", null, new OneDispatcher());
			username = (String) returnedEventData.get("username");

			// CSRF
			CSRFProtectorInternals.deleteCredential();

		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logout", "VALIDATE_TOKEN_ERROR", e);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "logout");

		return username;
	}

	/**
	 * This attaches the token information to the Subject after successful authentication.
	 * 
	 * @param subject
	 * @throws LoginException
	 */
	public static final void attachToken(Subject subject) throws LoginException {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "attachToken", subject);

		// Get the public credentials
		Set<Object> creds = subject.getPublicCredentials();
		// With no public credential the method only logs a warning and returns normally, so the
		// login succeeds with no token attached and no CSRF principal.
		if (creds.isEmpty()) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "attachToken", "NO_PUBLIC_CREDENTIAL");
		} else {
			// Get the user name
			String username = (String) creds.toArray()[0];
			// The user name is the first element of the credential set's array; with several
			// credentials, which one is taken depends on the set's order.
			String tokenType = (String) GlobalContext.zget("/config/security/token/tokenType");

			// Fire the attach event
			try {
				Map<String, Object> instanceData = new HashMap<String, Object>();
				instanceData.put("username", username);
				EventEngine.fire(tokenType + "Attach", instanceData, new OneDispatcher());

				// CSRF
				CSRFProtectorInternals.attachNewCredential();
				subject.getPrincipals().add(CSRFProtectorInternals.getCSRFPrincipal());

			} catch (Exception e) {
				// Any failure in the event or the CSRF step is rethrown as a LoginException with
				// the original cause, which login(handler) catches to roll back.
				LoginException le = new LoginException("Failed to attach the token");
				le.initCause(e);
				throw le;
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "attachToken");
	}

	/**
	 * Locates the authentication service implementation.
	 * 
	 * @return String
	 */
	private static final String getAuthService() {
		// Names the JAAS configuration entry that login(handler) passes to LoginContext.
		return (String) GlobalContext.zget("/config/security/jaas/configName");
	}

	/**
	 * Get the callback handling mechanism
	 * 
	 * @return String
	 */
	private final static String getCallbackHandler() {
		return (String) GlobalContext.zget("/config/security/jaas/callbackHandler");
	}

	/**
	 * Set the configured cache control header.
	 */
	public static final void setCacheControlHeader() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "setCacheControlHeader");
		@SuppressWarnings("unchecked")
		List<String> cacheControlList = (List<String>) GlobalContext.zget("/config/security/cacheControl");
		// The configured list is copied as is into the outgoing Cache-Control header path.
		GlobalContext.zput("/request/headers/out/Cache-Control", cacheControlList);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "setCacheControlHeader");
	}

}
