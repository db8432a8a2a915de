package zero.core.webtools.user;

import java.security.Principal;
import zero.core.security.Group;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.security.userservice.User;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.userservice.UserServiceSPI;

/**
 * The UserServiceWrapper class is a wrapper for the UserService class in the
 * security package.
 */
public class UserServiceWrapper {
	
	private static final String CLASS_NAME = 
		UserServiceWrapper.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(
			CLASS_NAME, "zero.core.webtools.user.resource.messages");

	
	/** The user service instance */
	private static final UserServiceSPI userService = 
		(UserServiceSPI) UserServiceFactory.getUserService();
	
	/**
	 * Simple utility class holding a user's name and groups.
	 */
	public static class UserProfile {
		/** the user's name */
		private String name;

		/**
		 * comma separated list of groups or roles user is associated with
		 */
		private String groups;

		/** Constructor */
		public UserProfile(String name, String groups) {
			this.name = name;
			this.groups = groups;
		}

		/** @return the groups */
		public String getGroups() {
			return groups;
		}

		/** @return the name */
		public String getName() {
			return name;
		}
	}

	/**
	 * Get the list of users.
	 * 
	 * @return a map with a "timestamp" and the list of users under "items".
	 */
	public static Map listUsers() {
		if( logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "listUsers");
		}
		Map<String,Object> resultSet = new HashMap<String,Object>();
		resultSet.put("timestamp", System.currentTimeMillis());
		List<UserProfile> listUser = new ArrayList<UserProfile>();

		// If the service throws, "items" still holds whatever users were collected before the
		// failure, possibly none.
		try {

			Set users = userService.listUsers();
			Iterator iter = users.iterator();

			while (iter.hasNext()) {
				// returns user and groups associated with this user
				User currentUser = ((User) iter.next());

				// get the name of the user principal
				String user = currentUser.getUserPrincipal().getName();

				Set groups = currentUser.getGroupPrincipals();
				Iterator groupsIter = groups.iterator();
				// Group names are joined with ", ", for example "admin, dev".
				StringBuilder groupList = new StringBuilder();
				while (groupsIter.hasNext()) {
					Group group = (Group) groupsIter.next();
					String groupName = group.getName();
					if ( groupList.length() > 0 ) {
						groupList.append(", ");
					}
					groupList.append(groupName);
				}

				listUser.add(new UserProfile(user, groupList.toString()));
			}

		} catch (UserServiceException e) {
			if( logger.isLoggable(Level.FINE) ) {
				logger.logp(Level.FINE, CLASS_NAME, "listUsers", "failed to get list of users", e);
			}
		}
		if( logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "listUsers", listUser);
		}
		resultSet.put("items", listUser);
		return resultSet;
	}

	/**
	 * Add a new user.
	 *
	 * @param username
	 * @param password
	 * @param groups
	 *            , comma separated list of groups if more than 1
	 * @return true if successful, false otherwise
	 */
	public static boolean addUser(String username, String password,
			String groups) {
		
		if( logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "addUser user=[" + username + "] groups [" + groups + "]");
		}
		// This local lookup shadows the static userService for this method only.
		UserServiceSPI userService = (UserServiceSPI) UserServiceFactory
				.getUserService();

		boolean success = false;

		try {
			// A null groups string throws NullPointerException, which is not caught here. The
			// split is on "," without trimming, so "admin, dev" from listUsers gives "admin" and "
			// dev".
			String[] splitGroups = groups.split(",");
			success = userService.addUser(username, password, splitGroups);

		} catch (UserServiceException e) {
			if( logger.isLoggable(Level.FINE) ) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "addUser", 
						"failed to add user: " + username, e);
			}
		}
		if( logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "addUser", Boolean.valueOf(success));
		}
		return success;
	}

	/**
	 * Update an existing user.
	 *
	 * @param username
	 * @param password
	 * @param groups
	 *            , comma separated list of groups if more than 1
	 * @return true if successful, false otherwise
	 */
	public static boolean updateUser(String username, String password,
			String groups) {
		boolean success = false;
		if( logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "updateUser user=[" + username + "] groups [" + groups + "]");
		}

		try {
			// The split is on "," without trimming, so "admin, dev" gives "admin" and " dev". A
			// null groups string throws outside the catch.
			String[] splitGroups = groups.split(",");
			success = userService.updateUser(username, password, splitGroups);

		} catch (UserServiceException e) {
			if( logger.isLoggable(Level.FINE) ) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "updateUser", 
						"failed to update user: " + username, e);
			}
		}
		if( logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "updateUser", Boolean.valueOf(success));
		}
		return success;
	}


	/**
	 * Delete a user.
	 * 
	 * @param username
	 * @return True if successful, false otherwise
	 */
	public static boolean deleteUser(String username) {
		if( logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "deleteUser", username );
		}
		boolean success = false;

		try {
			success = userService.deleteUser(username);

		} catch (UserServiceException e) {
			if( logger.isLoggable(Level.FINE) ) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "deleteUser", 
						"failed to delete user: " + username, e);
			}
		}

		if( logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "deleteUser", Boolean.valueOf(success));
		}
		return success;
	}

	/**
	 * Get the user and associated groups for the given username.
	 * 
	 * @param username
	 * @return the user and associated groups for the given username
	 */
	public static UserProfile getUser(String username) {
		if( logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getUser", username );
		}

		UserProfile profile = null;
		try {
			// Group principals become the comma list. Any other principal is taken as the user
			// name, so if there are several, the last one iterated wins.
			Set<Principal> principals = userService.getUser(username);
			String userName = "";
			StringBuilder groupList = new StringBuilder();
			for (Principal principal : principals) {
				if (principal instanceof Group) {
					if ( groupList.length() > 0) {
						groupList.append(", ");
					}
					groupList.append(principal.getName());
				} else {
					userName = principal.getName();
				}
			}
			// An empty principal set still yields a profile with "" as both name and groups. Null
			// is returned only when the service throws.
			profile = new UserProfile(userName, groupList.toString());
		} catch (UserServiceException e) {
			if( logger.isLoggable(Level.FINE) ) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getUser", 
						"failed to get user: " + username, e);
			}
		}
		if( logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getUser", profile );
		}
		return profile;
	}
	
	/**
	 * Check whether a user with the given username exists.
	 *
	 * @param username
	 * @return true if the user exists, false otherwise
	 */
	public static boolean isUser(String username) {
		if( logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "isUser", username );
		}
		boolean exists = false;
		try {
			Set<Principal> principals = userService.getUser(username);
			// The user exists if the service returned any principal at all. A service failure
			// reports false.
			exists = !principals.isEmpty();
		} catch (UserServiceException e) {
			if( logger.isLoggable(Level.FINE) ) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "isUser", "failed to find user: " + username , e );
			}
		}
		
		if( logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "isUser", Boolean.valueOf(exists));
		}
		return exists;
	}		

}
