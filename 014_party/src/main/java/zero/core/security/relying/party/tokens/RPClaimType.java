package zero.core.security.relying.party.tokens;

import java.net.URI;

/**
 * Names a claim type in three forms: a URI, a display name and a short name for URLs.
 */
public interface RPClaimType {
    
    /**
     * @return the java.net.URI representation for the logical name
     *         of the claim type. Note that the underlying data type
     *         is extracted from the claim type definition. 
     */
    public URI getName();
    
    /**
     * @return the name of the claim type in a publicly readable form
     */
    public String getDisplayName();
    
    /**
     * @return the shortform for the claimtype name to be used in
     *         in URL representation of the claims
     */
    public String getShortName();
}
