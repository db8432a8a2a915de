/*
 * Runs one step of relying-party authentication for a session. On the first step, when the stored
 * state is Initializing, it builds a policy from the configured token types and required or
 * optional claims. It asks for a new protocol handler with that policy, wires in callbacks and
 * stores the handler under the session's handler URI. On later steps it loads the stored handler
 * instead. Either way, it then passes the current request headers and parameters to the handler's
 * authenticate.
 */
package zero.core.security.relying.party.security.handler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.relying.party.AuthProtocolHandler;
import zero.core.security.relying.party.impl.DispatchCallbackHandler;
import zero.core.security.relying.party.impl.GCUtils;
import zero.core.security.relying.party.impl.RelyingPartyEnablerImpl;
import zero.core.security.relying.party.impl.ResultCallbackHandler;
import zero.core.security.relying.party.impl.SessionContextImpl;
import zero.util.MapStack;

public class Invoker {
   
    /**
     * One static dispatch callback is shared by every session's handler; result callbacks and
     * session contexts are created per session.
     */
    private static DispatchCallbackHandler dispatchCallback = new DispatchCallbackHandler();
    private static final String CLASS_NAME = Invoker.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(
	    CLASS_NAME,
	    "zero.core.security.relying.party.resource.messages");
    
    /**
     * Falls back to an empty MapStack when no properties are configured, so a missing property
     * gives null rather than an exception.
     */
    private static final String getProperty(String propertyName) {
	String result = null;
	MapStack<String, Object> mapStack = (MapStack<String, Object>)
		GlobalContext.zget("/config/properties",
			new MapStack<String, Object>(0));
	
	result = (String)(mapStack.get(propertyName));
	return result;
    }

    /**
     * For a property value "email name" this returns ["email", "name"]; it returns null when the
     * property is unset. The list comes from Arrays.asList, so it is fixed-size.
     */
    private static List<String> getClaimsList(String claimType) {
	
	List<String> strLst = null;
	
	String str = getProperty(claimType);
	if (str != null) {
	    strLst = Arrays.asList(str.split(Constants.CLAIMSSEPARATOR));
	}
	
	return strLst;
    }
    
    public static final void invoke(String authSession) {
	
	if (logger.isLoggable(Level.FINER)) {
	    logger.entering(CLASS_NAME, "invoke");
	}
	
	// Check for the protocol handler for this session
	AuthProtocolHandler proto = null;

	// Precondition: the state must already be stored for this session, for example by
	// handleInitialRequest, because equals is called on it directly.
	String authState = (String) GlobalContext
		.zget(Constants.getAuthenticationStateUri(authSession));
	
	if (authState.equals(Constants.INITIAL_AUTHENTICATION_STATE)) {
	    List<String> tokenTypes = (List<String>) GlobalContext
		    .zget(Constants.APPLICATION_TOKEN_TYPES_URI, null);
	    // Without configured token types no handler is created, so proto stays null and
	    // authenticate is skipped below.
	    if (tokenTypes != null) {
		HashMap<String, List<String>> policy = new HashMap<String, List<String>>();
		policy.put("TokenTypes", tokenTypes);

		// Get the incoming request headers
		HashMap<String,String> incomingHdrs = (HashMap<String,String>)
			GlobalContext.zget("/request/headers/in", null);

		// Include the user agent in the createNewSession request
		String userAgent = null;
		// The user agent stays null when no request headers are available.
		if (incomingHdrs != null ) {
		    userAgent = incomingHdrs.get(Constants.USER_AGENT_HEADER_NAME);
		}
		
		// Obtain claims from the configuration properties and add to the policy
		List<String> tmp = getClaimsList("RequiredClaims");
				
		// Claim entries are added to the policy only when the matching property is set, so the
		// policy may hold only TokenTypes.
		if (tmp != null)
		    policy.put("RequiredClaims", tmp);
		
		tmp = getClaimsList("OptionalClaims");
		
		if (tmp != null)
		    policy.put("OptionalClaims", tmp);
		
		proto = new RelyingPartyEnablerImpl().createNewSession(userAgent, policy);

		if (proto != null) {
		    // The session id and callbacks are set before the handler is stored, so later steps
		    // retrieve a fully wired handler.
		    proto.setSessionId(authSession);

		    SessionContextImpl sCtxt = new SessionContextImpl(authSession);
		    ResultCallbackHandler resCallback = new ResultCallbackHandler(authSession);
		    proto.registerCallbacks(resCallback, dispatchCallback, sCtxt);
		    
		    // Store the protocol handler on the server
		    GlobalContext.zput(
			    Constants.getProtocolHandlerUri(authSession),
			    proto);
		} else {
		    if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "invoke",
				"No protocol handlers found ");
		    }
		}

	    } else if (logger.isLoggable(Level.FINE)) {
		logger.logp(Level.FINE, CLASS_NAME, "invoke",
			"No Authentication Token Types Specified");
	    }
	} else {
	    // Handler has been initialized. So retrieve the saved handler.
	    proto = (AuthProtocolHandler) GlobalContext
		    .zget(Constants.getProtocolHandlerUri(authSession));
	}

	// Invoke the authentication protocol action
	// CallbackHandlers are invoked on completion
	
	Map<String, String[]> paramsMap = GCUtils.getRequestParams();
	    
	Map<String, String> hdrsMap = (Map<String, String>)
		GlobalContext.zget("/request/headers/in", null);
	
	// proto is null when no handler was created or stored; the request then proceeds without any
	// protocol action.
	if (proto != null) {
	    proto.authenticate(hdrsMap, paramsMap);
	}

	if (logger.isLoggable(Level.FINER)) {
	    logger.exiting(CLASS_NAME, "invoke");
	}
    }
}
