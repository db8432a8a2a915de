package zero.core.security.relying.party.impl;

import java.io.Serializable;

import zero.core.context.GlobalContext;
import zero.core.security.relying.party.SessionContext;
import zero.core.security.relying.party.security.handler.Constants;
import zero.core.utils.URIUtils;

/**
 * Stores authentication data in the user's authenticationStore of the Global Context.
 * 
 *
 */
public class SessionContextImpl implements SessionContext,Serializable {
    /**
     * The authentication session this context belongs to.
     */
    private String _authSession = null;
    
    public static final long serialVersionUID = 1L;
    
    /**
     * Name used by the framework to identify the content of the user store used by this session context.
     */
    public static final String authenticationStore = "authenticationStore";

    /**
     * Object Constructor
     * @param authSession the authorisation session associated with this object.
     */
    public SessionContextImpl(String authSession) {
		this._authSession = authSession;
	}

    /**
     * Function to return global attribute
     * @param <T>
     * @param attribute The name of the attribute to be retrieved.
     * @return The value of the requested attribute.
     */
    @Override
    public <T> T retrieveAttribute(String attribute) {
    					
        // Global attributes live directly under the user's authenticationStore, sharing the
        // namespace with per-session subtrees; an attribute named like a session id would collide.
        String url = "/user/authenticationStore/" + attribute;
        T result = (T) GlobalContext.zget(url,null);
        return result;
    }
	
	 /**
     * Function to return session specific attribute
     * @param <T>
     * @param authSession the authorisation session associated with the object.
     * @param attribute The name of the attribute to be retrieved.
     * @return The value of the requested attribute, or null if no session is given.
     */
	@Override
	 public <T> T retrieveAttribute(String authSession, String attribute) {   					 
			if(authSession != null){
				 // Example: session "abc" and attribute "nonce" map to
				 // "/user/authenticationStore/abc/nonce".
				 String url = "/user/authenticationStore/"+authSession+"/"+attribute;
		        T result = (T) GlobalContext.zget(url,null);
		        return result;
			}
			// A null session yields null, the same as a missing attribute.
			return null;
    }

    /**
     * Function to store a global attribute
     * @param <T> 
     * @param attribute the attribute to be stored
     * @param value the value to be set
     * @return 0
     */
    public <T> int storeAttribute(String attribute, T value) {
        String url = "/user/authenticationStore/" + attribute;
        GlobalContext.zput(url,value);
        return 0;
    }
	 
	
	 /**
     * Function to store a session specific attribute
     * @param <T> 
     * @param authSession the authorisation session associated with this object.
     * @param attribute the attribute to be stored
     * @param value the value to be set
     * @return 0 on success, 1 if no session is given
     */
	@Override
	public <T> int storeAttribute(String authSession, String attribute,T value) {
	    if(authSession != null){
		    String url = "/user/authenticationStore/"+authSession+"/"+attribute;
		    GlobalContext.zput(url,value);
		    return 0;
	    }
	    // A null session stores nothing and reports 1; callers must check the code to notice.
	    return 1;
	}

    /**
     * Checks if a particular attribute exists in the User Store
     * @param attribute The attribute to be checked.
     * @return true if attribute exists, else false.
     */
    @Override
    public boolean attributeExists(String attribute) {
        String gcUrl = "/user/authenticationStore/" + attribute;	
		return GlobalContext.zcontains(gcUrl);
		
	}
	
	 /**
     * Checks if a particular attribute exists in the User Store
     * @param authSession the authorisation session associated with this object.
     * @param attribute The attribute to be checked.
     * @return true if attribute exists, else false.
     */	
	 @Override
	public boolean attributeExists(String authSession,String attribute) {
	     if(authSession == null){
	         // A null session never has attributes, which also makes the session-specific delete a
	         // no-op for null.
	         return false;
	     }
	     String gcUrl = "/user/authenticationStore/"+authSession+"/" + attribute;	
		 return GlobalContext.zcontains(gcUrl);
		
	}

    /**
     * Function used to get protected resource.
     * @return the protected resource
     */
    public String getProtectedResource() {
        // Read with the session id given at construction; a context built with a null session
        // looks up whatever path the Constants helper builds for null.
        return (String) GlobalContext.zget(Constants.getProtectedResourceUri(_authSession),null);
    }



    /**
     * Function used to set protected resource.
     * @param protectedResource the protected resource to be set
     * @return String protected resource
     */
    public String setProtectedResource(String protectedResource) {
            // Uses zpost rather than zput, so the write semantics follow GlobalContext's post
            // operation for this key.
            GlobalContext.zpost(Constants.getProtectedResourceUri(_authSession),protectedResource);
            return protectedResource;
    }
    
    /**
     * Function retrieves the complete current request from the context, shows protocol, server, and port if deviating from default values
     * @return the address of the current request.
     */
    public String getCurrentRequestUrl() {
        String currentUrl = URIUtils.getRequestedUri(true);
        return currentUrl;
    }

    /**
     *deleteAttribute used to remove entries from authenticationStore.
     *@param attribute The attributes to be used to remove the entries.
    */
    @Override
    public void deleteAttribute(String attribute) {
        // The existence check avoids calling delete on a missing key; deleting an absent attribute
        // is a no-op.
        if(GlobalContext.zcontains("/user/authenticationStore/"+attribute)){
            GlobalContext.zdelete("/user/authenticationStore/"+attribute);
        }    
    }
	
	 /**
     *deleteAttribute used to remove entries from authenticationStore.
     * @param authSession the authorisation session associated with the object
     * @param attribute The attributes to be used to remove the entries.
    */
	 @Override
	 public void deleteAttribute(String authSession, String attribute) {
	     if(attributeExists(authSession, attribute)){
		 GlobalContext.zdelete("/user/authenticationStore/"+authSession+"/"+attribute);
	     }
	 }

    /**
     * Translates a relative path to an absolute path
     * @param path the relative path
     * @return the absolute path
     */
    @Override
    public String getRealPath(String path) {
        // Plain concatenation: the path needs its own leading separator, e.g. root "/srv/app" plus
        // "/conf" gives "/srv/app/conf".
        return ((String)GlobalContext.zget("/config/root"))+path;
    }
}
