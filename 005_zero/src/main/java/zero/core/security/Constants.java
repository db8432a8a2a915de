package zero.core.security;

/*
 * There is no need to instantiate this class
 */
public class Constants {
    public static final String taiValidateRequestEvent = "TAIValidateRequest";
    public static final String taiValidatedSetOfPrincipals = "taiValidatedSetOfPrincipals";
}
