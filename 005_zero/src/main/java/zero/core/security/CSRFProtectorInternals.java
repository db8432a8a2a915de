package zero.core.security;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.utils.URIUtils;

/**
 * Token lifecycle and decision rules: creating, validating and deleting the token, and classifying
 * target URIs.
 */
public class CSRFProtectorInternals {
    private static final String CLASS_NAME = CSRFProtectorInternals.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");

    public static final String COOKIE_NAME_INSECURE = "pzerocsrfprotect";
    public static final String COOKIE_NAME_SECURE = "pzerocsrfprotectsec";

    public static final String TOKEN_PARAM_NAME = "Pzcsrf";
    public static final String TOKEN_HEADER_NAME = "Pzcsrf";

    // Alternate token header name, checked when the primary header is absent
    public static final String TOKEN_HEADER_NAME_ALTERNATE = "pzcsrf";

    private static final int KEY_SIZE_IN_BYTES = 16;
    private static final SecureRandom prng = new SecureRandom();
    private static final int ENCODING_RADIX = 36;

    /**
     * Retrieves the authenticator to be used for protecting resources.
     * @param uri
     *          The URI being authorized at the current time.
     * @return Return the authenticator if it should be included in the URI. 
     */
    public static final String getAuthenticator(URI uri) {
        // Returns null when no protection applies. Callers treat null as "leave the URI or form
        // unchanged".
        return doIncludeProtection(uri) ? (String) GlobalContext.zget("/user/_csrfToken") : null;
    }

    /**
     * Determines if CSRF protection should be included.
     * @param uri
     *          The URI being authorized at the current time. 
     * @return <code>true</code> if CSRF protection should be included, or
     * <code>false</code> otherwise.
     */
    public static final boolean doIncludeProtection(URI uri) {
        // precomputeToken is always true on this path, so the rules for precomputed form tokens
        // apply.
        return doIncludeProtection(uri, (String) GlobalContext.zget("/request/serverName"), (String) GlobalContext.zget("/request/scheme",""), true);
    }

