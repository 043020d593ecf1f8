package com.zaldetra.rsso.commons.crypto;

/**
 * Creates an Encryption Service for internal encryption.
 *
 */
public class EncryptionServiceFactory {

    private EncryptionServiceFactory() {
        // no instantiation allowed
    }

    /**
     * Creates a new EncryptionService instance.
     *
     * @param key symmetric key
     * @return new EncryptionService based on the supplied key
     * @throws EncryptionException if something goes wrong
     */
    public static EncryptionService newInstance(final String key) throws EncryptionException {
        // Each call builds a separate instance around the given key; nothing is cached or shared.
        return new EncryptionServiceImpl(key);
    }

}
