package zero.core.security.relying.party.security.handler;

import java.security.SecureRandom;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.security.util.Base64;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class RPSecurityHandler {
    
    private static final String CLASS_NAME = RPSecurityHandler.class.getCanonicalName();
    
    private static final Logger logger = Logger.getLogger(
	    CLASS_NAME,
	    "zero.core.security.relying.party.resource.messages");
    
    /**
     * 15 bytes Base64-encode to exactly 20 characters with no '=' padding, since 15 is a multiple
     * of 3.
     */
    private static final int BYTE_ARRAY_SIZE = 15; 
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    
    private static final String getNextAuthSession() {
	
	byte[] genBytes = new byte[BYTE_ARRAY_SIZE];
	SECURE_RANDOM.nextBytes(genBytes);
	
	String randomID = new String(Base64.encode(genBytes));

	// Swapping '/' and '+' keeps the id usable as a URI path segment and a request parameter. It
	// also maps distinct byte values onto 'S' and 'P', slightly reducing the id space.
	randomID = randomID.replace('/', 'S');
	randomID = randomID.replace('+', 'P');
	
	return randomID;
    }
    
    /**
     * Only the first "authsession" request parameter counts, and any further values are ignored.
     */
    @SuppressWarnings("unchecked")
    public static final String getAuthSession() {
	
	String authSession = null;
	
	List<String> authSessionList = (List<String>)
		GlobalContext.zget("/request/params/authsession#*");
		
	if (authSessionList != null) {
	    authSession = authSessionList.get(0);
	}
	
	return authSession;
    }
    
    public void onRPSecure() {

	if (logger.isLoggable(Level.FINER)) {
	    logger.entering(CLASS_NAME, "onRPSecure");
	}

	// Check token validity
	Subject sub = TokenService.validateToken();

	// If the subject is not authorized
	if (sub.getPrincipals().isEmpty()) {
	    // An empty principal set means the token was not accepted, so authentication starts or
	    // continues.
	    handleFailedTokenValidation();
	} else {
	    String authSession = getAuthSession();
	    if (null != authSession) {
		// A valid token carrying an authsession means authentication has finished, so the stored
		// redirect target is used.
		handleConcurrentRequest(authSession);
	    }
	}

	if (logger.isLoggable(Level.FINER)) {
	    logger.exiting(CLASS_NAME, "onRPSecure");
	}
    }
    
    public void handleFailedTokenValidation() {
	
	if (logger.isLoggable(Level.FINER)) {
	    logger.entering(CLASS_NAME, "handleFailedTokenValidation");
	}
	
	String authSession = getAuthSession();
	
	if (null == authSession) {
	    
	    // Handle initial request
	    String protectedResource = URIUtils.getRequestedUri(true);

	    String csrfFallback = CSRFProtectorInternals.preparePostSuccessAuthURI();
	    // The generated id replaces the null one, so Invoker always receives a session id.
	    authSession = handleInitialRequest(protectedResource, csrfFallback);	    

	} else {
	    
	    // Authentication is already under way, mark it as processing
	    GlobalContext.zput(Constants.getAuthenticationStateUri(authSession),
			    Constants.PROCESSING_STATE);
	}

	// Invoke the authentication protocol action
	// CallbackHandlers are invoked on completion
	Invoker.invoke(authSession);

	if (logger.isLoggable(Level.FINER)) {
	    logger.exiting(CLASS_NAME, "handleFailedTokenValidation");
	}
    }
    
    /**
     * Removes every per-session key written by handleInitialRequest and Invoker.
     */
    public static void removeRPState(String authSession) {

	// Reset the authentication state
	GlobalContext.zdelete(
		Constants.getAuthenticationStateUri(authSession));

	// Delete the protocol handlers
	GlobalContext.zdelete(
		Constants.getProtocolHandlerUri(authSession));	

	// reset the originalURI and the redirection target
	GlobalContext.zdelete(Constants.getProtectedResourceUri(authSession));
	GlobalContext.zdelete(Constants.getCsrfFallbackUri(authSession));
    }
    
    public static void handleConcurrentRequest(String authSession) {
	
	// If the authsession is provided and the authentication is successful,
	// then the corresponding user's request will
	// have succeeded (or failed). Redirect to the appropriate landing
	// resource.
	String resourceToRedirectTo =
            (String) GlobalContext.zget(Constants.getCsrfFallbackUri(authSession));

	// ensure safe redirection target
	if (resourceToRedirectTo != null) {
            // The target is finalized before removeRPState deletes its stored copy.
            resourceToRedirectTo =
                    CSRFProtectorInternals.finalizePostSuccessAuthURI(resourceToRedirectTo);
	    
	    // clean up all RP state from the session storage
	    removeRPState(authSession);

	    if (logger.isLoggable(Level.FINER)) {
		logger.logp(Level.FINER, CLASS_NAME, "redirect",
			"redirecting to resource "+resourceToRedirectTo);
	    }

	    // The 302 status and Location header are set before rendering, so the view emits the
	    // redirect headers.
	    GlobalContext.zput("/request/status", 302);
	    GlobalContext.zput("/request/headers/out/Location", resourceToRedirectTo);

	    // The redirection has been set up. Now call the view engine to
	    // generate the response (headers) for redirection.
	    GlobalContext.zput("/request/view", "error");
	    ViewEngine.render();

	} else {
	    logger.log(Level.SEVERE, 
		new StringBuilder().append("No safe CSRF-redirection is defined for resource `` ")
				   .append((Object) GlobalContext.zget(Constants.getProtectedResourceUri(authSession)))
				   .append("''. ")
				   .append("This should never happen and might lead to a vulnerability " +
					   "to CSRF-attacks even if csrf-protection is enabled!!!")
				   .toString()
	    );
            // A missing fallback aborts the request instead of redirecting to an unchecked target.
            throw new RuntimeException();
	}
    }
    
    /**
     * Convenience method for calling
     * handleInitialRequest({@code protectedResource, protectedResource})
     * 
     * @param protectedResource
     *            the protected resource
     * @return the new authSession
     */
    public static String handleInitialRequest(String protectedResource) {
	return handleInitialRequest(protectedResource, protectedResource);
    }

    /**
     * Method called when a protected resource is detected during the initial
     * visit. Stores the original resource URI as well as the URI that should be
     * redirected to after successful termination. The former URI is used to
     * repair the request during the protocol roundtrip; the latter URI
     * generally differs for POST-requests, which are secured by XSRF-tokens.
     * 
     * @param protectedResource
     *            the protected resource URI
     * @param csrfFallback
     *            the redirection target after successful authentication
     * @return the authentication session identifier
     */
    public static String handleInitialRequest(String protectedResource,
	    String csrfFallback) {
	
	// Records the original URI, the redirect target and the initial state under the new id.
	// Invoker relies on that state being present.
	String authSession = getNextAuthSession();

	// Preserve the original resource for resumption after authentication
	GlobalContext.zput(Constants.getProtectedResourceUri(authSession),
		protectedResource);
	GlobalContext.zput(Constants.getCsrfFallbackUri(authSession),
		csrfFallback);
	GlobalContext.zput(Constants.getAuthenticationStateUri(authSession),
		Constants.INITIAL_AUTHENTICATION_STATE);

	return authSession;
    }
}
