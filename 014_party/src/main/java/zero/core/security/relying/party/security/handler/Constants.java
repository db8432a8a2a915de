/*
 * Builds the global-context keys where relying-party authentication keeps its configuration and
 * its per-session state. Each session's values live under "/user/<authSession>/...", so each auth
 * session gets its own entries.
 */
package zero.core.security.relying.party.security.handler;

public class Constants {

    public final static String APPLICATION_TOKEN_TYPES_URI = "/config/security/RP/tokenTypes";
    public final static String AUTH_HANDLERS_PARAMETERS_BASE_URI = "/config/security";
    public final static String RP_HANDLERS_URI = "/config/security/RP/protocolHandlers";

    /**
     * For authSession "abc" this returns "/user/abc/_originalURI"; the other getters follow the
     * same pattern with their own suffix.
     */
    public static final String getProtectedResourceUri(String authSession) {
        return "/user/" + authSession +"/_originalURI";
    }
    
    public static final String getAuthenticationStateUri(String authSession) {
        return "/user/" + authSession + "/_authenticationState";
    }
    
    public static final String getProtocolHandlerUri(String authSession) {
        return "/user/" + authSession + "/_protocolHandler";
    }
    
    public static final String getCsrfFallbackUri(String authSession) {
        return "/user/" + authSession + "/_csrfFallback";
    }

    /**
     * These are the values stored at the authentication-state URI; Invoker creates a new protocol
     * handler only while the state equals the initializing value.
     */
    public final static String INITIAL_AUTHENTICATION_STATE = "Initializing";
    public final static String PROCESSING_STATE = "Processing";
    
    /**
     * Splits a configured claims property into separate claim names.
     */
    public final static String CLAIMSSEPARATOR = " ";
    public final static String USER_AGENT_HEADER_NAME = "User-Agent";    
}
