package zero.core.security.relying.party;

/**
 * Class to define constants that affect functionality.
 *
 */
public class Constants {
    /**
     * Constant for the argument name used when specifying the token types to be added/retrieved.
     */
    public static final String TOKENTYPES = "TokenTypes";
    
    /**
     * Constant for the argument name used when specifying the claims required to process the token.
     */
    public static final String REQUIREDCLAIMS = "RequiredClaims";
    
    /**
     * Constant for the argument name used when specifying the claims optionally useful for processing the token.
     */
    public static final String OPTIONALCLAIMS = "OptionalClaims";
}
