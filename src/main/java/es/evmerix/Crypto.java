/*
 * Encrypts a message with a shared key text into a "GREMLI.1."-prefixed string, and decrypts such
 * a string back. The key text is stretched with PBKDF2WithHmacSHA256 over a random salt into a
 * 256-bit AES key, and the UTF-8 message is sealed with AES-GCM under a random IV. Salt, IV and
 * ciphertext (with its tag) follow the prefix as URL-safe Base64 without padding, whose symbols are
 * all in Gremli's alphabet.
 */
package es.evmerix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private static final String PREFIX = "GREMLI.1.";

    private static final int SALT_BYTES = 16;

    private static final int IV_BYTES = 12;

    private static final int TAG_BITS = 128;

    private static final int ITERATIONS = 100_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encode(String message, String password)
            throws GeneralSecurityException {
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];

        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);

        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
                .doFinal(message.getBytes(StandardCharsets.UTF_8));

        // salt | iv | ciphertext and tag
        byte[] packed = new byte[SALT_BYTES + IV_BYTES + sealed.length];

        System.arraycopy(salt, 0, packed, 0, SALT_BYTES);
        System.arraycopy(iv, 0, packed, SALT_BYTES, IV_BYTES);
        System.arraycopy(sealed, 0, packed, SALT_BYTES + IV_BYTES, sealed.length);

        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed);
    }

    public static String decode(String encrypted, String password)
            throws GeneralSecurityException {
        if (!encrypted.startsWith(PREFIX)) {
            throw new IllegalArgumentException();
        }

        byte[] packed = Base64.getUrlDecoder().decode(encrypted.substring(PREFIX.length()));

        // A code cut short of salt and IV makes copyOfRange or doFinal throw.
        byte[] salt = Arrays.copyOfRange(packed, 0, SALT_BYTES);
        byte[] iv = Arrays.copyOfRange(packed, SALT_BYTES, SALT_BYTES + IV_BYTES);

        // A wrong key or a changed byte fails the GCM tag check and throws here.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(
                packed,
                SALT_BYTES + IV_BYTES,
                packed.length - SALT_BYTES - IV_BYTES
        );

        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .getEncoded();

        spec.clearPassword();

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");

        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));

        return c;
    }
}
