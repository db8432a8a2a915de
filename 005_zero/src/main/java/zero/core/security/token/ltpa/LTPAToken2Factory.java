package zero.core.security.token.ltpa;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.security.token.Token;
import zero.core.security.token.TokenException;
import zero.core.security.token.TokenFactory;
import zero.core.security.util.Base64;

/**
 * The LTPAToken2Factory class implements methods to create and validate an LTPA
 * token.  It is the implementation of the TokenFactory interface.
 */
class LTPAToken2Factory implements TokenFactory {
	// local variable and constants
	private final static String CLASS_NAME = LTPAToken2Factory.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
	
	// local instance variables
	private Long _expirationLimit;
	private byte[] _sharedKey = null;
	private LTPAPublicKey _publicKey = null;
	private LTPAPrivateKey _privateKey = null;

	/**
	 * Constructor to create an LTPAToken2Factory.
	 *
	 * It is protected to restrict explicit instantiations.
	 */
	protected LTPAToken2Factory() {
	}

    /**
     * Initialize the instance by extracting variables for doing various
     * token factory operations.
     *
     * @param tokenFactoryMap LTPA configuration
     */
	public final void initialize(Map<String, Object> tokenFactoryMap) {
	    if (logger.isLoggable(Level.FINER)) {
	    	logger.entering(CLASS_NAME, "initialize", new Object[] { tokenFactoryMap });
	    }

        // time limit before expiration
	    _expirationLimit = (Long) tokenFactoryMap.get("expiration");
        // shared, private and public keys
        _sharedKey = (byte[]) tokenFactoryMap.get("ltpa_shared_key");
        _privateKey = (LTPAPrivateKey) tokenFactoryMap.get("ltpa_private_key");
        _publicKey = (LTPAPublicKey) tokenFactoryMap.get("ltpa_public_key");
        
        if (logger.isLoggable(Level.FINER)) {
        	// secret key material is masked, only its presence is logged
        	byte[] key = _sharedKey;
        	String sharedKeyStr = ((key == null) ? "" : "****");
        	// Unlike the shared key, the private and public keys are dereferenced here, so with
        	// FINER logging on, initialize fails with a NullPointerException if either key is
        	// missing from the map.
        	key = _privateKey.getEncoded();
        	String privateKeyStr = ((key == null) ? "" : "****");
        	key = _publicKey.getEncoded();
        	// The public key is logged in Base64 in full, while the shared and private keys only
        	// show whether they are present.
        	String publicKeyStr = ((key == null) ? "" : Base64.encode(key));
	    	LogHelper.log(logger, Level.FINER, CLASS_NAME, "initialize", "Initialized with expirationLimit=\"{0}\", sharedKey=\"{1}\", publicKey=\"{2}\", privateKey=\"{3}\"", new Object[] { _expirationLimit, sharedKeyStr, publicKeyStr, privateKeyStr });
		}
	    
	    if (logger.isLoggable(Level.FINER)) {
	    	logger.exiting(CLASS_NAME, "initialize");
	    }
    }

    /**
     * Get the Token object from the bytes of a token.
     *
     * @param  tokenData The token bytes
     * @return A Token
     * @throws TokenException if the token is invalid
     */
	public final Token validateTokenBytes(byte[] tokenData) throws TokenException {
	    if (logger.isLoggable(Level.FINER)) {
	    	// Token bytes are masked for the trace, only their presence is logged; a null array
	    	// is logged as an empty string.
	    	String byteStr = ((tokenData == null) ? "" : "****");
	    	logger.entering(CLASS_NAME, "validateTokenBytes", new Object[] { byteStr });
	    }
	    
	    // The same shared, private and public keys passed to createToken must be passed here;
	    // tokens made under one key set are read with the keys held at the time of the call.
	    Token token = new LTPAToken2(tokenData, _sharedKey, _privateKey, _publicKey);
	    
	    if (logger.isLoggable(Level.FINER)) {
	    	logger.exiting(CLASS_NAME, "validateTokenBytes", token);
	    }
	    
	    return token;
    }

    /**
     * Generate a Token object for a user.
     *
     * @param  tokenMap Map holding the user's unique id
     * @return A Token if inputs are valid
     * @throws TokenException if the token cannot be created
     */
	public final Token createToken(Map<String, Object> tokenMap) throws TokenException {
	    if (logger.isLoggable(Level.FINER)) {
	    	logger.entering(CLASS_NAME, "createToken", new Object[] { tokenMap });
	    }
	    
	    // The entry must be a String or the cast throws ClassCastException.
	    String userUniqueId = (String) tokenMap.get("unique_id");
	    
	    if (logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "EXTRACTED_USERNAME", new Object[] { userUniqueId });
		}
        // Both null and an empty id are rejected before any token is built, so LTPAToken2 never
        // receives an empty user id.
        if (userUniqueId == null || userUniqueId.length() == 0) {
        	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "createToken", "NO_UNIQUE_TOKEN_ID");
        	// This is unchecked, so callers catching only TokenException will not see it.
        	throw new RuntimeException();
        }
        
	    // A missing "expiration" entry leaves _expirationLimit null, so unboxing it here throws a
	    // NullPointerException; initialize must run with that entry first.
	    Token token = new LTPAToken2(userUniqueId, _expirationLimit.longValue(), _sharedKey, _privateKey, _publicKey);
	    
	    if (logger.isLoggable(Level.FINER)) {
	    	logger.exiting(CLASS_NAME, "createToken", token);
	    }
	    
	    return token;
    }
}
