/*
 * Builds login tokens and reads them back. One constructor makes a fresh token from a user id and
 * a lifetime. getBytes serializes it in three steps: the attribute text, then the length-prefixed
 * body plus signature, then encryption with an IV in front. The other constructor undoes those
 * steps in reverse and parses the text back into the same attribute map. Both constructors hold
 * the same three keys, so a token read from bytes can be written out again with getBytes.
 */
package zero.core.security.token.ltpa;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zero.core.security.token.Token;
import zero.core.security.token.TokenException;

/**
 * A stateless login token: its attributes (the user id "u" and the expiry time "expire", in milliseconds)
 * are signed with the private key (SHA256withRSA) and encrypted with the shared key (AES-GCM, the
 * random 12-byte IV in front). The bytes are only accepted back when they decrypt, the signature
 * checks with the public key and the token has not expired.
 */
class LTPAToken2 implements Token {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    /**
     * Insertion order is kept, so getBytes writes u before expire and writes repeated values in
     * the order they were added.
     */
    private Map<String, String[]> attributes = new LinkedHashMap<String, String[]>();
    private final byte[] sharedKey;
    private final LTPAPrivateKey privateKey;
    private final LTPAPublicKey publicKey;

    /**
     * A new token for the user id, valid for the given number of minutes.
     */
    LTPAToken2(String uniqueId, long expiration, byte[] sharedKey, LTPAPrivateKey privateKey, LTPAPublicKey publicKey) {
        this.sharedKey = sharedKey;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        attributes.put("u", new String[] { uniqueId });
        // Expiration is in minutes: 30 gives now plus 1,800,000 milliseconds, stored as decimal
        // text.
        attributes.put("expire", new String[] { String.valueOf(System.currentTimeMillis() + expiration * 60000L) });
    }

    /**
     * The token that the bytes hold; throws if they are not a valid, unexpired token of these keys.
     */
    LTPAToken2(byte[] tokenBytes, byte[] sharedKey, LTPAPrivateKey privateKey, LTPAPublicKey publicKey) throws TokenException {
        this.sharedKey = sharedKey;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        // Twelve or fewer bytes hold only an IV and no ciphertext at all.
        if (tokenBytes == null || tokenBytes.length <= IV_LENGTH) {
            throw new TokenException("The LTPA token is empty");
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sharedKey, "AES"),
                        new GCMParameterSpec(128, tokenBytes, 0, IV_LENGTH));
            plain = cipher.doFinal(tokenBytes, IV_LENGTH, tokenBytes.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            // Also reached when the bytes were altered or sealed with another shared key, since
            // the GCM tag check then fails.
            throw new TokenException("The LTPA token cannot be decrypted with the shared key");
        }
        ByteBuffer in = ByteBuffer.wrap(plain);
        // The plaintext is a 4-byte body length, then the body, then the signature filling the
        // rest.
        byte[] body = new byte[in.getInt()];
        in.get(body);
        byte[] signature = new byte[in.remaining()];
        in.get(signature);
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey.toKey());
            verifier.update(body);
            if (!verifier.verify(signature)) {
                throw new TokenException("The signature of the LTPA token is not valid");
            }
        } catch (GeneralSecurityException e) {
            throw new TokenException("The signature of the LTPA token cannot be checked: " + e.getMessage());
        }
        // Pairs are separated by $ and keys from values by the first colon; encode escapes both
        // characters, so neither can appear inside a key or value.
        for (String pair : new String(body, StandardCharsets.UTF_8).split("\\$")) {
            int colon = pair.indexOf(':');
            // A piece with no colon or with an empty key is ignored.
            if (colon > 0) {
                addAttribute(decode(pair.substring(0, colon)), decode(pair.substring(colon + 1)));
            }
        }
        // Checked only after the signature, so a token without a user id, or with a missing or
        // unparseable expiry, is rejected the same way as an expired one.
        if (getId() == null || getExpiration() <= System.currentTimeMillis()) {
            throw new TokenException("The LTPA token has expired");
        }
    }

    public boolean isValid() throws Exception {
        return getExpiration() > System.currentTimeMillis();
    }

    public String getId() {
        String[] u = attributes.get("u");
        return u == null ? null : u[0];
    }

    public byte[] getBytes() throws TokenException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String[]> e : attributes.entrySet()) {
            for (String v : e.getValue()) {
                // For example, user "a b" expiring at 5000 gives u:a+b$expire:5000; a key with
                // several values is written once per value.
                text.append(text.length() > 0 ? "$" : "").append(encode(e.getKey())).append(':').append(encode(v));
            }
        }
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey.toKey());
            signer.update(body);
            byte[] signature = signer.sign();
            ByteBuffer plain = ByteBuffer.allocate(4 + body.length + signature.length);
            // The length prefix lets the reader split the body from the signature, whose size
            // depends on the RSA key.
            plain.putInt(body.length).put(body).put(signature);
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call, so the same token gives different bytes every time it is
            // written.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.array());
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new TokenException("Unable to create the LTPA token: " + e.getMessage());
        }
    }

    public long getExpiration() {
        String[] expire = attributes.get("expire");
        try {
            // A missing or non-numeric expiry reads as 0, which isValid and the reading
            // constructor treat as expired.
            return expire == null ? 0 : Long.parseLong(expire[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public short getVersion() {
        return 2;
    }

    public String[] getAttributes(String key) {
        return attributes.get(key);
    }

    public String[] addAttribute(String key, String vals) {
        String[] old = attributes.get(key);
        // Appends: adding x then y under one key gives [x, y] and returns [x], the array before
        // the call, or null for a new key.
        String[] now = old == null ? new String[] { vals } : Arrays.copyOf(old, old.length + 1);
        now[now.length - 1] = vals;
        attributes.put(key, now);
        return old;
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public Object clone() {
        try {
            LTPAToken2 copy = (LTPAToken2) super.clone();
            // The map is copied so new keys stay apart; the value arrays are shared, but
            // addAttribute replaces them rather than changing them.
            copy.attributes = new LinkedHashMap<String, String[]>(attributes);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
