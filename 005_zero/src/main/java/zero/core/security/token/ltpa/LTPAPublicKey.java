/*
 * Wraps the X.509 bytes of the key that checks token signatures; toKey parses them into an RSA
 * PublicKey each time it is called.
 */
package zero.core.security.token.ltpa;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import zero.core.security.token.TokenException;

/**
 * The RSA key that checks the signature of LTPA tokens, held in its X.509 encoding.
 */
public class LTPAPublicKey {
    private final byte[] encoded;

    public LTPAPublicKey(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    PublicKey toKey() throws TokenException {
        try {
            // Bytes that are not an RSA key in X.509 form make generatePublic throw, which is
            // reported as a TokenException.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new TokenException("Invalid LTPA public key: " + e.getMessage());
        }
    }
}
