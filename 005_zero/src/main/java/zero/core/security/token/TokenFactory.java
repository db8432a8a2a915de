package zero.core.security.token;

import java.util.Map;

/**
 * A <code>TokenFactory</code> is responsible for creating and validating
 * <code>Token</code> objects. Implementations of this interface 
 * may extend this capability in order to perform additional token operations.
 *
 */
public interface TokenFactory {
   
	/**
	 * Perform initialization steps for the TokenFactory.
	 * 
	 * @param config configuration settings for the TokenFactory
	 */
	public void initialize(Map<String,Object> config);
 
	/**
	 * Obtain a Token object from an array of bytes.  This method is expected to perform
	 * all basic validation checks on the Token, such as but not limited to: verifying attribute
	 * validity, enforcing correct message digest checksums, and checking the timestamp of 
	 * the byte array..
	 *
	 * An API implementor can choose to perform additional validation checks by storing
	 * key/value pairs in the Token object and having them enforced properly by service
	 * classes. All invalid Tokens should result in this method throwing an exception.
	 *
	 * @param tokenBytes authentication token encapsulated as byte[]
	 * @return an authentication token object.
	 *
	 * @throws TokenException if an error occurs on unmarshaling the tokenBytes
	 */
	public Token validateTokenBytes( byte[] tokenBytes ) throws TokenException;

	/**
	 * Create a new Token with the provided attributes.
	 * 
	 * @param attrib key/value pairs containing Token attributes
	 * @return a new instance of a Token with the provided values in the collection.
	 * 
	 * @throws TokenException if an error is encountered creating the Token
	 */
	public Token createToken(Map<String,Object> attrib) throws TokenException;
}
