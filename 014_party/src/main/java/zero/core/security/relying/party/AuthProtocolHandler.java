package zero.core.security.relying.party;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import zero.core.security.relying.party.tokens.RPClaimType;

/**
 * Interface to be realized to authenticate the user/ request with a backend identity system.
 *
 */
public abstract class AuthProtocolHandler implements Serializable {
    /**
     * Name of the query parameter that carries the session id on redirect locations.
     */
    public static final String AUTH_SESSION_PARAM = "authsession";
    
    private String _sessionId = null;
    
    /**
     * 
     * @return code passed to the registered ResultCallback instance to identify this session
     */
    public String getSessionId() {
        return _sessionId;
    }
    
    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }
    
    /**
     * Called by the session controller to register a result and a dispatch callback instance and a session context instance for this authentication session.
     * These can be invoked and used by the implementation to return a result and perform redirections.
     * @param rc the {@link ResultCallback} instance to be used return a result to the session controller.
     * @param dc the {@link DispatchCallback} instance to be used for redirections and forwardings.
     * @param sc the {@link SessionContext} instance to be used to store data associated with this authentication session.
     */
    public abstract void registerCallbacks(ResultCallback rc, DispatchCallback dc, SessionContext sc);
    
    /**
     * Starts the authentication process with the given parameter maps.
     * Performed asynchronously, i.e., possibly redirections might occur and the callback methods might be invoked AFTER this method returns.
     * 
     * @param requestHeaders the HTTP headers of the request to derive authentication data from
     * @param requestParams the HTTP parameters of the request to derive authentication data from
     */
    public abstract void authenticate(Map<String,String> requestHeaders, Map<String,String[]> requestParams);
    
    /**
     * Method to set the required claims.
     * 
     * @param lst the list of required claims
     */
    public abstract void setRequiredClaims(List<RPClaimType> lst);
    
    /**
     * Method to set the optional claims.
     * @param lst the list of optional claims
     */
    public abstract void setOptionalClaims(List<RPClaimType> lst);
    
    /**
     * Method to return the required claims.
     * 
     * @return the list of required claims.
     */
    public abstract List<RPClaimType> getRequiredClaims();
    
    /**
     * Method to return the optional claims.
     * @return the list of optional claims.
     */
    public abstract List<RPClaimType> getOptionalClaims();
    
    /**
     * Initializes the protocol handler
     * @param config The configuration details that this handler requires to initialize itself.
     */
    public static void init(Map<String,Object> config) {
        
    }
    
    /**
     * Getter function for token Name
     * @return The token name
     */
    public static String getTokenName() {
        // Handlers are expected to hide this static with their own; the enabler looks it up by
        // reflection and matches the returned name against requested token types.
        return null;
    }
    
    /**
     * Adds the authorisation session to the redirect url.
     * @param location The location to be redirected
     * @return the redirected address with the authorisation session appended to it.
     */
    public String addAuthSessionToLocation(String location) {
        String result = null;
        
        URI uri = null;
        try {
            // A location that is not a valid URI is returned unchanged, with no session parameter
            // added.
            uri = new URI(location);
        } catch (URISyntaxException exc1) {
            result = location;
        }
        if (uri == null) {
            return result;
        }
        
        // The query is taken from the parsed URI, so a fragment is not counted as part of the
        // query; the parameter is inserted before the fragment, if any.
        int hashIdx = location.indexOf('#');
        String base = hashIdx == -1 ? location : location.substring(0, hashIdx);
        String fragment = hashIdx == -1 ? "" : location.substring(hashIdx);
        String queryStr = uri.getQuery();
        if (queryStr == null) {
            // Example: "/app/page" with session id "abc" becomes "/app/page?authsession=abc".
            result = base + "?" + AUTH_SESSION_PARAM + "=" + getSessionId() + fragment;
        } else {
            // Only a parameter named exactly "authsession" counts as already present.
            if (("&" + queryStr).indexOf("&" + AUTH_SESSION_PARAM + "=") == -1) {
                result = base + "&" + AUTH_SESSION_PARAM + "=" + getSessionId() + fragment;
            } else {
                result = location;
            }
        }
        // When the query already contains the parameter, the original location is returned.
        return result;
    }
}
