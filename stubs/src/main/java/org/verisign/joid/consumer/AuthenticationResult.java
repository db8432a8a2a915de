// Stand-in for the OpenID library's result of checking a provider's answer: the verified identity, or null.
package org.verisign.joid.consumer;

public class AuthenticationResult {
    private final String identity;

    public AuthenticationResult(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public String toString() {
        return "AuthenticationResult[identity=" + identity + "]";
    }
}
