package com.zaldetra.rsso.commons.crypto;

/**
 * Thrown when a string can not be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = -3305284729584617113L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
