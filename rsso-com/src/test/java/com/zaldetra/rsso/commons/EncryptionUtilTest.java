/*
 * Checks EncryptionUtil's two modes. Text encrypted with an explicit key decrypts only with that
 * same key, and fails once one character is changed. The methods without a key use a key file that
 * also accepts text made with an older key. main prints the ciphertext of its first argument,
 * using the optional second argument as the key.
 */
package com.zaldetra.rsso.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldetra.rsso.commons.crypto.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EncryptionUtilTest {

    @Test
    void explicitKeyRoundTripAndFailures() throws Exception {
        String text = EncryptionUtil.encrypt("secret message", "k1");
        assertNotEquals("secret message", text);
        assertEquals("secret message", EncryptionUtil.decrypt(text, "k1"));
        assertThrows(EncryptionException.class, () -> EncryptionUtil.decrypt(text, "k2"));
        // Picks a character certain to differ from the one at index 20, so the altered text never
        // equals the original and its decryption must throw.
        String altered = (text.charAt(20) == 'A' ? "B" : "A");
        assertThrows(EncryptionException.class,
                () -> EncryptionUtil.decrypt(text.substring(0, 20) + altered + text.substring(21), "k1"));
    }

    @Test
    void keyFileRotationAndMain() throws Exception {
        assertEquals("hello", EncryptionUtil.decrypt(EncryptionUtil.encrypt("hello")));
        assertEquals("hello", EncryptionUtil.decrypt(EncryptionUtil.encrypt("hello", "test-current-key"), "test-current-key"));
        // text made with the old key still decrypts with the key file
        assertEquals("old", EncryptionUtil.decrypt(EncryptionUtil.encrypt("old", "test-old-key")));
        // Text made with a key the key file does not hold can't be decrypted by the method that
        // takes no key.
        assertThrows(EncryptionException.class, () -> EncryptionUtil.decrypt(EncryptionUtil.encrypt("x", "unknown")));

        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured in a buffer and the real stream is restored in finally. Each main
        // call prints one line, read back by splitting on the platform line separator.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            EncryptionUtil.main(new String[] {"from main", "k"});
            EncryptionUtil.main(new String[] {"from file"});
        } finally {
            System.setOut(stdout);
        }
        String[] printed = out.toString(StandardCharsets.UTF_8).split(System.lineSeparator());
        assertEquals("from main", EncryptionUtil.decrypt(printed[0], "k"));
        assertEquals("from file", EncryptionUtil.decrypt(printed[1]));
    }
}
