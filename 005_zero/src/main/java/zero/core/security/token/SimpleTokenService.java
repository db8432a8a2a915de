/*
 * Issues, checks and clears the SimpleToken cookie that ties a browser to a logged-in user
 * session. onSimpleAttach stores a fresh random value in both the outgoing cookie and
 * /user/_authCookie, with the name in /user/_username; onSimpleValidate later matches an incoming
 * cookie against that stored value and republishes the name as /event/username; onSimpleLogout
 * drops the stored value and sends the cookie back empty. Attach must therefore run before
 * validate can succeed, and the three methods share state only through those user-session keys.
 */
package zero.core.security.token;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.security.util.Base64;

public class SimpleTokenService {

	private static final String CLASS_NAME = 
		SimpleTokenService.class.getCanonicalName();
	private static final Logger logger = 
		Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * 15 random bytes Base64-encode to exactly 20 characters with no padding, since 15 is a
	 * multiple of 3.
	 */
	private static final int BYTE_ARRAY_SIZE = 15;
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	/**
	 * checks for existence of simpletoken and validates it against user obj
	 */
	public final void onSimpleValidate() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onSimpleValidate");
		}
		// check request to see if "SimpleToken" exists and is valid	
		List<Cookie> cookies = (List<Cookie>)
			GlobalContext.zget("/request/cookies/in#SimpleToken", Collections.<Cookie>emptyList());

		// Only the first SimpleToken cookie is considered.
		if ((cookies != null) && (cookies.size() > 0)) {
			Cookie cookie = cookies.get(0);
			String encryptedToken = cookie.getValue();

			if (encryptedToken != null) {
				String userSessionAuthCookieValue = (String)
					GlobalContext.zget("/user/_authCookie", null);

				// A null session value never equals the token, so a request without a prior attach
				// goes to the mismatch branch.
				if (encryptedToken.equals(userSessionAuthCookieValue)) {
					// user's token request attribute matches auth cookie attg. to currently 
					// authenticated session
					String username = (String)GlobalContext.zget("/user/_username");
					GlobalContext.zput("/event/username", username);
				}
				else {
					// Only the lengths are logged here, which keeps token values out of the log.
					if (userSessionAuthCookieValue != null) {
						char[] encryptedTokenChar = encryptedToken.toCharArray();
						char[] userSessionAuthCookieValueChar = userSessionAuthCookieValue.toCharArray();
						logger.logp(Level.WARNING, CLASS_NAME, "onSimpleValidate", "length of encryptedTokenChar:"+encryptedTokenChar.length);
						logger.logp(Level.WARNING, CLASS_NAME, "onSimpleValidate", "length of userSessionAuthCookieValueChar:"+userSessionAuthCookieValueChar.length);
						// tokens dont match, warn without revealing their values
						logger.logp(Level.WARNING, CLASS_NAME, "onSimpleValidate", "encrypted.token.user.session.not.match.warning", 
							new Object[]{"<hidden>", "<hidden>"});
						logger.logp(Level.WARNING, CLASS_NAME, "onSimpleValidate", "encrypted.token.user.session.not.match.warning", 
							new Object[]{"<hidden>", "<hidden>"});
					}
					else {
						// token but no session
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "onSimpleValidate",
								"encrypted token exists but user session does not. " + 
								"request token[<hidden>] " + 
								"user session[" + userSessionAuthCookieValue + "]");
						}
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onSimpleValidate");
		}
	}

	/**
	 * attach the user to the cookie.
	 */
	public final void onSimpleAttach() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onSimpleAttach");
		}

		// Expects /event/username, /request/scheme and a list at /request/cookies/out to be set
		// before this runs.
		String username = (String)GlobalContext.zget("/event/username");

		byte[] genBytes = new byte[BYTE_ARRAY_SIZE];
		SECURE_RANDOM.nextBytes(genBytes);
		String randomID = new String(Base64.encode(genBytes));

		Cookie newCookie = new Cookie("SimpleToken", randomID);
		GlobalContext.zput("/user/_username",    username);
		GlobalContext.zput("/user/_authCookie",  randomID);

		boolean createSecuredCookie = (Boolean)GlobalContext.zget("/config/security/token/securedCookie", false);
		// The cookie is marked secure when configuration requires it or the request scheme is
		// https, compared case-insensitively.
		boolean isSecure = createSecuredCookie || 
			((String)GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");

		String contextRoot = (String)GlobalContext.zget("/config/contextRoot", "");
		// An empty context root would give an empty path, so "/" is used instead; a root of "/app"
		// scopes the cookie to /app.
		newCookie.setPath( "".equals(contextRoot) ? "/" : contextRoot );
		newCookie.setSecure(isSecure);

		// The new cookie is appended to any cookies already queued for the response, and the list
		// is stored back.
		List<Cookie> list = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
		list.add(newCookie);
		GlobalContext.zput("/request/cookies/out", list);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onSimpleAttach");
		}
	}

	/**
	 * expire the "SimpleToken" cookie and remove the auth cookie value from the user.
	 */
	public final void onSimpleLogout() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onSimpleLogout");
		}

		List<Cookie> cookies = (List<Cookie>)GlobalContext.zget("/request/cookies/in#SimpleToken", Collections.<Cookie>emptyList());

		boolean createSecuredCookie = (Boolean)GlobalContext.zget("/config/security/token/securedCookie", false);

		boolean isSecure = createSecuredCookie || 
			((String)GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");

		// With no SimpleToken in the request nothing changes, not even the stored session value.
		if (!cookies.isEmpty()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onSimpleLogout", "Found SimpleToken.  Will expire token now." );
			}

			Cookie cookie = cookies.get(0);
			String encryptedToken = cookie.getValue();
			if (encryptedToken != null) {
				// The name moves to /event/username only when the cookie still matches the
				// session; the stored token is removed either way.
				if (encryptedToken.equals(GlobalContext.zget("/user/_authCookie"))) {
					String username = (String)GlobalContext.zget("/user/_username");
					GlobalContext.zdelete("/user/_username");
					GlobalContext.zput("/event/username", username);
				}

			}
			GlobalContext.zdelete("/user/_authCookie");
			GlobalContext.zpost("/user#save", true);

			String contextRoot = (String)GlobalContext.zget("/config/contextRoot", "");
			// The incoming cookie is reused with an empty value and the same path and secure rules
			// as onSimpleAttach, so it targets the same path as the issued cookie.
			cookie.setPath( "".equals(contextRoot) ? "/" : contextRoot );
			cookie.setSecure(isSecure);
			cookie.setValue("");

			List<Cookie> list = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
			list.add(cookie);
			GlobalContext.zput("/request/cookies/out", list);
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onSimpleLogout", "SimpleToken did not exist in request" );
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onSimpleLogout");
		}
	}
}
