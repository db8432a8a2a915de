/*
 * Loads and caches the LTPA keys of each key file for creating and checking tokens, and writes new
 * key files. prepareLTPAKeyInfo must run first for a file; the getters then answer from the cached
 * entry, or return null if there is none. An entry is reread only when the file's modification
 * time or the password changes. The same password-based AES-GCM wrapping is used in both
 * directions by wrap and unwrap.
 */
package zero.core.security.token.ltpa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import zero.core.security.token.TokenException;
import zero.core.security.util.Base64;

/**
 * Reads the LTPA key files (/config/security/token/ltpa2#keyImportFile): a properties file with the
 * realm, the public RSA key, and the private RSA key and the shared AES key each encrypted (AES-GCM)
 * with a key derived from the key password (PBKDF2). createKeyFile (or main: file password realm)
 * makes such a file with new keys.
 */
public class LTPAKeyInfoManager {
    /**
     * The one shared instance, so every caller sees the same cache.
     */
    private static final LTPAKeyInfoManager INSTANCE = new LTPAKeyInfoManager();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Keyed by the file path exactly as passed in, so two spellings of one file get separate
     * entries.
     */
    private final Map<String, KeyInfo> keys = new HashMap<String, KeyInfo>();

    private static class KeyInfo {
        /**
         * The file's lastModified and a copy of the password at load time, compared on the next
         * prepare to decide whether to reload.
         */
        long modified;
        byte[] password;
        byte[] privateKey, publicKey, secretKey;
        String realm;
    }

    public static LTPAKeyInfoManager getInstance() {
        return INSTANCE;
    }

    public synchronized void prepareLTPAKeyInfo(String keyImportFile, byte[] password) throws TokenException {
        if (keyImportFile == null) {
            throw new TokenException("No LTPA key import file is configured");
        }
        File file = new File(keyImportFile);
        KeyInfo info = keys.get(keyImportFile);
        // Reuses the cached keys when the file is unchanged and the same password bytes are given.
        if (info != null && info.modified == file.lastModified() && Arrays.equals(info.password, password)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // A file that cannot be read drops any old entry, so the getters return null for it
            // afterwards.
            keys.remove(keyImportFile);
            throw new TokenException("Unable to read the LTPA key import file " + keyImportFile + ": " + e.getMessage());
        }
        info = new KeyInfo();
        info.modified = file.lastModified();
        // Copied so that a later change to the caller's array does not alter the comparison above.
        info.password = password.clone();
        info.realm = props.getProperty("realm");
        // A property missing from the file leaves that key null rather than failing.
        info.publicKey = decode(props.getProperty("publicKey"));
        info.privateKey = unwrap(props.getProperty("privateKey"), password, keyImportFile);
        info.secretKey = unwrap(props.getProperty("secretKey"), password, keyImportFile);
        keys.put(keyImportFile, info);
    }

    public synchronized byte[] getPrivateKey(String keyImportFile) {
        KeyInfo info = keys.get(keyImportFile);
        return info == null ? null : info.privateKey;
    }

    public synchronized byte[] getPublicKey(String keyImportFile) {
        KeyInfo info = keys.get(keyImportFile);
        return info == null ? null : info.publicKey;
    }

    public synchronized byte[] getSecretKey(String keyImportFile) {
        KeyInfo info = keys.get(keyImportFile);
        return info == null ? null : info.secretKey;
    }

    public synchronized String getRealm(String keyImportFile) {
        KeyInfo info = keys.get(keyImportFile);
        return info == null ? null : info.realm;
    }

    /**
     * Writes a key file with a new RSA key pair and shared key for the realm, protected by the password.
     */
    public static void createKeyFile(String keyFile, byte[] password, String realm) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair signs and checks tokens; the 16 random bytes become the shared AES
        // key.
        generator.initialize(2048, RANDOM);
        KeyPair pair = generator.generateKeyPair();
        byte[] secret = new byte[16];
        RANDOM.nextBytes(secret);
        Properties props = new Properties();
        props.setProperty("realm", realm);
        // Only the public key is stored in plain Base64; the other two are wrapped with the
        // password, each with its own salt and IV.
        props.setProperty("publicKey", Base64.encode(pair.getPublic().getEncoded()));
        props.setProperty("privateKey", wrap(pair.getPrivate().getEncoded(), password));
        props.setProperty("secretKey", wrap(secret, password));
        try (OutputStream out = new FileOutputStream(keyFile)) {
            props.store(out, "LTPA keys of realm " + realm);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: LTPAKeyInfoManager <keyFile> <password> <realm>");
            System.exit(-1);
        }
        createKeyFile(args[0], args[1].getBytes(), args[2]);
    }

    private static byte[] decode(String value) {
        return value == null ? null : Base64.decode(value);
    }

    private static Cipher cipher(int mode, byte[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // ISO-8859-1 maps each byte to one char, so any password bytes give the same chars every
        // time.
        char[] chars = new String(password, StandardCharsets.ISO_8859_1).toCharArray();
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(chars, salt, 65536, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static String wrap(byte[] data, byte[] password) throws GeneralSecurityException {
        byte[] salt = new byte[16], iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);
        // The layout is salt (16 bytes), IV (12), then ciphertext with tag. A 16-byte secret gives
        // 16 + 16 sealed bytes, so 60 bytes in all before Base64.
        byte[] all = new byte[28 + sealed.length];
        System.arraycopy(salt, 0, all, 0, 16);
        System.arraycopy(iv, 0, all, 16, 12);
        System.arraycopy(sealed, 0, all, 28, sealed.length);
        return Base64.encode(all);
    }

    private static byte[] unwrap(String value, byte[] password, String keyImportFile) throws TokenException {
        byte[] all = decode(value);
        if (all == null) {
            return null;
        }
        try {
            // Splits the stored bytes by the layout of wrap: bytes 0 to 15 are the salt, 16 to 27
            // the IV, and the rest the ciphertext.
            return cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOfRange(all, 0, 16), Arrays.copyOfRange(all, 16, 28))
                    .doFinal(all, 28, all.length - 28);
        } catch (GeneralSecurityException | RuntimeException e) {
            // A wrong password fails the GCM tag check, and a value shorter than 28 bytes fails
            // the argument check of doFinal; both end in this one message.
            throw new TokenException("The LTPA keys of " + keyImportFile + " cannot be decrypted with the key password");
        }
    }
}