    /**
     * Determines if CSRF protection should be included.  
     * @param uri
     *          The URI being authorized at the current time. 
     * @param selfServerName
     *          The host of the request. 
     * @param selfScheme
     *          The presentation protocol name of the request. 
     * @param precomputeToken
     *          Whether the token is being pre-computed (for FORM) or not.
     * @return <code>true</code> if CSRF protection should be included, or
     * <code>false</code> otherwise.
     */
    public static final boolean doIncludeProtection(URI uri, String selfServerName, String selfScheme, boolean precomputeToken) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "doIncludeProtection", new Object[] { uri, selfServerName, selfScheme, precomputeToken });
        }
        
        boolean returnValue = _doIncludeProtection(uri, selfServerName, selfScheme, precomputeToken);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "doIncludeProtection", returnValue);
        }
        return returnValue;
    }

    private static final boolean _doIncludeProtection(URI uri, String selfServerName, String selfScheme, boolean precomputeToken) {        
        boolean secureSelf = "https".equalsIgnoreCase(selfScheme);
        boolean isAuthenticatedRequest = (GlobalContext.zget("/request/subject/remoteUser") != null);

        // Unauthenticated requests run token validation once; a null remoteUser is cached in the
        // request so later calls skip it.
        if (!isAuthenticatedRequest 
           && !(boolean) GlobalContext.zget("/request/_csrfVerifiedUnuthenticatedRequest", false)) {
            // Determine if it's unauthenticated access to an unprotected resource
            // If we have a valid CSRF token from the request, and our subject has no principals,
            // then it is actually an authenticated user without the proper token (CSRF exception),
            // but we want to allow this resource to be accessed.
            // 
            // To avoid this check occuring every time this method is called, cache the result in
            // the request attributes.
            TokenService.validateToken(); // this will set the subject possibly (invalid or not)
            if (GlobalContext.zget("/request/subject/remoteUser") == null) {
                GlobalContext.zput("/request/_csrfVerifiedUnuthenticatedRequest", true);
            } else {
                // Validation produced a user, so the request is treated as authenticated for the
                // rest of this call.
                isAuthenticatedRequest = true;
            }
        }
        
        String csrfToken = (String) GlobalContext.zget("/user/_csrfToken");
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "_doIncludeProtection", "csrf token present: " + (csrfToken != null));
        
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "_doIncludeProtection", "subject: " + GlobalContext.zdump("/request/subject"));

        // No token is ever emitted without both a stored token and an authenticated user.
        if (csrfToken == null || !isAuthenticatedRequest) {
            return false;
        }
        
        // The server name is read from the context again here; the selfServerName argument is not
        // used.
        URITransition transitionType = classifyURI(uri, (String) GlobalContext.zget("/request/serverName"), secureSelf);

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "_doIncludeProtection", "transitionType " + transitionType);
        }
        
        // A secure token is placed only on secure-to-secure links, so it never travels over plain
        // http.
        if (precomputeToken) {
            if ((boolean) GlobalContext.zget("/user/_csrfTokenIsSecure", true)) {
                // csrf token is from a secure cookie or from a secure request, so put a token on urls that
                // come from a secure domain
                return transitionType == URITransition.SECURE_TO_SECURE;
            } else {
                // csrf token was from a non secure cookie and non secure request, so put token on any url
                // that does not go out of the context of the application
                return transitionType != URITransition.SECURE_TO_FOREIGN
                        && transitionType != URITransition.INSECURE_TO_FOREIGN;
            }
        } else if ((boolean) GlobalContext.zget("/user/_csrfTokenIsSecure", true)) {
            // csrf token is from a secure cookie or from a secure request, so only put a token on urls that
            // go from non secure to secure or secure to secure domains
            return transitionType == URITransition.INSECURE_TO_SECURE
                    || transitionType == URITransition.SECURE_TO_SECURE;
        } else {
            // csrf token was from a non secure cookie and non secure request, so put token on any url
            // that does not go out of the context of the application
            return transitionType != URITransition.SECURE_TO_FOREIGN
                    && transitionType != URITransition.INSECURE_TO_FOREIGN;
        }
    }

    // This enum represents the different possible transitions between different URIs
    enum URITransition {
        // Request URI is non-secure, landing URI is non-secure
        INSECURE_TO_INSECURE, 
        // Request URI is non-secure, landing URI is secure
        INSECURE_TO_SECURE,   
        // Request URI is secure, landing URI is secure
        SECURE_TO_SECURE,     
        // Request URI is secure, landing URI is non-secure
        SECURE_TO_INSECURE, 
        // Request URI is non-secure, landing URI is outside of the application
        INSECURE_TO_FOREIGN,
        // Request URI is secure, landing URI is outside of the application
        SECURE_TO_FOREIGN
    }

    /**
     * Returns the transition type of the URI given the servername and secureSelf of the current http request. 
     * @param uri
     *          The URI being authorized at the current time. 
     * @param currentServerName
     *          the server name of the current request.
     * @param currentSecure
     *          whether the current request is made over an ssl layer
     * @return <code>URITransition</code>
     */
    protected static final URITransition classifyURI(URI uri, String currentServerName, boolean currentSecure) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "classifyURI", new Object[] { uri, currentServerName, currentSecure });
        }

        URITransition returnValue = _classifyURI(uri, currentServerName, currentSecure);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "classifyURI", returnValue);
        }
        return returnValue;
    }

    private static final URITransition _classifyURI(URI uri, String currentServerName, boolean currentSecure) {
        // A relative URI inherits the security of the current request.
        boolean secureURL = uri.isAbsolute() ? "https".equalsIgnoreCase(uri.getScheme()) : currentSecure;
        URITransition foreignTransition = currentSecure ? URITransition.SECURE_TO_FOREIGN : URITransition.INSECURE_TO_FOREIGN;
        
        // Return foreign transition if the URI scheme is neither http nor https.
        if (uri.isAbsolute() && !uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https")) {
            return foreignTransition;
        }

        if (uri.getHost() != null) {
            // A null currentServerName makes every URI with a host foreign.
            if (!uri.getHost().equalsIgnoreCase(currentServerName)) {
                return foreignTransition;
            }

            int port = uri.getPort();
            
            // Foreign if the port does not match the configured port for the URI's scheme
            if (!secureURL && (port != -1 ? port : 80) != (Long) GlobalContext.zget("/config/http/port", 80L) 
                || secureURL && (port != -1 ? port : 443) != (Long) GlobalContext.zget("/config/https/port", 443L)) {
                return foreignTransition;
            }
        }

        String path = uri.getPath();
        // Absolute paths outside the context root are foreign. Relative paths always pass this
        // check.
        if (path != null && path.startsWith("/") && !path.startsWith((String) GlobalContext.zget("/config/contextRoot", ""))) {
            return foreignTransition;
        }

        // A bare "#frag" reference counts as foreign, so no token is added to it.
        if (uri.getFragment() != null && uri.getScheme() == null && uri.getHost() == null && uri.getPath() == null && uri.getQuery() == null) {
            return foreignTransition;
        }
        
        if (currentSecure  && secureURL) {
            return URITransition.SECURE_TO_SECURE;
        } else if (currentSecure && !secureURL) {
            return URITransition.SECURE_TO_INSECURE;
        } else if (!currentSecure && secureURL) {
            return URITransition.INSECURE_TO_SECURE;
        } else { // (!currentSecure  && !secureURL)
            return URITransition.INSECURE_TO_INSECURE;
        }
    }

    static final boolean validateToken() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "validateToken", (Object) GlobalContext.zget("/request/uri"));
        }
        
        boolean validatedToken = false;

        if (isCSRFEnabled()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrf enabled");
            }

            String storedCsrfToken = (String) GlobalContext.zget("/user/_csrfToken");

            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "validateToken", "stored csrf token present: " + (storedCsrfToken != null));

            if (storedCsrfToken == null) {
                if (logger.isLoggable(Level.WARNING))
                    logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "no.csrf.secret.stored.for.request.warning", new Object[] { GlobalContext.zget("/request/uri")});
            } else {
                String csrfAuthenticator = null;
                // first check for the token in the request header
                //http headers are case-insensitive, but the QueryParameter is case sensitive
                csrfAuthenticator = (String) GlobalContext.zget("/request/headers/in/" + TOKEN_HEADER_NAME);

                // look for alternate name as well
                if (csrfAuthenticator == null) {
                    csrfAuthenticator = (String) GlobalContext.zget("/request/headers/in/" + TOKEN_HEADER_NAME_ALTERNATE);
                }
    
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrfAuthenticator header present: " + (csrfAuthenticator != null));
    
                // check the request parameter if csrf token was not in request header
                if (csrfAuthenticator == null) {
                    // The "#*" suffix returns all values. More than one value is rejected with a
                    // warning and leaves the token unset.
                    List<String> tokens = (List<String>) GlobalContext.zget("/request/params/" + TOKEN_PARAM_NAME + "#*", null);
                    if (tokens != null) {
                        if (tokens.size() == 1) {
                            csrfAuthenticator = tokens.get(0);
                        } else if (logger.isLoggable(Level.WARNING)) {
                            logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "request.contains.more.than.one.token.warning", new Object[] { GlobalContext.zget("/request/uri")});
                        }
                    }
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrfAuthenticator request param present: " + (csrfAuthenticator != null));
                }
                
    
                if (csrfAuthenticator == null) {
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "validateToken", "No CSRF token found");
                } else {
                    // Only an exact, case-sensitive match validates the token.
                    if (storedCsrfToken.equals(csrfAuthenticator)) {
                        validatedToken = true;
                    } else if (logger.isLoggable(Level.WARNING)) {
                        logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "csrf.token.mismatch.warning", new Object[] { GlobalContext.zget("/request/uri")});
                    }
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "validateToken", validatedToken);
        }

        return validatedToken;
    }

    public static final CodePrincipal getCSRFPrincipal() {
        return new CodePrincipal((String) GlobalContext.zget("/request/serverName"), (String) GlobalContext.zget("/config/contextRoot"));
    }

    public static final String preparePostSuccessAuthURI() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "preparePostSuccessAuthURI");
        }
        
        String redirectUri = URIUtils.getRequestedUri(true);
        if (currentResourceIsCSRFProtected()) {
            redirectUri = preparePostSuccessAuthURI4CSRFProtRsrc(redirectUri);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "preparePostSuccessAuthURI", redirectUri);
        }
        
        return redirectUri;
    }

    public static final String preparePostSuccessAuthURI(String resourceUri) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "preparePostSuccessAuthURI", resourceUri);
        }
        
        resourceUri = preparePostSuccessAuthURI4CSRFProtRsrc(resourceUri);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "preparePostSuccessAuthURI", resourceUri);
        }
        
        return resourceUri;
    }

    /**
     * With strong protection, the requested URI is discarded in favour of the configured fallback,
     * made absolute.
     */
    private static final String preparePostSuccessAuthURI4CSRFProtRsrc(String resourceUri) {
        // with strong csrf protection, redirect to the global post-login fallback location
        if ((Boolean) GlobalContext.zget("/config/security/token/enableStrongCsrfProtection")) {
            resourceUri = (String) GlobalContext.zget("/config/security/token/csrfGlobalPostLoginFallback");
            resourceUri= URIUtils.getAbsoluteUri(resourceUri, false);
        }
        return resourceUri;
    }

    public static final String finalizePostSuccessAuthURI(String resourceUri) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "finalizePostSuccessAuthURI", resourceUri);
        }
        
        // if we are not in the strong csrf protection model, adding the csrf token to the target uri
        if (!(Boolean) GlobalContext.zget("/config/security/token/enableStrongCsrfProtection")) {
            // In the weak model the token is carried on the redirect target itself.
            resourceUri = CSRFProtector.getProtectedUri(resourceUri);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "finalizePostSuccessAuthURI", resourceUri);
        }
        
        return resourceUri;
    }

    public static final boolean currentResourceIsCSRFProtected() {
        return isCSRFEnabled() && (boolean) GlobalContext.zget("/event/csrfProtect");
    }

    /**
     * Method to create a token and attach it to the request
     */
    static final void attachNewCredential() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "attachNewCredential", (Object) GlobalContext.zget("/request/uri"));
        }
        
        // Create a token and store it in the session and as a cookie.
        if (isCSRFEnabled()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS_NAME, "attachNewCredential", "CSRF protection enabled");
            }
            
            // 16 random bytes make a 128-bit secret. BigInteger is signed, so the base-36 string
            // may begin with '-'.
            byte[] secret = new byte[KEY_SIZE_IN_BYTES];
            synchronized (prng) {
                prng.nextBytes(secret);
            }

            // Token is a designated protectionToken
            String tokenString = new BigInteger(secret).toString(ENCODING_RADIX);
            GlobalContext.zput("/user/_csrfToken", tokenString);
            
            // If our cookie is defined as secure, or the request itself is secure, 
            // then save a secure token
            boolean isSecure = (isSecuredCookie() || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https")) ;
            GlobalContext.zput("/user/_csrfTokenIsSecure", isSecure);

            String csrfCookieName = isSecure ? COOKIE_NAME_SECURE : COOKIE_NAME_INSECURE;
            Cookie csrfCookie = new Cookie(csrfCookieName, tokenString);

            String contextRoot = (String) GlobalContext.zget("/config/contextRoot","");
            // An empty context root scopes the cookie to "/".
            csrfCookie.setPath("".equals(contextRoot) ? "/" : contextRoot);
            csrfCookie.setSecure(isSecure);
            
            List<Cookie> list = (List<Cookie>) GlobalContext.zget("/request/cookies/out", (List<Cookie>) null);
            // Assumes the outgoing cookie list already exists in the context; there is no null
            // default.
            list.add(csrfCookie);
            GlobalContext.zput("/request/cookies/out", list);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "attachNewCredential");
        }
    }

    /**
     * Method to delete an existing CSRF token
     */
    static final void deleteCredential() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "deleteCredential", (Object) GlobalContext.zget("/request/uri"));
        }
        
        // delete the credential
        GlobalContext.zdelete("/user/_csrfToken");

        List<Cookie> insecureCookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#" + CSRFProtectorInternals.COOKIE_NAME_INSECURE, Collections.<Cookie> emptyList());
        List<Cookie> secureCookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#" + CSRFProtectorInternals.COOKIE_NAME_SECURE, Collections.<Cookie> emptyList());

        List<Cookie> list = (List<Cookie>) GlobalContext.zget("/request/cookies/out", (List<Cookie>) null);

        String contextRoot = (String) GlobalContext.zget("/config/contextRoot", "");
        String path = "".equals(contextRoot) ? "/" : contextRoot;

        // Only the first cookie of each name is cleared, by re-sending it with an empty value and
        // the same path.
        if (!insecureCookies.isEmpty()) {
            deleteCookie(insecureCookies.get(0), list, false, path);
        }

        if (!secureCookies.isEmpty()) {
            deleteCookie(secureCookies.get(0), list, true, path);
        }
        
        GlobalContext.zput("/request/cookies/out", list);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "deleteCredential");
        }
    }

    private static final void deleteCookie(Cookie cookie, List<Cookie> outcookies, boolean isSecure, String path) {
        cookie.setValue("");
        cookie.setSecure(isSecure);
        cookie.setPath(path);

        outcookies.add(cookie);
    }

    private static boolean isSecuredCookie() {
        return (boolean) GlobalContext.zget("/config/security/token/securedCookie");
    }

    public static boolean isCSRFEnabled() {
        // Protection is on for any value except the empty string, including null.
        return !"".equals(GlobalContext.zget("/config/security/token/enableCsrfProtection"));
    }

    @SuppressWarnings("unused")
    private static String getCsrfGlobalPostLoginFallback() {
        return (String) GlobalContext.zget("/config/security/token/csrfGlobalPostLoginFallback");
    }
}
