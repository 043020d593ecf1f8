package com.zaldetra.rsso.commons.crypto;

/**
 * Basic encryption and decryption.
 *
 */
public interface EncryptionService {

    /**
     * Encrypts a string.
     *
     * @param plainText string to be encrypted
     * @return encrypted and encoded string
     * @throws EncryptionException if something goes wrong
     */
    String encrypt(String plainText) throws EncryptionException;

    /**
     * Decrypts a string.
     *
     * @param cipherText encrypted string
     * @return decrypted, decoded string
     * @throws EncryptionException if something goes wrong
     */
    String decrypt(String cipherText) throws EncryptionException;

}
