package com.zallero.requester.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts values that are handed to workers but must stay unreadable to them (for example the expected
 * answers of gold questions placed in a task form) and decrypts them when the answers come back.
 * <p>
 * Values are encrypted with AES/GCM under a key derived from the configured secret; each value gets its own
 * random IV, which is stored in front of the cipher text. The result is URL-safe Base64.
 * <p>
 * The instance created by Spring is also reachable through {@link #getInstance()} for code that is not a bean.
 */
@Component
public class EncryptionUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the usual GCM nonce size. doFinal appends the 128-bit tag to the cipher text.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static volatile EncryptionUtils instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    @Autowired
    public EncryptionUtils(@Value("${encryption.secret}") String secret) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("The encryption secret is not set");
        }
        this.key = deriveKey(secret);
        // The last instance constructed is the one getInstance() returns.
        instance = this;
    }

    /**
     * @return the configured instance
     * @throws IllegalStateException when no instance has been configured yet
     */
    public static EncryptionUtils getInstance() {
        EncryptionUtils current = instance;
        if (current == null) {
            throw new IllegalStateException("EncryptionUtils is not configured");
        }
        return current;
    }

    /**
     * @param value plain text, may be null
     * @return the encrypted value as URL-safe Base64, or null for null
     */
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a fresh random IV, since reusing an IV under the same key breaks GCM.
            // As a result, encrypting the same value twice gives different strings, so cipher
            // texts cannot be compared for equality.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the cipher text and tag. For example, a 5-byte
            // UTF-8 value gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            // URL-safe Base64 without padding lets the value go into form fields and URLs without
            // further escaping.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt the value", e);
        }
    }

    /**
     * @param value a value made by {@link #encrypt(String)}, may be null
     * @return the plain text, or null for null
     * @throws IllegalArgumentException when the value was not encrypted with this key or was altered
     */
    public String decrypt(String value) {
        if (value == null) {
            return null;
        }
        byte[] data;
        try {
            // Whitespace around the value is tolerated.
            data = Base64.getUrlDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The value is not an encrypted value", e);
        }
        // A value no longer than the IV cannot hold a cipher text. Shorter cipher texts are
        // rejected by the tag check in doFinal.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("The value is not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes of the decoded value.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong key or altered bytes fail the GCM tag check. That failure is reported as bad
            // input, not as a configuration error.
            throw new IllegalArgumentException("The value could not be decrypted", e);
        }
    }

    private static SecretKey deriveKey(String secret) {
        try {
            // SHA-256 gives 32 bytes, so the key is AES-256. The same secret always gives the same
            // key, so stored values stay readable only while the secret is unchanged.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(hash, ALGORITHM);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create the encryption key", e);
        }
    }
}
