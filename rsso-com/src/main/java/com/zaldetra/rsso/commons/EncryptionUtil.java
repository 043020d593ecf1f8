/*
 * Encrypts and decrypts strings with services built from the key and key.old properties of the
 * rsso.key classpath file, and rebuilds both services whenever the watched file changes. Each call
 * to encrypt or decrypt without an explicit key first runs init, which creates the
 * PropertiesWatcher. Encryption uses only the current key. Decryption tries the current key and
 * falls back to the old key when one is configured. The two-argument variants and main build a
 * one-off service from a key given by the caller.
 */
package com.zaldetra.rsso.commons;

import com.zaldetra.rsso.commons.crypto.EncryptionException;
import com.zaldetra.rsso.commons.crypto.EncryptionService;
import com.zaldetra.rsso.commons.crypto.EncryptionServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to encrypt and decrypt messages.
 * To set up encrypton key - put key into rsso.key file under key property.
 * If old key property will be configured then support of key rotation enabled:
 * encryption takes place using key property, and decryption will be done
 * using old key property, if decryption using key property is not successful. 
 *
 */
public class EncryptionUtil {

    private static final Logger log = LoggerFactory.getLogger(EncryptionUtil.class);
    private static final String KEY_FILE_NAME = "rsso.key";
    private static final String PROP_KEY = "key";
    private static final String PROP_KEY_OLD = PROP_KEY + ".old";
    /**
     * Shared watcher whose change hook refreshes both services; it is reused only while it reports
     * isInitiated.
     */
    private static PropertiesWatcher watcher;
    /**
     * Either service is null when its property is missing or the factory rejects the key, and
     * encrypt and decrypt check for that.
     */
    private static EncryptionService service = null;
    private static EncryptionService oldService = null;

    private EncryptionUtil() {
        // disable creation of util class
    }

    private static void init() {
        // A watcher that found no file, or could not turn its URL into a file, is not initiated,
        // so it is replaced and the file reloaded on every call.
        if (watcher != null && watcher.isInitiated()) {
            return;
        }
        watcher = new PropertiesWatcher(KEY_FILE_NAME) {
            @Override
            protected void propertiesChanged() {
                // Runs on each change to the file, so a new or rotated key takes effect without a
                // restart.
                initServices();
            }
        };
        initServices();
    }

    private static void initServices() {
        String key = watcher.getProperty(PROP_KEY);
        if (key == null) {
            log.error("No encryption service, key is not found");
            service = null;
        } else {
            service = getEncryptionService(key);
        }
        
        String oldKey = watcher.getProperty(PROP_KEY_OLD);
        if (oldKey == null) {
            oldService = null;
        } else {
            oldService = getEncryptionService(oldKey);
        }
    }

    private static EncryptionService getEncryptionService(String key) {
        try {
            return EncryptionServiceFactory.newInstance(key);
        } catch (EncryptionException e) {
            log.error("Failed to get encryption service", e);
            return null;
        }
    }
    
    public static String encrypt(String message) throws EncryptionException {
        init();

        if (service == null) {
            throw new EncryptionException("Failed to encrypt message, no encryption service");
        }

        return service.encrypt(message);
    }

    public static String decrypt(String encryptedMessage) throws EncryptionException {
        init();

        if (oldService == null) {
            if (service == null) {
                throw new EncryptionException("Failed to decrypte message, no decryption service");
            }
            return service.decrypt(encryptedMessage);
        }

        String decryptedMessage = null;

        // If the new key throws, or returns null, the old key is tried next; for example, text
        // encrypted before its key was moved to key.old reaches oldService this way.
        if (service != null) {
            try {
                decryptedMessage = service.decrypt(encryptedMessage);
            } catch (EncryptionException e) {
                log.debug("Failed to decrypt message using new key, fall back to decrypt using old key", e);
            }
        }

        if (decryptedMessage == null) {
            // Exceptions from the old key are not caught and reach the caller.
            return oldService.decrypt(encryptedMessage);
        }

        return decryptedMessage;
    }

    public static String encrypt(String message, String key) throws EncryptionException {
        if (key == null) {
            return encrypt(message);
        } else {
            // A fresh service is built from the given key on every call, and rsso.key is ignored.
            return getEncryptionService(key).encrypt(message);
        }
    }

    public static String decrypt(String encryptedMessage, String key) throws EncryptionException {
        if (key == null) {
            return decrypt(encryptedMessage);
        } else {
            return getEncryptionService(key).decrypt(encryptedMessage);
        }
    }

    /**
     * Prints the encrypted form of the first argument, using the second argument as the key, or
     * rsso.key when there is no second argument.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: java -jar <jarfile> <message-to-encrypt> [key]");
            return;
        }

        String message = args[0];
        String key = args.length > 1 ? args[1] : null;

        try {
            System.out.println(encrypt(message, key));
        } catch (EncryptionException e) {
            e.printStackTrace();
        }
    }
}
