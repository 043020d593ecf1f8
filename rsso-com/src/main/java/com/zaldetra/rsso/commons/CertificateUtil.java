package com.zaldetra.rsso.commons;

import com.zaldetra.rsso.commons.version.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * The util to work with certificate, keys, signatures
 */
public class CertificateUtil {

    private static final Logger log = LoggerFactory.getLogger(CertificateUtil.class);

    private static final String PRIVATE_KEY = "PRIVATE KEY";
    private static final String PUBLIC_KEY = "PUBLIC KEY";
    private static final String CERTIFICATE = "CERTIFICATE";

    /**
     * Certificate valid period
     */
    private static final long VALID_PERIOD = 315_360_000_000L;

    /**
     * The constructor
     */
    private CertificateUtil() {
    }

    /**
     * Decodes the certificate from base64 string
     *
     * @param base64Encoded certificate string
     * @return certificate instance
     * @throws CertificateException if certificate cannot be converted
     */
    public static Certificate getCertificate(String base64Encoded) throws CertificateException {
        if (CommonsUtil.isNullOrEmpty(base64Encoded)) {
            throw new CertificateException("Empty certificate data");
        }

        try (ByteArrayInputStream is = new ByteArrayInputStream(base64Encoded.getBytes())) {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(Base64.getDecoder().wrap(is));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Provides certificate in PEM string format
     *
     * @param certificate certificate
     * @return PEM certificate string
     * @throws CertificateEncodingException if certificate is null
     */
    public static String getPEMString(final Certificate certificate) throws CertificateEncodingException {
        if (certificate == null) {
            throw new CertificateEncodingException("Certificate is null");
        }
        return CommonsUtil.encodeBase64(certificate.getEncoded());
    }

    /**
     * Returns PEM text representation of the provided certificate object
     *
     * @param certificate certificate object
     * @return 'PEM' text string
     */
    public static String getInPemFormat(Certificate certificate) throws CertificateEncodingException {
        CommonsUtil.validateNotNull(certificate, CERTIFICATE);
        return getInPemFormat(CERTIFICATE, certificate.getEncoded());
    }

    /**
     * Returns PEM text representation of the provided public key object
     *
     * @param key public key
     * @return 'PEM' text string
     */
    public static String getInPemFormat(PublicKey key) {
        CommonsUtil.validateNotNull(key, PUBLIC_KEY);
        return getInPemFormat(PUBLIC_KEY, key.getEncoded());
    }

    /**
     * Returns PEM text representation of the provided private key object
     *
     * @param key private key
     * @return 'PEM' text string
     */
    public static String getInPemFormat(PrivateKey key) {
        CommonsUtil.validateNotNull(key, PRIVATE_KEY);
        return getInPemFormat(PRIVATE_KEY, key.getEncoded());
    }

    private static String getInPemFormat(final String type, final byte[] bytes) {
        return String.format("-----BEGIN %1$s-----\n%2$s\n-----END %1$s-----", type, CommonsUtil.encodeBase64(bytes));
    }

    /**
     * Generates key pair
     *
     * @return KeyPair instance {@link KeyPair}
     */
    public static KeyPair generateKeyPair() {
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[64];
        random.nextBytes(randomBytes);
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator.initialize(2048, random);
            return keyGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to obtain KeyPairGenerator", e);
        }
    }

    /**
     * Generates a self-signed certificate for the provided key pair
     *
     * @param pair             a pair of the private and public keys
     * @param commonName       common name
     * @param organizationName organization name
     * @return {@link Certificate} instance
     */
    @SuppressWarnings("restriction")
    public static Certificate generateCertificate(KeyPair pair, String commonName, String organizationName) {
        PrivateKey privateKey = pair.getPrivate();
        Date from = new Date();
        Date to = new Date(from.getTime() + VALID_PERIOD);

        try {
            X500Name owner = new X500Name(Str.concat("CN={}, O={}, C=INT", commonName, organizationName));
            // We are the issuer too - self signed
            X500Name issuer = new X500Name(Str.concat("CN=BMC Remedy SSO {} build {}, O=BMC Software, C=US",
                    Version.CURRENT, Version.BUILD));

            X509CertInfo info = new X509CertInfo();
            info.set(X509CertInfo.VALIDITY, new CertificateValidity(from, to));
            info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(64, new SecureRandom())));
            info.set(X509CertInfo.SUBJECT, owner);
            info.set(X509CertInfo.ISSUER, issuer);
            info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
            info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
            AlgorithmId algo = AlgorithmId.get("MD5withRSA");
            info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));

            String algorithm = "SHA256withRSA";
            // Sign the cert to identify the algorithm that's used.
            X509CertImpl cert = new X509CertImpl(info);
            cert.sign(privateKey, algorithm);

            // Update the algorithm, and resign.
            algo = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);
            info.set(X509CertInfo.ALGORITHM_ID + "." + CertificateAlgorithmId.ALGORITHM, algo);
            cert = new X509CertImpl(info);
            cert.sign(privateKey, algorithm);
            return cert;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrieve public key to verify signature from the certificate data.
     *
     * @param certificate certificate data
     * @return signing key to verify token signature
     */
    public static Key getSigningKey(String certificate) {
        if (certificate == null || certificate.isEmpty()) {
            return null;
        }

        String formattedCert = formatCertificate(certificate);
        try (InputStream stream = new ByteArrayInputStream(formattedCert.getBytes(StandardCharsets.UTF_8))) {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(stream)
                    .getPublicKey();
        } catch (CertificateException ex) {
            log.warn("Failed to get a signing key from certificate '{}'", certificate, ex);
        } catch (IOException e) {
            // close() doesn't raise such an exception because the underlying ByteArrayInputStream
        }

        return null;
    }

    /**
     * Converts a base64 encoded PKCS#8 private key into a {@link PrivateKey} object.
     *
     * @param privateKeyStr base64 encoded PKCS#8 private key
     * @return The {@link PrivateKey} object representing the provided private key.
     * @throws NoSuchAlgorithmException if RSA is not available
     * @throws InvalidKeySpecException  if the key data is invalid
     */
    public static PrivateKey loadPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        byte[] byteKey = Base64.getMimeDecoder().decode(privateKeyStr);

        return loadPrivateKey(byteKey);
    }

    /**
     * Converts private key(bytes array) into a {@link PrivateKey} object.
     *
     * @param privateKey PKCS#8 encoded private key bytes
     * @return The {@link PrivateKey} object representing the provided private key.
     * @throws NoSuchAlgorithmException if RSA is not available
     * @throws InvalidKeySpecException  if the key data is invalid
     */
    public static PrivateKey loadPrivateKey(byte[] privateKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(privateKey);

        return kf.generatePrivate(keySpecPKCS8);
    }

    /**
     * Formats certificate string. Provides needed \n symbols
     *
     * @param certificate initial certificate string without certain \n symbols
     * @return formatted certificate string
     */
    private static String formatCertificate(String certificate) {
        return certificate.replace("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\n")
                .replace("-----END CERTIFICATE-----", "\n-----END CERTIFICATE-----");
    }
}
