package zero.core.security;

/**
 * Roles are used to assign application specific roles to an application resource.  Once assigned, 
 * the resource can be secured so only users with the assigned role can access the resource.  Users
 * with the assigned role can originate from multiple sources (e.g., group(s), real user(s)).
 * 
 * A Role is implemented as an instance of GroupImpl and must implement the marker Group interface.
 * 
 * CAUTION: Using Roles is an advanced concept for managing access to application specific resources.
 * This class does not facilitate the mapping between Groups, users, and Roles.
 * 
 */
public class Role extends GroupImpl {
    
    /**
     * The id stays fixed so serialized roles stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

	/**
     * Creates a new <code>Role</code> with a given name.
     * 
     * @param name  the role name
     */
    public Role(String name) {
        // The name is held by GroupImpl and returned by getName.
        super(name);
    }
    
    /**
     * Return a printable string representation of a Role object.
     * 
     * @return String
     */
    @Override
    public String toString() {
        // For example, a role named "admin" prints as "Role name: admin".
        return "Role name: "+getName();
    }
 
}
