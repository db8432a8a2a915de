// Stand-in for the OpenID library's exception (the library is not served by Maven Central): a failed OpenID step.
package org.verisign.joid;

public class OpenIdException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpenIdException(String message) {
        super(message);
    }
}
