package zero.security.example.openid;

import java.security.Principal;
import zero.core.security.Group;
import java.util.Set;

import zero.core.security.GroupImpl;
import zero.core.security.relying.party.openid.OpenIDUserService;
import zero.core.security.userservice.UserServiceException;

public class ExampleUserService extends OpenIDUserService
{
	/**
	 * One shared instance is added to every non-empty set returned, so all users share this group
	 * object.
	 */
	private static final Group DW_GROUP = new GroupImpl("DWExampleGroup");

	@Override
	public Set<Principal> getUser(String userId)
	throws UserServiceException
	{
		Set<Principal> pSet = super.getUser(userId);
		
		// An empty set means no user was found; adding the group would turn it into a non-empty
		// result.
		if (pSet.isEmpty() == false)
		{
			pSet.add(DW_GROUP);
		}
		return pSet;
	}

	/**
	 * Add the DW_GROUP Group authority to the set for the user
	 * 
	 * @param userId an fq_openid
	 * 
	 * @return a Set of Group and user Principals.
	 * 
	 */
	@Override
	public Set<Principal> login(String userId, String ignored)
	throws UserServiceException
	{
		// The second argument is forwarded unchanged; this class adds the group only after the
		// parent returns a non-empty set.
		Set<Principal> pSet = super.login(userId, ignored);
		
		if (pSet.isEmpty() == false)
		{
			pSet.add(DW_GROUP);
		}
		return pSet;
	}	
}
