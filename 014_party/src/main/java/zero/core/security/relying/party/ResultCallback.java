package zero.core.security.relying.party;

import zero.core.security.relying.party.tokens.RPSecurityToken;

/**
 * Callback methods to handle application behavior with respect to authentication results.
 * 
 */
public interface ResultCallback {
    /**
     * Error code indicating authentication failure
     */
    public static final int RP_AUTHENTICATION_FAILURE = -1;
    
    /**
     * Error code indicating authentication process timed out
     */
    public static final int RP_AUTHENTICATION_TIMEOUT = -2;
    
    /**
     * Error code indicating some internal error
     */
    public static final int RP_AUTHENTICATION_INTERNAL_ERROR = -3;
    
    
    /**
     * Method called if authentication was successful.
     * @param protectedResource the resource the user wanted to access
     * @param authenticationResult the result obtained from the IdP
     * @return no return value specified
     */
    public abstract int handleSuccess(String protectedResource, RPSecurityToken authenticationResult);
    
    /**
     * Method to indicate failure in authentication.
     * @param errorcode value indicating error
     * @return no return value specified
     */
    public abstract int handleFailure(int errorcode);
    
    /**
     * Method to indicate failure in authentication with error cause.
     * @param errorcode value indicating error
     * @param ex error cause
     * @return no return value specified
     */
    public abstract int handleFailure(int errorcode, Throwable ex);

}
