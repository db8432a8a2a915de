/*
 * Checks a user name and password against the user service and, on commit, copies the returned
 * principals and the user name into the JAAS Subject. login fills the fields, commit reads them
 * when the inherited authenticated flag is true, and abort clears them, so commit depends on login
 * having run first.
 */
package zero.core.security;

import java.security.Principal;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.util.RoleMapper;

/**
 * User Name and password Based Login Module that uses the Role Mapper.
 */
public class UserNamePasswordBasedLoginModule extends AbstractLoginModule {
	private static final String CLASS_NAME = UserNamePasswordBasedLoginModule.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Filled by login, read by commit and cleared by abort.
	 */
	private String username = null;
	private String password = null;
	private Set<Principal> principals;


	/**
	 * Add the principals to the Subject and the username as a public credential.
	 */
	public boolean commit() throws LoginException {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "commit", "authenticated->" + authenticated);
		if (authenticated) {
			// A read-only Subject cannot take principals, so commit fails with a LoginException
			// rather than silently skipping them.
			if (subject.isReadOnly()) {
				throw new LoginException("Subject is read-only");
			}
			// Use a role mapper to map the principals
			RoleMapper.getRoles(username, principals);

			subject.getPrincipals().addAll(principals);
			// The user name as the only public credential is what TokenService.populateSubjectInfo
			// publishes as the remote user.
			subject.getPublicCredentials().add(username);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "commit", "adding principals and credentials for remote user [" + username + "]");
			}

			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, "commit", true);
			return true;
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "commit", false);
		return false;

	}

	/*
	 * (non-Javadoc) Clean up on abort Specific to this login module
	 */
	public boolean abort() throws LoginException {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "abort", "authenticated->" + authenticated);
		// The fields are cleared before delegating, so a failed attempt leaves no credentials in
		// this module.
		username = null;
		password = null;
		principals = null;
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "abort");
		return super.abort();
	}

	/*
	 * (non-Javadoc) Nothing to clean up here; always reports success.
	 */
	public boolean logout() throws LoginException {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "logout", "authenticated->" + authenticated);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "logout", true);
		// Nothing is removed from the Subject here.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.core.security.AbstractLoginModule#login(java.lang.String, char[])
	 */
	protected boolean login(String user, char[] pwd) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "protected login", "validate user:" + user + " and password");

		// Now Validate
		UserService us = UserServiceFactory.getUserService();

		this.username = user;
		// The password is kept as a String in a field until abort clears it.
		this.password = String.valueOf(pwd);

		boolean valid = false;

		try {
			principals = us.login(username, password);
			// Login succeeds only when the user service returns at least one principal; an empty
			// set means rejection.
			valid = principals.size() > 0;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "protected login", "returned from User Service:" + principals + " number of principals: " + principals.size());
			}
		} catch (UserServiceException e) {
			// A UserServiceException is logged and login returns false.
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, "protected login", "unexpected.user.service.exception.error", e);
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "protected login", "valid : " + valid);
		return valid;
	}

}
