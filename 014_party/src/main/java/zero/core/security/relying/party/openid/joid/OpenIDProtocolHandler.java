/*
 * Drives the OpenID relying-party exchange for one auth session as a small state machine whose
 * state lives in the session context under Open_ID_STATE, not in fields. The first authenticate
 * call moves a session with no state to INITIALSTATE and redirects to the configured login page;
 * later calls go through transitionState. From INITIALSTATE it turns the user's openid_url into a
 * provider redirect via the shared joid consumer and moves to REDIRECTED. From REDIRECTED it
 * verifies the provider's reply and reports an OpenIDToken to the result callback. Errors clear
 * the stored state before reporting a reason code, and registerCallbacks must run before any call
 * that reads or writes state.
 */
package zero.core.security.relying.party.openid.joid;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.verisign.joid.OpenIdException;
import org.verisign.joid.consumer.AuthenticationResult;
import org.verisign.joid.consumer.JoidConsumer;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.relying.party.AuthProtocolHandler;
import zero.core.security.relying.party.DispatchCallback;
import zero.core.security.relying.party.ResultCallback;
import zero.core.security.relying.party.SessionContext;
import zero.core.security.relying.party.tokens.RPClaimType;
import zero.core.utils.URIUtils;

public class OpenIDProtocolHandler extends AuthProtocolHandler {

	private static final long serialVersionUID = 1L;
	private static final String CLASS_NAME = OpenIDProtocolHandler.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * One consumer is shared by every handler instance and every session.
	 */
	private static JoidConsumer joidConsumer = new JoidConsumer();

	static boolean inited = false;

	/**
	 * The callbacks and session context are null until registerCallbacks runs; every state read or
	 * write goes through _sessionContext.
	 */
	private ResultCallback _resultCallback = null;
	private DispatchCallback _dispatchCallback = null;

	private SessionContext _sessionContext = null;
	/**
	 * Holds the last provider URL computed for this instance, returned by getRedirectionUrl.
	 */
	private String _redirUrl = null;

	/**
	 * NONE stands for "no state stored"; these codes double as the reason passed to the failure
	 * callback.
	 */
	public static final int NONE = -1;
	public static final int INITIALSTATE = 0;
	public static final int REDIRECTED = 1;
	public static final int AUTHENTICATED = 2;
	public static final int ERROR = 3;

	public final static String Open_ID_STATE = "openid/openidstate";

	public final static String OPENID_URL_PARAMETER_NAME = "openid_url";
	public final static String LOGIN_PAGE_ATTRIBUTE = "openidLoginPage";
	public final static String ALLOWED_OPENID_DOMAINS = "allowedOpenidDomains";

	/**
	 * Set only by init and shared by all instances. An empty domainList means every domain is
	 * allowed.
	 */
	private static String loginLoc = null;
	private static String allowedDomains = null;
	private static List<String> domainList = Collections.emptyList();

	public OpenIDProtocolHandler() {

	}

