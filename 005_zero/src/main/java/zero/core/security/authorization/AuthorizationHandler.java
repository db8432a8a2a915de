/*
 * Decides whether the current request may reach a protected resource, reading rule lists from
 * /event and the caller's identity from /request/subject in the global context. onAuthorize grants
 * access if any one check passes: the remoteUser URI token equals the principal, the groups rule
 * names ALL_AUTHENTICATED_USERS, a subject role or group is permitted, a subject group equals the
 * remoteGroup token, or the user is listed. A grant is then withdrawn when the resource is CSRF
 * protected and the subject lacks the CSRF code principal. Only a grant is written back, as
 * /event/isAuthorized, and a rule value that is present but not a List aborts with a
 * RuntimeException.
 */
package zero.core.security.authorization;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;

public class AuthorizationHandler {

	/**
	 * Marker group name; when it appears in the groups rule, the caller is granted whatever its
	 * own groups are.
	 */
	public static final String ALL_AUTHN_USERS = "ALL_AUTHENTICATED_USERS";

	private static final String CLASS_NAME = 
		AuthorizationHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
		"zero.core.security.resource.messages");
	
	/**
	 * Checks run in a fixed order and each one can only set authorized to true, so a later check
	 * never undoes an earlier grant; the CSRF step near the end is the only place it goes back to
	 * false.
	 */
	public void onAuthorize() {
		boolean authorized = false;
		// Both values may be absent; the equality test below needs both non-null, so two missing
		// users never count as a match.
		String  remoteUserInURI = 
			(String)GlobalContext.zget("/event/remoteUser", null);
		String  actualRemoteUser = 
			(String)GlobalContext.zget("/request/subject/remoteUser", null);

		// --------- authorize if remoteUser from uri token matches principal ---------

		if (remoteUserInURI != null && 
			actualRemoteUser != null && 
			remoteUserInURI.equals(actualRemoteUser)) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger,
					Level.FINE,
					CLASS_NAME,
					"onAuthorize",
					"Authorizing based upon remoteUser matching url token for remoteUser");
			}
			authorized = true;
		}

		// Empty defaults make a missing rule match nothing instead of failing.
		List<String> permittedRoles  = Collections.emptyList();
		List<String> permittedGroups = Collections.emptyList();
		List<String> permittedUsers  = Collections.emptyList();

		// --------- fetch list of roles allowed ---------

		Object roleObj = 
			GlobalContext.zget("/event/roles", null);
		// A present but non-List value is a malformed rule and stops the whole check through the
		// helper, which throws.
		if (roleObj != null) {
			if (roleObj instanceof List) {
				permittedRoles = (List<String>)roleObj;
			}
			else {
				throwExceptionForMissingRequiredProperty("The \"roles\" allowed access to path /request/path must be a list");
			}
		}

		// --------- fetch list of groups allowed ---------

		Object groupObj = 
			GlobalContext.zget("/event/groups", null);
		if (groupObj != null) {
			if (groupObj instanceof List) {
				permittedGroups = (List<String>)groupObj;
			}
			else {
				throwExceptionForMissingRequiredProperty("The \"groups\" allowed access to path /request/path must be a list");
			}
		}

		// --------- fetch list of users allowed ---------

		Object userObj = 
			GlobalContext.zget("/event/users", null);
		if (userObj != null) {
			if (userObj instanceof List) {
				permittedUsers = (List<String>)userObj;
			}
			else {
				throwExceptionForMissingRequiredProperty("The \"users\" allowed access to path /request/path must be a list");
			}
		}

		// --------- authorize for access to all authenticated users ---------

		if (permittedGroups.contains(ALL_AUTHN_USERS)) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger,
					Level.FINE,
					CLASS_NAME,
					"onAuthorize",
					"Authorizing due to all_authenticated_users case");
			}
			authorized = true;
		}

		// --------- fetch list of groups/roles from subject ---------

		List<String> usersGroups = (List<String>) 
			GlobalContext.zget("/request/subject/groups", Collections.<String>emptyList());
		List<String> usersRoles  = (List<String>) 
			GlobalContext.zget("/request/subject/roles", Collections.<String>emptyList());

		// --------- authorize if member of authorized role ---------

		for (String currentRole : usersRoles) {
			if (permittedRoles.contains(currentRole)) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger,
						Level.FINE,
						CLASS_NAME,
						"onAuthorize",
						"Authorizing because principal is a member of authorized role " + currentRole);
				}
				authorized = true;
				break;
			}
		}

		// --------- authorize if member of authorized group ---------

		if (!authorized) {
			String remoteGroupInURI = 
				(String)GlobalContext.zget("/event/remoteGroup", null);

			for (String currentGroup : usersGroups) {
				if (permittedGroups.contains(currentGroup)) {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger,
							Level.FINE,
							CLASS_NAME,
							"onAuthorize",
							"Authorizing because principal is a member of authorized group " + currentGroup);
					}
					authorized = true;
					break;
				}
				else if (remoteGroupInURI != null && 
					remoteGroupInURI.equals(currentGroup)) {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger,
							Level.FINE,
							CLASS_NAME,
							"onAuthorize",
							"Authorizing based upon group name matching value of URL token 'remoteGroup'." + currentGroup);
					}
					authorized = true;
					break;
				}
			}
		}

		// --------- authorize if authorized user ---------

		if (!authorized && permittedUsers.contains(actualRemoteUser)) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger,
					Level.FINE,
					CLASS_NAME,
					"onAuthorize",
					"Authorizing because principal is the permitted user " + actualRemoteUser);
			}
			authorized = true;
		}

		// --------- disallow authorization if resource is csrf protected and code principal is missing ---------

		if (authorized && CSRFProtectorInternals.currentResourceIsCSRFProtected()) {
			List<String> codePrincipals = (List<String>) 
				GlobalContext.zget("/request/subject/remoteCodePrincipals", Collections.<String>emptyList());								

			if (codePrincipals.contains(CSRFProtectorInternals.getCSRFPrincipal().getName())) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger,
						Level.FINE,
						CLASS_NAME,
						"onAuthorize",
						"Authorizing because csrf code principal exists ");
				}
				authorized = true;
			}
			else {
				// wasn't present.  no longer authorized.
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger,
						Level.FINE,
						CLASS_NAME,
						"onAuthorize",
						"Authorization for authorized user " + 
						actualRemoteUser + " denied because csrf " + 
						"code principal is missing yet resource is csrf protected ");
				}
				authorized = false;
			}
		}

		// --------- store outcome of authorization check in context ---------

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger,
				Level.FINE,
				CLASS_NAME,
				"onAuthorize",
				"setting event context isAuthorized " + authorized);
		}

		// A denial writes nothing, so /event/isAuthorized keeps whatever value it held before this
		// call.
		if (authorized) {
			GlobalContext.zput("/event/isAuthorized", authorized);
		}
	} 

	private static void throwExceptionForMissingRequiredProperty(String desc) {
		String msg = "Invalid authorization rule: " + desc;
		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "throwExceptionForMissingRequiredProperty", msg);
		throw new RuntimeException(msg);
	}
}
