package zero.core.security.relying.party.openid;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;

/**
 * User service for OpenID logins: any non-null name is accepted and gets the user principal plus
 * the VALID_OPENID_USER group.
 */
public class OpenIDUserService implements UserService {

	private static final String CLASS_NAME = OpenIDUserService.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.security.relying.party.resource.messages");

	/**
	 * Gets the user object and its associated roles
	 * 
	 * @param username
	 * @return Set of principals.
	 * @throws UserServiceException
	 *             if encountered problems while retrieving user and role
	 *             information.
	 */
	public Set<Principal> getUser(String username) throws UserServiceException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getUser", username);
		}
		if (username == null) {
			// A null name yields an empty, immutable set instead of an exception.
			return Collections.emptySet();
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getUser",
					"return default set of principals containing just user");
		}
		return getPrincipalSet(username);
	}

	/**
	 * Returns the user object and its associated roles. The credential is
	 * not checked.
	 * 
	 * @param username
	 * @param passwd
	 *            credential
	 * @return Set of principals.
	 * @throws UserServiceException
	 *             if encountered problems while retrieving user and role
	 *             information.
	 */
	public Set<Principal> login(String username, String passwd)
			throws UserServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "login", username);
		}
		if (username == null) {
			return Collections.emptySet();
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "login",
					"return default set of principals containing just user");
		}
		return getPrincipalSet(username);

	}

	/**
	 * Returns a new mutable set on each call, so callers may add role principals to it.
	 */
	private Set<Principal> getPrincipalSet(String username) {
		PrincipalImpl impl = new PrincipalImpl(username);
		Set<Principal> rpUserSet = new HashSet<Principal>();
		rpUserSet.add(new GroupImpl("VALID_OPENID_USER"));
		rpUserSet.add(impl);
		return rpUserSet;
	}
}
