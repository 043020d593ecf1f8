package com.zaldetra.rsso.commons;

import com.zaldetra.rsso.commons.exception.RssoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class CommonsUtil {

    private static final Logger log = RSSOLoggerFacade.getLogger(CommonsUtil.class);

    /**
     * Programmatic RuntimeException for CommonUtils
     */
    private static class CommonsUtilException extends RuntimeException {
        private static final long serialVersionUID = -2990650299471273954L;

        CommonsUtilException(String message) {
            super(message);
        }
    }

    /**
     * private constructor
     */
    private CommonsUtil() {
    }

    /**
     * Converts a boolean to 0 if false, 1 if true
     *
     * @param condition value of the boolean value
     * @return condition ? 1 : 0
     */
    public static int toInt(boolean condition) {
        return condition ? 1 : 0;
    }

    /**
     * Throws IllegalArgumentException if object is null
     *
     * @param object the value to check
     * @param name   the argument name used in the error message
     * @throws CommonsUtilException if name is null
     * @throws IllegalArgumentException if object is null
     */
    public static void validateNotNull(Object object, String name) {
        if (name == null) {
            throw new CommonsUtilException("Argument name is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("Argument is a null: '" + name + "'");
        }
    }

    /**
     * Decodes the provided byte array using the java.util.Base64.Decoder
     * decoder.
     *
     * @param encodedBytes the byte array containing the base64 encoded data.
     * @return Base64 encoded data as a byte array.
     */
    public static byte[] decodeBase64(byte[] encodedBytes) {
        return parseBase64Binary(new String(encodedBytes));
    }

    /**
     * Decodes the provided string using java.util.Base64.Decoder decoder.
     *
     * @param encodedString the base64 encoded string.
     * @return base64 encoded data as a string
     */
    public static String decodeBase64(String encodedString) {
        StringBuilder encodedStringBuilder = new StringBuilder(encodedString);
        while (encodedStringBuilder.length() % 4 != 0) {
            encodedStringBuilder.append('=');
        }

        return new String(parseBase64Binary(encodedStringBuilder.toString()));
    }

    /**
     * Encode the provided data using the base64 encoder with no line breaks.
     *
     * @param sourceBytes bytes representing the data to be encoded.
     * @return base64 encoded data as a string.
     */
    public static String encodeBase64(byte[] sourceBytes) {
        return Base64.getEncoder().encodeToString(sourceBytes);
    }

    /**
     * Encodes the provided string with the base64 encoder.
     *
     * @param source the string containing the data to be encoded.
     * @return base64 encoded data as a string.
     */
    public static String encodeBase64(String source) {
        StringBuilder result = new StringBuilder(encodeBase64(source.getBytes()));
        while (result.length() % 4 != 0) {
            result.append('=');
        }
        return result.toString();
    }

    /**
     * Verify if the token id has a prefix for re-authentication.
     *
     * @param id The token id.
     * @return true if the token id has a prefix for re-authentication, else false.
     */
    public static boolean isReAuthnTokenId(String id) {
        return id.startsWith("r_");
    }

    /**
     * Generates a SSOToken id.
     *
     * @param isReAuthn true if should generate a SSOToken id for re-authentication.
     * @return A unique string that represent the SSOToken id.
     */
    public static String generateSSOTokenId(boolean isReAuthn) {
        String tokenPrefix = isReAuthn ? "r_" : "_";

        return (tokenPrefix + UUID.randomUUID());
    }

    /**
     * Escapes special characters within the HTML.
     *
     * @param unescaped text to escape
     * @return escaped text, or null if the input is null
     */
    public static String escapeHTML(String unescaped) {
        if (null == unescaped) {
            return null;
        }

        StringBuilder escaped = new StringBuilder(unescaped.length());
        char[] chars = unescaped.toCharArray();
        int start = 0;
        for (int i = 0; i < chars.length; i++) {
            String escapedSymbol = escapedSymbol(chars[i]);
            if (escapedSymbol != null) {
                escaped.append(chars, start, i - start);
                escaped.append(escapedSymbol);
                start = i + 1;
            }
        }
        escaped.append(chars, start, chars.length - start);
        return escaped.toString();
    }

    /**
     * Generates a random string of the specified length.
     *
     * @param size length of the string
     * @return Random String
     */
    public static String generateRandomString(int size) {
        String chars = "0123456789" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Returns true if the given Realm Id is the Default Realm ("*") true is returned.
     *
     * @param realmId realm id to check
     * @return true if realmId is "*"; else false
     */
    public static boolean isDefaultRealm(final String realmId) {
        return "*".equals(realmId);
    }

    /**
     * Return URL string with query string attached. If URL contains '?' then the provided query string will be
     * attached via '&' delimiter else it will be attached via '?'.
     *
     * @param url      The url for appending query string;
     * @param queryStr GET query string, is not persisted.
     * @return URL string with query string appended.
     */
    public static String getURLWithQueryString(String url, String queryStr) {
        return url + (url.contains("?") ? '&' : '?') + queryStr;
    }

    /**
     * Checks if the passed GOTO URL is valid and it's host matches the provided cookieDomain attribute.
     *
     * @param gotoUrl      URL to check
     * @param cookieDomain domain the host must match
     * @return true if gotoUrl is valid and it's host matches the provided cookieDomain attribute, else false.
     */
    public static boolean isGotoUrlValid(String gotoUrl, String cookieDomain) {
        try {
            String decodedGotoUrl = URLDecoder.decode(gotoUrl, StandardCharsets.UTF_8.name());
            int charIndex = decodedGotoUrl.indexOf('\\');
            if (charIndex >= 0) {
                decodedGotoUrl = decodedGotoUrl.substring(0, charIndex);
            }

            String gotoHost = splitUrl(decodedGotoUrl).getHost();
            if (!gotoHost.matches("^\\p{ASCII}*$")) {
                log.debug("Goto URL contains non-ASCII characters - not supported: '{}'", gotoUrl);
                return false;
            }
            return gotoHost.equalsIgnoreCase(cookieDomain)
                    || gotoHost.toLowerCase().endsWith("." + cookieDomain.toLowerCase());
        } catch (RssoException | UnsupportedEncodingException | IllegalArgumentException e) {
            log.debug("Goto URL is not valid: '{}'", gotoUrl, e);
            return false;
        }
    }

    public static  boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] ar) {
        return ar == null || ar.length == 0;
    }

    /**
     * Remove specified parameter from the request. IMPORTANT: limitation is expected URL structure to be in the form:
     * <base url with domain>?key1=value1&key2=value2, e.g. https://host:port/arsys/forms/gotoURL?keyset=param1
     * Following url structure is not supported: https://host:port/arsys/forms/gotoURL/?keyset=param1
     *
     * @param targetUrl      URL
     * @param requestParamName request param name to remove
     * @return request URL without the specified parameter
     */
    public static String removeRequestParameter(String targetUrl, String requestParamName) {
        String pattern = "[&?]" + Pattern.quote(requestParamName) + "(=.*?)?(?=&|\\?|$)";
        String replacement = targetUrl.replace("/?", "?");
        replacement = replacement.replaceAll(pattern, "");
        return replacement.contains("?") ? replacement : replacement.replaceFirst("\\&", "?");
    }

    /**
     * Utility method to escape Special html characters from a unescaped string.
     *
     * @param c character to escape
     * @return the escaped form, or null if the character needs no escaping
     */
    private static String escapedSymbol(char c) {
        switch (c) {
            case '<':
                return "&lt;";
            case '>':
                return "&gt;";
            case '&':
                return "&amp;";
            case '\'':
                return "&#39;";
            case '"':
                return "&quot;";
            default:
                return null;
        }
    }

    /**
     * Decodes the provided string using java.util.Base64.Decoder decoder.
     *
     * @param encodedString the base64 encoded string.
     * @return base64 encoded data as a string
     */
    private static byte[] parseBase64Binary(String encodedString) {
        Objects.requireNonNull(encodedString, "Encoded string can't be null");
        String sanitizedString = encodedString.replaceAll("\\s+", "");
        return Base64.getDecoder().decode(sanitizedString);
    }

    /**
     * Generate the hash from the specified text
     *
     * @param text text to hash
     * @return A hex string that represent the MD5 hash of the specified text.
     * @throws RssoException if MD5 is not available
     */
    private static String getHash(String text) throws RssoException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));

            BigInteger bg = new BigInteger(1, hash);
            StringBuilder hexStr = new StringBuilder(bg.toString(16));
            while (hexStr.length() < 32) {
                hexStr.insert(0, '0');
            }
            return hexStr.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("Cannot generate CSRF", e);
            throw new RssoException(e);
        }
    }

    /**
     * Generate the hash from the concatenation of <code>salt</code> and <code>values</code>
     *
     * @param salt   salt prepended to the values
     * @param values values to hash
     * @return A string in the format [salt]:[hash]
     * @throws RssoException if the hash cannot be generated
     */
    private static String generateHash(String salt, String... values) throws RssoException {
        StringBuilder builder = new StringBuilder();
        builder.append(salt);
        for (String value : values) {
            builder.append(value);
        }
        String hash = getHash(builder.toString());

        return Str.concat("{}:{}", salt, hash);
    }

    /**
     * Generate the CSRF token from the concatenation of <code>values</code>
     *
     * @param values values to build the token from
     * @return A string in the format [salt]:[hash]
     * @throws RssoException if the hash cannot be generated
     */
    public static String generateCSRFToken(String... values) throws RssoException {
        String salt = generateRandomString(16);
        return generateHash(salt, values);
    }

    /**
     * Validate the specified <code>token</code> obtained from the concatenation of <code>values</code>
     *
     * @param token  token to validate
     * @param values values the token was built from
     * @return true if the token matches the values, else false
     * @throws RssoException if the hash cannot be generated
     */
    public static boolean isCSRFValid(String token, String... values) throws RssoException {
        boolean isValid = false;

        if (token != null) {
            String[] strings = token.split(":");
            if (strings.length == 2) {
                String generated = generateHash(strings[0], values);
                isValid = generated.equals(token);
            }
        }

        log.debug("CSRF token is {}valid", isValid ? "" : "in");
        return isValid;
    }

    /**
     * Get the domain name from the <code>url</code>
     *
     * @param url URL to take the host from
     * @return The domain name from <code>url</code>.
     * @throws RssoException if the URL is malformed
     */
    public static String getDomainNameFromURL(String url) throws RssoException {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            log.debug("URL provided: '{}'", url);
            log.error("Cannot get domain from the url", e);
            throw new RssoException(e);
        }
    }

    /**
     * Get the protocol, domain name and port (if present) from the <code>url</code>
     *
     * @param url URL to take the parts from
     * @return The protocol, domain name and port (if present).
     * @throws RssoException if the URL is malformed
     */
    public static String getBaseDomainUrl(String url) throws RssoException {
        return splitUrl(url).toString();
    }

    /**
     * Apply sanity checks on the cookieDomain attribute.
     *
     * @param domain cookie domain to check
     * @return true if the domain has a valid format, else false
     */
    public static boolean isCookieDomainValid(String domain) {
        return domain.matches("^[A-Za-z0-9-]+([\\-.][A-Za-z0-9]+)*"
                + "\\.[A-Za-z]{2,24}[0-9]{0,22}$");
    }

    /**
     * Splits particular URL to simple elements
     *
     * @param url url string
     * @return the parts of the URL
     * @throws RssoException if the URL is malformed
     */
    public static UrlParts splitUrl(String url) throws RssoException {
        try {
            return new UrlParts(url);
        } catch (MalformedURLException e) {
            log.debug("URL provided: '{}'", url);
            log.warn("Cannot split url", e);
            throw new RssoException(e);
        }
    }

    /**
     * Get String from the Input Stream
     *
     * @param in the input stream
     * @return String from the Input Stream
     * @throws IOException if reading the stream fails
     */
    public static String streamToString(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }
}
