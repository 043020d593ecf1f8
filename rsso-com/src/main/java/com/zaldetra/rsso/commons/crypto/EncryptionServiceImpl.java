/*
 * Encrypts and decrypts strings with AES-GCM under a 256-bit key taken from the SHA-256 hash of
 * the key string. encrypt draws a fresh 12-byte IV for each call, puts it before the ciphertext
 * and tag, and Base64-encodes the result. decrypt splits the decoded bytes at the same 12-byte
 * offset, so both sides must use the same key string.
 */
package com.zaldetra.rsso.commons.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption with a key made from the SHA-256 of the key string. The random IV stands in
 * front of the ciphertext, and the whole is Base64 text.
 */
class EncryptionServiceImpl implements EncryptionService {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt depends on this exact length to find where the ciphertext starts.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 16-byte tag is appended by doFinal, so the output length is 12 plus the plaintext bytes
     * plus 16. For example, abc gives 31 bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec secretKey;

    EncryptionServiceImpl(String key) throws EncryptionException {
        try {
            // SHA-256 always gives 32 bytes, so a key string of any length yields an AES-256 key.
            // A null key throws NullPointerException, which is not caught here.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to create encryption key", e);
        }
    }

    @Override
    public String encrypt(String plainText) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Because the IV is fresh on each call, the same plaintext encrypts to different text
            // every time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to encrypt message", e);
        }
    }

    @Override
    public String decrypt(String cipherText) throws EncryptionException {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Data shorter than 12 bytes makes GCMParameterSpec throw IllegalArgumentException, as
            // does invalid Base64. Wrong-key or altered data fails the tag check in doFinal. All
            // of these become EncryptionException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException("Failed to decrypt message", e);
        }
    }
}
