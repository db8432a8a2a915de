package zero.core.security.relying.party.tokens;

import java.util.Iterator;

/**
 * A typed claim with one or more values taken from a relying-party security token.
 */
public interface RPClaim {
    
    /**
     * @return the type of the claim
     */
    public RPClaimType getType();
    
    /**
     * @return an iterator to the claim values.
     * This is a list of one or more (String) values
     */
    public Iterator<Object> getValues();
    
    /**
     * @return meta information of the claim
     */
    public String getMetadata();
    
    /**
     * @return the string representation of the claim as extracted
     * from the Security token by the Relying Party
     */
    public String getSerialized();
}
