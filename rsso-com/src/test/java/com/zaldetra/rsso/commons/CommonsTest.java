/*
 * Exercises the shared utility classes through their public round trips. These cover certificate
 * and key generation with PEM conversion and signing, and tenant onboarding that passes one
 * configuration document and named content files to two callbacks. They also cover CSRF tokens,
 * goto-URL checks, query-parameter removal, HTML escaping, Base64, a properties reader and the
 * step timing log. Each test builds its own objects. tenantOnboarding changes a system property
 * and moves a class-path resource, and puts both back in finally blocks so later tests see the
 * original state.
 */
package com.zaldetra.rsso.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.rsso.commons.TenantConfigurator.TenantConfigurationException;
import com.zaldetra.rsso.commons.processing.ProcessingLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonsTest {

    @Test
    void certificates() throws Exception {
        KeyPair pair = CertificateUtil.generateKeyPair();
        Certificate certificate = CertificateUtil.generateCertificate(pair, "agent", "Example");
        // verify throws unless the certificate was signed by the pair's private key, so passing
        // shows the generated certificate is self-signed with that pair.
        certificate.verify(pair.getPublic());

        Certificate copy = CertificateUtil.getCertificate(CertificateUtil.getPEMString(certificate));
        assertEquals(certificate, copy);
        // Even with its line breaks stripped, the PEM text is accepted by getSigningKey, and the
        // key it yields equals the pair's public key.
        assertEquals(pair.getPublic(), CertificateUtil.getSigningKey(CertificateUtil.getInPemFormat(certificate).replace("\n", "")));
        assertTrue(CertificateUtil.getInPemFormat(pair.getPublic()).startsWith("-----BEGIN PUBLIC KEY-----\n"));

        String privatePem = CertificateUtil.getInPemFormat(pair.getPrivate());
        // Keeps the text between the first and the last line break, which drops the BEGIN header
        // line and the END footer line and leaves only the Base64 body that loadPrivateKey is
        // given here.
        String privateBase64 = privatePem.substring(privatePem.indexOf('\n') + 1, privatePem.lastIndexOf('\n'));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(CertificateUtil.loadPrivateKey(privateBase64));
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        // Verifying against the certificate parsed back from PEM shows that the private key
        // reloaded from Base64 and the reparsed certificate still belong together.
        signature.initVerify(copy);
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));
    }

    @Test
    void tenantOnboarding() throws Exception {
        Map<String, String> pushed = new HashMap<>();
        TenantConfigurator configurator = new TenantConfigurator();
        // With a null path the built-in template is used. The first callback gets the
        // configuration text and the second gets each content file by name, so the map's two
        // entries are the configuration and the single file login-page.
        configurator.onboard(null, configuration -> pushed.put("configuration", configuration), pushed::put);
        assertEquals(2, pushed.size());
        assertTrue(pushed.get("configuration").startsWith("<?xml"));
        assertTrue(pushed.get("configuration").contains("<default-token-cookie-domain>old.example<"));
        assertEquals("<html><body>Sign in</body></html>", pushed.get("login-page").trim());

        // An external file replaces the template. The asserts below show that its cookie domain
        // ext.example gives way to the rsso.cookie.domain.name system property, and that its
        // cookie name a is replaced by sso_ followed by digits.
        Path external = Files.createTempFile("tenant", ".xml");
        Files.writeString(external, "<?xml version=\"1.0\"?>\n<tenant><default-token-cookie-name>a</default-token-cookie-name>"
                + "<default-token-cookie-domain>ext.example</default-token-cookie-domain></tenant>");
        System.setProperty("rsso.cookie.domain.name", "new.example");
        try {
            configurator.onboard(external.toString(), configuration -> pushed.put("configuration", configuration), pushed::put);
        } finally {
            // Cleared in finally so the property cannot reach other tests even when onboard
            // throws.
            System.clearProperty("rsso.cookie.domain.name");
        }
        assertTrue(pushed.get("configuration").contains("<default-token-cookie-domain>new.example</default-token-cookie-domain>"));
        assertTrue(pushed.get("configuration").matches("(?s).*<default-token-cookie-name>sso_\\d+</default-token-cookie-name>.*"));

        // a resource listed in content.properties is missing
        Path login = Paths.get(getClass().getResource("/tenant/login.html").toURI());
        Path aside = login.resolveSibling("login.html.aside");
        // Renaming the file inside the test class path makes the lookup fail. The move back in
        // finally runs even when the assertion fails, so the next test still finds the resource.
        Files.move(login, aside);
        try {
            assertThrows(TenantConfigurationException.class, () -> configurator.onboard(null, c -> { }, (a, c) -> { }));
        } finally {
            Files.move(aside, login);
        }
    }

    @Test
    void requestUtilities() throws Exception {
        String csrf = CommonsUtil.generateCSRFToken("session-1", "user");
        // The token is tied to both session and user: the same token with another session is
        // rejected, and a string not produced by generateCSRFToken is rejected too.
        assertTrue(CommonsUtil.isCSRFValid(csrf, "session-1", "user"));
        assertFalse(CommonsUtil.isCSRFValid(csrf, "session-2", "user"));
        assertFalse(CommonsUtil.isCSRFValid("no-salt", "session-1", "user"));

        // The host is matched by domain suffix without regard to case. The domain appearing only
        // in the query, or after a backslash and @, does not make a URL valid.
        assertTrue(CommonsUtil.isGotoUrlValid("https://app.example.com/path?x=1", "example.com"));
        assertTrue(CommonsUtil.isGotoUrlValid("https://EXAMPLE.com/", "example.com"));
        assertFalse(CommonsUtil.isGotoUrlValid("https://evil.test/?example.com", "example.com"));
        assertFalse(CommonsUtil.isGotoUrlValid("https://evil.test\\@app.example.com/", "example.com"));

        // The named parameter is removed together with its separator, and a slash just before the
        // query is dropped. A parameter whose name only begins with the same text, such as
        // tokenType, is kept.
        assertEquals("https://h/forms/goto?keyset=1", CommonsUtil.removeRequestParameter("https://h/forms/goto?keyset=1&token=abc", "token"));
        assertEquals("https://h/forms/goto?keyset=1", CommonsUtil.removeRequestParameter("https://h/forms/goto/?token=abc&keyset=1", "token"));
        assertEquals("https://h/goto?tokenType=x", CommonsUtil.removeRequestParameter("https://h/goto?token=abc&tokenType=x", "token"));
        // a properties file inside a jar is read, though it can't be watched
        assertEquals("gson", new PropertiesWatcher("META-INF/maven/com.google.code.gson/gson/pom.properties").getProperty("artifactId"));
        // Each of <, >, ", & and ' is escaped, with the single quote written as a numeric entity.
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", CommonsUtil.escapeHTML("<a href=\"x\">&'"));
        assertEquals("text", CommonsUtil.decodeBase64(CommonsUtil.encodeBase64("text")));

        // addNewAndCloseLastStep closes read and opens write, so the text still ends with NOT
        // FINISHED until closeLastStep. The finished text then numbers the steps from 1 and ends
        // with a start - end = elapsed line.
        ProcessingLog log = new ProcessingLog();
        log.addStep("read");
        log.addNewAndCloseLastStep("write");
        assertTrue(log.toString().endsWith("NOT FINISHED"), log.toString());
        log.closeLastStep();
        assertEquals(2, log.getRecordsCount());
        assertTrue(log.toString().matches("(?s)\nStep: 1 - read\\..*\nStep: 2 - write\\..*\nFrom start to end: \\d+ - \\d+ = \\d+"), log.toString());
    }
}
