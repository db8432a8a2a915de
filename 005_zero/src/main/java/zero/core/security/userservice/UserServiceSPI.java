package zero.core.security.userservice;

import java.util.Set;

/**
 * Adds write operations to UserService. The command-line tool requires this interface for create
 * and update.
 */
public interface UserServiceSPI extends UserService {
    /**
     * Add a user
     * 
     * @param username
     * @param password
     * @param groups
     * @return true if user was created in the user registry.
     * @throws UserServiceException
     */
    public boolean addUser(String username, String password, String[] groups) throws UserServiceException;

    /**
     * Update user password
     * 
     * @param username
     * @param newPassword
     * @param groups
     * @return true if password change succeeded
     * @throws UserServiceException
     */
    public boolean updateUser(String username, String newPassword, String[] groups) throws UserServiceException;
    
    /**
     * List users in the user registry.
     * 
     * @return Set of users.
     * @throws UserServiceException
     */
    public Set<User> listUsers() throws UserServiceException;
    
    /**
     * delete the user by username
     * 
     * @param username
     * @throws UserServiceException
     */
    public boolean deleteUser(String username) throws UserServiceException;
}
