/*
 * Checked exception the OpenID handler reports when a claimed identifier cannot be parsed or its
 * host is outside the allowed domains.
 */
package zero.core.security.relying.party.openid.joid;

public class UnsupportedOpenIDProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedOpenIDProviderException() {
    }

    public UnsupportedOpenIDProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedOpenIDProviderException(String message) {
        super(message);
    }

    public UnsupportedOpenIDProviderException(Throwable cause) {
        super(cause);
    }


}
