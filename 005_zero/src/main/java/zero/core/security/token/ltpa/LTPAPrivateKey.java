/*
 * Wraps the PKCS#8 bytes of the token signing key; toKey turns them into an RSA PrivateKey on each
 * call and reports bad bytes as a TokenException.
 */
package zero.core.security.token.ltpa;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import zero.core.security.token.TokenException;

/**
 * The RSA key that signs LTPA tokens, held in its PKCS#8 encoding.
 */
public class LTPAPrivateKey {
    private final byte[] encoded;

    public LTPAPrivateKey(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Package-private, so only classes of this package can build the key from the bytes.
     */
    PrivateKey toKey() throws TokenException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new TokenException("Invalid LTPA private key: " + e.getMessage());
        }
    }
}
