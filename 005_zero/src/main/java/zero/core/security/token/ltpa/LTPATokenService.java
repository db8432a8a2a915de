package zero.core.security.token.ltpa;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.core.security.token.Token;
import zero.core.security.token.TokenException;
import zero.core.security.token.TokenFactory;
import zero.core.security.util.Base64;
import zero.core.security.util.XOREncoder;

/**
 * Event handlers that validate, attach and remove LTPA2 token cookies.
 * 
 */
public class LTPATokenService {
	/**
	 * The same name is used as the logger name and as the source class in log records.
	 */
	private static final String CLASS_NAME = LTPATokenService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Validate an incoming LTPA token cookie and store the extracted username
	 * in the event context.
	 * 
	 */

	public final void onLtpa2Validate() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onLtpa2Validate");
		}

		// This key uses "#LtpaToken2", while the logout handler reads "/LtpaToken2". Only the
		// first cookie with this name is used, and a missing or empty list leaves /event/username
		// untouched.
		ArrayList<Cookie> cookies = (ArrayList<Cookie>) GlobalContext.zget("/request/cookies/in#LtpaToken2", null);
		if ((cookies != null) && (cookies.size() > 0)) {
			String encryptedToken = cookies.get(0).getValue();
			String username;
			try {
				username = validateTokenBytes(Base64.decode(encryptedToken));
			} catch (TokenException te) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onLtpa2Validate", "VALIDATE_TOKEN_ERROR", te);

				// an invalid token yields no username
				username = null;
			}

			// A failed validation still writes null here, clearing any username set earlier in the
			// event.
			GlobalContext.zput("/event/username", username);
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "EXTRACTED_USERNAME", new Object[]{
						username});
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onLtpa2Validate");
		}
	}

	/**
	 * Create a token for the event username and attach it to the outgoing
	 * cookies.
	 * 
	 */

	public final void onLtpa2Attach() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onLtpa2Attach");
		}

		try {
			// Create a token for the current user context
			String username = (String) GlobalContext.zget("/event/username");

			// A null username is not checked and ends up in the id as "user:<realm>/null". A
			// TokenException from creation is rethrown unchecked below, so attach fails instead of
			// sending a cookie.
			Token token = createToken(username);
			byte[] bytes = token.getBytes();
			String encryptedToken = Base64.encode(bytes);

			// Attach cookie to the result
			Cookie cookie = new Cookie("LtpaToken2", encryptedToken);
			cookie.setPath("/");
			boolean ssl = (Boolean) GlobalContext.zget("/config/security/token/securedCookie", Boolean.valueOf(false));
			// The cookie is marked secure when config forces it or the request came over https. A
			// missing /request/scheme would throw a NullPointerException.
			ssl = ssl || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");
			cookie.setSecure(ssl);

			String ssoDomain = getSSODomain();
			cookie.setDomain(ssoDomain);

			// The outgoing cookie list must already exist and be mutable; it is changed in place
			// and then stored back.
			List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
			cookies.add(cookie);
			GlobalContext.zput("/request/cookies/out", cookies);

			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Attach", "Created cookie {0}", new Object[]{
						cookie.getName()});
			}
		} catch (TokenException te) {
			throw new RuntimeException(te);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onLtpa2Attach");
		}
	}

	/**
	 * Handle an LTPA token on logout. This method is triggered when a logout event
	 * occurs. Removes the incoming LTPA2 token cookie by setting age to 0.
	 * 
	 */

	public final void onLtpa2Logout() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onLtpa2Logout");
		}

		// Extract the username only if a token cookie is present
		List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in/LtpaToken2", Collections.<Cookie>emptyList());
		// The default empty list means a request without a token still gets the expiring cookie
		// below.
		if (!cookies.isEmpty()) {
			String encryptedToken = cookies.get(0).getValue();
			String username;
			try {
				username = validateTokenBytes(Base64.decode(encryptedToken));
			} catch (TokenException te) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onLtpa2Logout", "VALIDATE_TOKEN_ERROR", te);

				// an invalid token yields no username
				username = null;
			}

			GlobalContext.zput("/event/username", username);
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Logout", "EXTRACTED_USERNAME", new Object[]{
						username});
			}
		}

		Cookie cookie;
		cookie = new Cookie("LtpaToken2", "");
		// A max age of 0 tells the browser to drop the cookie. Path, secure flag and domain are
		// set the same way as in attach so this cookie replaces the one attach set.
		cookie.setMaxAge(0);
		cookie.setPath("/");
		boolean ssl = (Boolean) GlobalContext.zget("/config/security/token/securedCookie", Boolean.valueOf(false));
		ssl = ssl || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");
		cookie.setSecure(ssl);
		String ssoDomain = getSSODomain();
		cookie.setDomain(ssoDomain);
		cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
		cookies.add(cookie);
		GlobalContext.zput("/request/cookies/out", cookies);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onLtpa2Logout");
		}
	}

	/**
	 * Create a new LTPA token using configuration parameters.
	 * @param username the user to create the token for; it is used as is, without escaping
	 * @return a token object
	 * @throws zero.core.security.token.TokenException If there is something wrong
	 *             with the configuration or the creation process.
	 */
	private static final Token createToken(String username) throws TokenException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "createToken", new Object[]{username});
		}

		// Get the key import file to the key information
		String keyImportFile = (String) GlobalContext.zget("/config/security/token/ltpa2#keyImportFile");

		// Extract the authentication info (the keys and password)
		String keyPasswordStr = (String) GlobalContext.zget("/config/security/token/ltpa2#keyPassword");
		// A password with the "<xor>" prefix is decoded first. A missing keyPassword setting
		// throws a NullPointerException here.
		if (keyPasswordStr.startsWith("<xor>")) {
			keyPasswordStr = XOREncoder.decode(keyPasswordStr);
		}
		// getBytes uses the platform default charset, so a non-ASCII password depends on the JVM
		// encoding matching the one the keys were exported with.
		byte[] keyPassword = keyPasswordStr.getBytes();

		// Get the configuration parameters regarding the token expiration
		Long keyExpiration = (Long) GlobalContext.zget("/config/security/token/ltpa2#tokenExpiration");

		// Load the LTPA authentication info
		LTPAKeyInfoManager keyInfoManager = LTPAKeyInfoManager.getInstance();
		// Keys are loaded for each call. Keys and realm are looked up by the same file path passed
		// here.
		keyInfoManager.prepareLTPAKeyInfo(keyImportFile, keyPassword);

		// Get the authentication keys and the realm
		byte[] keyEncoded;
		String mes;

		// Private key
		keyEncoded = keyInfoManager.getPrivateKey(keyImportFile);
		if (keyEncoded == null) {
			mes = MessageFormat.format("No private key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}
		LTPAPrivateKey privateKey = new LTPAPrivateKey(keyEncoded);

		// Public key
		keyEncoded = keyInfoManager.getPublicKey(keyImportFile);
		if (keyEncoded == null) {
			mes = MessageFormat.format("No public key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}
		LTPAPublicKey publicKey = new LTPAPublicKey(keyEncoded);

		// Shared secret key
		keyEncoded = keyInfoManager.getSecretKey(keyImportFile);
		if (keyEncoded == null) {
			mes = MessageFormat.format("No secret key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}
		byte[] secretKey = keyEncoded;

		// Realm
		String realm = keyInfoManager.getRealm(keyImportFile);
		if (realm == null) {
			mes = MessageFormat.format("No realm in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}

		// Get an LTPA token factory
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("expiration", keyExpiration);
		params.put("ltpa_shared_key", secretKey);
		params.put("ltpa_public_key", publicKey);
		params.put("ltpa_private_key", privateKey);
		TokenFactory tokenFactory = new LTPAToken2Factory();
		tokenFactory.initialize(params);

		// Create the token object with unique identifier composed of the realm
		// and the username (not escaped)
		String uniqueId = "user:" + realm + "/" + username;
		// The same map is reused for the create call, which receives only the unique id.
		params.clear();
		params.put("unique_id", uniqueId);
		Token token = tokenFactory.createToken(params);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "createToken", token);
		}
		return token;
	}

	/**
	 * Validate an LTPA token given as a byte array.
	 * @param tokenData the input byte array
	 * @return the username extracted from the token
	 * @throws zero.core.security.token.TokenException if the token cannot be validated
	 */
	private static final String validateTokenBytes(byte[] tokenData) throws TokenException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "validateTokenBytes", new Object[]{tokenData});
		}

		// Get the key import file to the key information
		String keyImportFile = (String) GlobalContext.zget("/config/security/token/ltpa2#keyImportFile");

		// Extract the authentication info (the keys and password)
		String keyPasswordStr = (String) GlobalContext.zget("/config/security/token/ltpa2#keyPassword");
		// This is the same key loading as in createToken; keep both in step so a token made with
		// one set of keys validates with the same set.
		if (keyPasswordStr.startsWith("<xor>")) {
			keyPasswordStr = XOREncoder.decode(keyPasswordStr);
		}
		byte[] keyPassword = keyPasswordStr.getBytes();

		// Get the configuration parameters regarding the token expiration
		Long keyExpiration = (Long) GlobalContext.zget("/config/security/token/ltpa2#tokenExpiration");

		// Load the LTPA authentication info
		LTPAKeyInfoManager keyInfoManager = LTPAKeyInfoManager.getInstance();
		keyInfoManager.prepareLTPAKeyInfo(keyImportFile, keyPassword);

		// Get the authentication keys and the realm
		byte[] keyEncoded;
		String mes;

		// Private key
		keyEncoded = keyInfoManager.getPrivateKey(keyImportFile);
		if (keyEncoded == null) {
			mes = MessageFormat.format("No private key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}
		LTPAPrivateKey privateKey = new LTPAPrivateKey(keyEncoded);

		// Public key
		keyEncoded = keyInfoManager.getPublicKey(keyImportFile);
		if (keyEncoded == null) {
			mes = "No public key in the key import file \"{0}\"";
			mes = MessageFormat.format(mes, keyImportFile);
			throw new TokenException(mes);
		}
		LTPAPublicKey publicKey = new LTPAPublicKey(keyEncoded);

		// Shared secret key
		keyEncoded = keyInfoManager.getSecretKey(keyImportFile);
		if (keyEncoded == null) {
			// This message names the private key although the check is for the secret key.
			mes = "No private key in the key import file \"{0}\"";
			mes = MessageFormat.format(mes, keyImportFile);
			throw new TokenException(mes);
		}
		byte[] secretKey = keyEncoded;

		// Realm
		String configRealm = keyInfoManager.getRealm(keyImportFile);
		if (configRealm == null) {
			mes = "No realm in the key import file \"{0}\"";
			mes = MessageFormat.format(mes, keyImportFile);
			throw new TokenException(mes);
		}

		// Get an LTPA token factory
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("expiration", keyExpiration);
		params.put("ltpa_shared_key", secretKey);
		params.put("ltpa_public_key", publicKey);
		params.put("ltpa_private_key", privateKey);
		TokenFactory tokenFactory = new LTPAToken2Factory();
		tokenFactory.initialize(params);

		// Validate the token using the token factory (throws an exception if the token
		// is invalid)
		Token token = tokenFactory.validateTokenBytes(tokenData);

		// Extract the realm and the username from the token
		String uniqueId = token.getId();
		String realm = null, username = null;
		// The id is expected as "user:<realm>/<user>", matching createToken. Example:
		// "user:R1/alice" gives realm "R1" and username "alice". The realm stops at the first "/"
		// after the colon, so "user:R1/a/b" yields username "a/b".
		int index = uniqueId.indexOf(":");
		if (index >= 0) {
			int index2 = uniqueId.indexOf("/", index + 1);
			if (index2 >= 0) {
				// Both realm and username present
				realm = uniqueId.substring(index + 1, index2);
				username = uniqueId.substring(index2 + 1);
				if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "Extracted realm is \"{0}\"", realm);
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "Extracted username is \"{0}\"",
							username);
				}
			} else {
				// There was no "/" - the rest after ":" is the username
				username = uniqueId.substring(index + 1);
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "onLtpa2Validate",
							"Failed to parse the user unique identifier \"{0}\"", username);
				}
			}
		} else {
			// There was no ":" - the whole thing is a username
			username = uniqueId;
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onLtpa2Validate", "USERNAME_PARSING_ERROR", username);
			}
		}

		// Validate the realm information
		if (!configRealm.equals(realm)) {
			// The message text comes from the logger's resource bundle, with the configured realm
			// and the token's realm as arguments.
			mes = logger.getResourceBundle().getString("REALM_VALIDATION_ERROR");
			mes = MessageFormat.format(mes, configRealm, realm);
			throw new TokenException(mes);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "validateTokenBytes", username);
		}
		return username;
	}

	/**
	 * Get the SSO domain based on the request server name.
	 * The part of the server name from its first dot is compared against the
	 * ssoDomains list. Return the matching ssoDomain.
	 * 
	 * @return ssoDomain
	 */
	private String getSSODomain() {
		final String METHOD_NAME = "getSSODomain";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		String ssoDomain = null;
		String serverName = (String) GlobalContext.zget("/request/serverName");
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "serverName[" + serverName + "]");
		}
		int firstDot = serverName.indexOf(".");
		if (firstDot > -1) {
			try {
				String baseName = serverName.substring(firstDot);
				// This resolves the name through DNS. A failed lookup is caught below and only
				// logged at FINE, leaving the domain null.
				String hostAddress = InetAddress.getByName(serverName).getHostAddress().trim();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "baseName[" + baseName + "] hostAddress [" + hostAddress
							+ "]");
				}
				// A server name that is an IP address has no SSO domain
				if (!serverName.equals(hostAddress)) {
					List<String> ssoDomains = (List<String>) GlobalContext.zget("/config/security/token/ltpa2#ssoDomains", Collections.<String> emptyList());
					for (String sd : ssoDomains) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "matching against[" + sd + "]");
						}
						// This is a suffix match against the part from the first dot, so
						// "app.dept.example.com" gives ".dept.example.com", which matches an entry
						// ".example.com". The first matching entry wins, so list order matters
						// when entries overlap.
						if (baseName.endsWith(sd)) {
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "found match[" + sd + "]");
							}
							ssoDomain = sd;
							break;
						}
					}
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Unable to obtain servername info", e);
				}
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, ssoDomain);
		}
		return ssoDomain;
	}
}