	@Override
	public void authenticate(Map<String, String> requestHeaders,
			Map<String, String[]> requestParams) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "authenticate", "Current state is "
					+ getCurrentState());
		}

		// First we need to check if we're on an initial state.
		int currentState = getCurrentState();
		// A missing login page setting throws before any state is stored, so the session stays at
		// NONE.
		if (currentState == NONE) {
			if (loginLoc == null) {
				throw new RuntimeException(
						"Missing required configuration parameter "
								+ LOGIN_PAGE_ATTRIBUTE);
			}
			setCurrentState(INITIALSTATE);
			// State is stored as INITIALSTATE before the redirect, so the request that comes back
			// from the login page is routed through transitionState.
			_dispatchCallback.redirect(addAuthSessionToLocation(URIUtils
					.getAbsoluteUri(loginLoc, false)));
		} else {
			transitionState(requestParams);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "authenticate");
		}
	}

	@Override
	public void registerCallbacks(ResultCallback resultCallback,
			DispatchCallback dispatchCallback, SessionContext store) {
		_resultCallback = resultCallback;
		_dispatchCallback = dispatchCallback;
		_sessionContext = store;
	}

	/**
	 * setCurrentState stores a boxed Integer, which is unboxed here; an absent attribute reads as
	 * NONE.
	 */
	public final int getCurrentState() {
		if (_sessionContext.attributeExists(getSessionId(), Open_ID_STATE)) {
			return (Integer) _sessionContext.retrieveAttribute(getSessionId(),
					Open_ID_STATE);
		}
		return NONE;
	}

	public final void setCurrentState(int newstate) {
		_sessionContext.storeAttribute(getSessionId(), Open_ID_STATE,
				Integer.valueOf(newstate));
	}

	public final SessionContext getsessionContext() {
		return _sessionContext;
	}

	/**
	 * Sets INITIALSTATE rather than deleting the attribute, so authenticate skips the login-page
	 * redirect and goes straight to redirectUserToOpenIDProvider.
	 */
	public void resetState() {
		setCurrentState(INITIALSTATE);
	}

	public void transitionState(Map<String, String[]> requestParams) {

		int currentState = getCurrentState();

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "transitionState",
					"currentState " + currentState);
		}
		// ERROR only rewrites itself; AUTHENTICATED and any other value do nothing.
		switch (currentState) {
		case INITIALSTATE:
			redirectUserToOpenIDProvider(requestParams);
			break;

		case REDIRECTED:
			handleIdpResponse(requestParams);
			break;
		case ERROR:
			setCurrentState(ERROR);
			break;
		}
	}

	public void redirectUserToOpenIDProvider(Map<String, String[]> requestParams) {
		String[] paramArray = requestParams.get(OPENID_URL_PARAMETER_NAME);
		URI claimedUri = null;
		if (paramArray != null) {
			// Only the first openid_url value is used.
			String claimedId = paramArray[0];
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME,
						"redirectUserToOpenIDProvider",
						"User supplied OpenID url is " + claimedId);
			}
			if (claimedId != null) {
				claimedId = claimedId.trim();
			}
			// A blank identifier sends the user back to the current request URI with the auth
			// session added, leaving the state at INITIALSTATE.
			if (claimedId == null || claimedId.length() == 0) {
				// the user did not specify any openid, retry
				String resource = (String) GlobalContext.zget("/request/uri");
				_dispatchCallback
						.redirect(addAuthSessionToLocation(URIUtils
								.getAbsoluteUri(resource, false)));
				return;
			}
			try {
				claimedUri = new URI(claimedId);
				if (claimedUri.getScheme() == null
						&& (!claimedId.toLowerCase().startsWith("http://") && !claimedId
								.toLowerCase().startsWith("https://"))) {
					claimedId = "http://" + claimedId;
					claimedUri = new URI(claimedId);
				}
				if (!checkAllowedDomains(claimedUri)) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME,
								"redirectUserToOpenIDProvider",
								"User supplied OpenID url is not in list of allowed domains");
					}
					// A host outside the allowed domains is reported with reason NONE, and the
					// stored state is cleared.
					Exception unsupportedEx = new UnsupportedOpenIDProviderException(
							"openID: " + claimedId);
					handleProtocolError(NONE, unsupportedEx);
					return;
				}
			} catch (URISyntaxException exc) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper
							.log(logger,
									Level.FINE,
									CLASS_NAME,
									"checkAllowedDomains",
									" URI syntax exception while parsing URI "
											+ claimedId, exc);
				}
				// An identifier that cannot be parsed is reported in the same way as a disallowed
				// domain.
				Exception unsupportedEx = new UnsupportedOpenIDProviderException(
						"openID: " + claimedId, exc);
				handleProtocolError(NONE, unsupportedEx);
				return;
			}

			// The provider returns the user to the protected resource.
			String returnToUrl = _sessionContext.getProtectedResource();
			try {
				_redirUrl = joidConsumer.getAuthUrl(claimedId,
						addAuthSessionToLocation(returnToUrl), returnToUrl);
			} catch (OpenIdException exc) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper
							.log(logger,
									Level.FINE,
									CLASS_NAME,
									"redirectUserToOpenIDProvider",
									"Exception while associating with Server ",
									exc);
				}
				handleProtocolError(ERROR, exc);
				return;
			}

			// REDIRECTED is stored before the redirect so the provider's reply is routed to
			// handleIdpResponse. A null URL is reported as ERROR without a cause.
			if (_redirUrl != null) {
				setCurrentState(REDIRECTED);
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME,
							"redirectUserToOpenIDProvider",
							"Redirecting User to the OpenID provider at "
									+ _redirUrl);
				}
				_dispatchCallback.redirect(_redirUrl);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME,
							"redirectUserToOpenIDProvider",
							"Joid Consumer returned null URL to redirect user to");
				}
				handleProtocolError(ERROR);
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME,
						"redirectUserToOpenIDProvider",
						"User input does not contain "
								+ OPENID_URL_PARAMETER_NAME
								+ ", redirect to login page");
			}
			// Without an openid_url parameter the user goes back to the login page, here without
			// the auth session added.
			setCurrentState(INITIALSTATE);
			_dispatchCallback.redirect(URIUtils.getAbsoluteUri(loginLoc, false));
		}
	}

	public String getRedirectionUrl() {
		return _redirUrl;
	}

	/**
	 * Keeps only the first value per key; for example {"openid.mode": ["id_res", "x"]} becomes
	 * {"openid.mode": "id_res"}.
	 */
	private static Map<String, String> flattenRequestParams(Map<String, String[]> originalParams) {
		Map<String, String> result = new HashMap<String, String>();
		Iterator<Map.Entry<String, String[]>> itrtr = originalParams.entrySet().iterator();
		while (itrtr.hasNext()) {
			Map.Entry<String, String[]> entry = itrtr.next();
			String key = entry.getKey();
			String value = entry.getValue()[0];
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Each of the three exceptions is reported as ERROR with its cause.
	 */
	public void handleIdpResponse(Map<String, String[]> requestParams) {
		AuthenticationResult result = null;
		try {
			result = (AuthenticationResult) joidConsumer
					.authenticate(flattenRequestParams(requestParams));
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "handleIdpResponse",
						"authentication with id provider result is ->" + result);
			}
		} catch (IOException ex1) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"handleIdpResponse",
						"IOException while authenticating user at server ",
						ex1);
			}
			handleProtocolError(ERROR, ex1);
			return;
		} catch (OpenIdException ex2) {

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"handleIdpResponse",
						"OpenIdException while authenticating user at server ",
						ex2);
			}
			handleProtocolError(ERROR, ex2);
			return;
		} catch (NoSuchAlgorithmException ex3) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"handleIdpResponse",
						"NoSuchAlgorithmException while authenticating user at server ",
						ex3);
			}
			handleProtocolError(ERROR, ex3);
			return;
		}

		// If we came this far, then the authentication was successful.
		String verifiedIdentity = result.getIdentity();
		// A verified identity goes to the success callback with the protected resource, and the
		// state is then deleted, so a later authenticate in the same session starts over at the
		// login page. A null identity is reported as NONE.
		if (verifiedIdentity != null) {

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "handleIdpResponse",
						" Verified identity is " + verifiedIdentity);
			}
			// Call the resultCallback's success handling with the retrieved
			// OpenID token.
			_resultCallback.handleSuccess(_sessionContext.getProtectedResource(), new OpenIDToken(
					verifiedIdentity));
			cleanupOpenIdState();

		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "handleIdpResponse",
						"Server returned a null identity");
			}
			handleProtocolError(NONE);
		}
	}

	/**
	 * Both overloads delete the stored state before calling the failure callback, so the callback
	 * sees a session with no OpenID state.
	 */
	public void handleProtocolError(int reason, Throwable rootCause) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "handleProtocolError",
					"Calling Failure handler (rootCause) in application for reason "
							+ reason);
		}
		cleanupOpenIdState();
		_resultCallback.handleFailure(reason, rootCause);
	}

	public void handleProtocolError(int reason) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "handleProtocolError",
					"Calling Failure handler in application for reason "
							+ reason);
		}
		cleanupOpenIdState();
		_resultCallback.handleFailure(reason);
	}

	public void cleanupOpenIdState() {
		_sessionContext.deleteAttribute(getSessionId(), Open_ID_STATE);
	}

	/**
	 * Claims are not used by this protocol; both getters return null.
	 */
	@Override
	public List<RPClaimType> getOptionalClaims() {
		return null;
	}

	@Override
	public List<RPClaimType> getRequiredClaims() {
		return null;
	}

	@Override
	public void setOptionalClaims(List<RPClaimType> optionalClaims) {
		// Optional claims are not applicable to OpenID
	}

	@Override
	public void setRequiredClaims(List<RPClaimType> requiredClaims) {
		// Required claims are not applicable to OpenID
	}

	/**
	 * OpenIDToken builds its token type URI from this name.
	 */
	public static String getTokenName() {
		return "openID";
	}

	/**
	 * Only keys that are present overwrite the static settings, and the allowed-domains value is
	 * cast to a list of strings unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static void init(Map<String, Object> initParams) {
		if (initParams.containsKey(LOGIN_PAGE_ATTRIBUTE)) {
			loginLoc = (String) initParams.get(LOGIN_PAGE_ATTRIBUTE);
		}
		if (initParams.containsKey(ALLOWED_OPENID_DOMAINS)) {
			domainList = (List<String>) initParams.get(ALLOWED_OPENID_DOMAINS);
		}
	}

	/**
	 * check the host name of the claimedUri against the list of allowed domains
	 * for openid. If no domain is configured
	 * {@value #ALLOWED_OPENID_DOMAINS}, then all domains are allowed.
	 * 
	 * @param claimedUri
	 *            the uri to be checked
	 * @return <code>true</code> if the configured list of domains for openid is
	 *         zero length, otherwise <code>true</code> if the claimedUri
	 *         matches one of the configured domains, <code>false</code>
	 *         otherwise.
	 */
	private boolean checkAllowedDomains(URI claimedUri) {
		// Either all domains allowed, or host name of uri should match one of
		// domains allowed
		boolean result = false;
		// A domain matches at the start of the host or right after a dot, and only if it runs to
		// the host's end. With domain "example.org", "login.example.org" matches (index 6,
		// preceded by '.'). "myexample.org" does not (preceded by 'y'), and neither does
		// "example.org.other.net" (the suffix is not equal). A null host never matches.
		String hostName = claimedUri.getHost();
		if (domainList.isEmpty()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "checkAllowedDomains",
						"allow all domains");
			}
			return true;
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "checkAllowedDomains",
						"validate domain against currently allowed list");
			}
			for (String dom : domainList) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "checkAllowedDomains",
							"domain being checked:[" + dom + "]");
				}
				dom = dom.trim();
				int ind = hostName == null ? -1 : hostName.indexOf(dom);
				if (ind != -1
						&& ((ind == 0) || (hostName.charAt(ind - 1) == '.'))
						&& hostName.substring(ind).equals(dom)) {
					return true;
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "checkAllowedDomains",
					"result[" + result + "]");
		}
		return result;
	}

}
