/*
 * Adds Role principals to a principal set according to role mappings held in the global context.
 * For each role name listed in "/event/roles", a role is granted if the username appears in that
 * role's "users" list or if any principal's name appears in its "groups" list. Grants are gathered
 * in a map keyed by role name, so a role matched more than once is added only once. The set passed
 * in is changed in place, and nothing is returned.
 */
package zero.core.security.util;

import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.Role;

public class RoleMapper 
{
	private static final String CLASS_NAME = RoleMapper.class.getCanonicalName();
	
	/** Logger. */
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
	
	/**
	 * principals must accept addAll when any role matches, and it must be non-null whenever a role
	 * has a groups list.
	 */
	public static void getRoles(String username, Set<Principal> principals)
	{
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,  "getRoles", "username ->" + username + " principals ->" + principals);

		HashMap<String, Role> rolesToAdd = new HashMap<String, Role>();
		// A null or empty roles list leaves principals untouched.
		List<String> roles = (List<String>)GlobalContext.zget("/event/roles", null);
		if(roles != null && !roles.isEmpty())
		{
			for(String roleName : roles)
			{
				List<String> userRoleMap = (List<String>)GlobalContext.zget("/config/security/roles/" + roleName + "/users", null);
				// For example, role "admin" with users ["bob"] and username "bob" grants
				// Role("admin").
				if(userRoleMap!=null && userRoleMap.contains(username))
				{
					Role role = new Role(roleName);
					if(logger.isLoggable(Level.FINER))
						logger.entering(CLASS_NAME,  "getRoles", "adding role " + roleName + " after matching userRoleMap");
					rolesToAdd.put(roleName, role);
				}
				List<String> groupRoleMap = (List<String>)GlobalContext.zget("/config/security/roles/" + roleName + "/groups", null);
				if(groupRoleMap!=null)
				{
					// Only principals already in the set are checked here; roles found in this
					// call are not matched against group lists.
					for(Principal principal : principals)
					{
						if(groupRoleMap.contains(principal.getName()))
						{
							Role role = new Role(roleName);
							if(logger.isLoggable(Level.FINER))
								logger.entering(CLASS_NAME,  "getRoles", "adding role " + roleName + " after matching groupRoleMap entry " + principal.getName());
							rolesToAdd.put(roleName, role);
						}
					}
				}
			}
			// Roles are added after all loops end, so principals is not changed while it is being
			// iterated.
			if(!rolesToAdd.isEmpty())
				principals.addAll(rolesToAdd.values());
		}
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,  "getRoles", "principals ->" + principals);
		
	}
}
