package zero.core.security.relying.party.tokens;

import java.net.URI;
import java.util.List;

/**
 * A security token as received by the relying party, with its format URI, raw form and decoded
 * claims.
 */
public interface RPSecurityToken {
    
    /**
     * @return the token identifier  which identifies the format of the token
     *         such as SAML20, SWT. SAML11 etc... 
     */
    public URI getTokenType();
    
    /**
     * @return serialized representation of the Token as read from STS 
     *         while it was covered by the SSL/TLS channel (possibly the
     *         base64 encoded version of the serialized token)
     */
    public String getAsString();
    
    /**
     * @return the claims that were decoded from the decrypted Security Token
     */
    public List<RPClaim> getClaims();
}
