/*
 * Opens HTTP(S) connections and sends requests for callers. establishConnection opens the URL,
 * optionally sets caching, request method, headers and a UTF-8 body, then connects and turns the
 * response code into either a returned connection or an exception. When the system property named
 * by DISABLE_TLS_CHECKS_PROPERTY reads true, skipHttpsVerifier gives an HTTPS connection a socket
 * factory built on a trust manager that accepts any certificate chain. That factory is built once
 * and kept in a static field, so later connections share it. Network-level failures surface as
 * RssoConnectivityException, and other failures surface as IOException.
 */
package com.zaldetra.rsso.commons;

import com.zaldetra.rsso.commons.exception.RssoConnectivityException;
import com.zaldetra.rsso.commons.exception.RssoException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.slf4j.Logger;

public class HttpsUtil {

    /**
     * Read through Boolean.parseBoolean, so only the text true, in any letter case, changes
     * behaviour; an unset property leaves certificate checks as the JDK does them.
     */
    public static final String DISABLE_TLS_CHECKS_PROPERTY = "com.zaldetra.rsso.tls.disable.checks";

    private static final Logger log = RSSOLoggerFacade.getLogger(HttpsUtil.class);

    /**
     * Both check methods return without throwing, so every presented client or server chain
     * passes.
     */
    private static final TrustManager[] ALL_TRUSTING_TRUST_MANAGER = new TrustManager[] { new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] ignoredCerts, String ignoredAuthType) {
            //nothing to check client
        }

        @Override
        public void checkServerTrusted(X509Certificate[] ignoredCerts, String ignoredAuthType) {
            //nothing to check server
        }
    } };

    /**
     * Created on the first call to setAcceptAllVerifier and reused for every later connection.
     */
    private static SSLSocketFactory sslSocketFactory;

    private HttpsUtil() {
        // Throwing here also stops instantiation through reflection.
        throw new IllegalAccessError("Utility class - can't be instantiated");
    }

    /**
     * Only an HttpsURLConnection with the property set is changed; plain HTTP connections and runs
     * without the property return untouched. Key setup failures are logged and rethrown as
     * RssoException.
     */
    public static void skipHttpsVerifier(URLConnection connection) throws RssoException {
        if (connection instanceof HttpsURLConnection && Boolean.parseBoolean(System.getProperty(DISABLE_TLS_CHECKS_PROPERTY))) {
            try {
                setAcceptAllVerifier((HttpsURLConnection) connection);
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                log.warn("Failed to skip https verifier", e);
                throw new RssoException("Failed to skip https verifier", e);
            }
        }
    }

    private static void setAcceptAllVerifier(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        // Create the socket factory.
        // Reusing the same socket factory allows sockets to be
        // reused, supporting persistent connections.
        log.debug("Going to accept all verifiers");

        // The null check means the context is initialized once and its factory is reused
        // afterwards.
        if (sslSocketFactory == null) {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, ALL_TRUSTING_TRUST_MANAGER, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
        }

        connection.setSSLSocketFactory(sslSocketFactory);
    }


    /**
     * connectionURL - mandatory;
     * connectionMethod - e.g. GET or POST, null - means no request method, headers or payload are set.
     * useCaches - default is 'null', for custom usage should be specified
     * bodyParams - optional request payload
     * requestProperties - optional request headers
     *
    */
    public static HttpURLConnection establishConnection(URL connectionURL) throws IOException {
        // With a null method, only the connection is opened and connected: no method, headers or
        // body are set, so the JDK default GET applies.
        return establishConnection(connectionURL, null, null, null, null);
    }

    public static HttpURLConnection establishConnection(URL connectionURL, String connectionMethod, Boolean useCaches,
                                                        Map<String, String> bodyParams, Map<String, String> requestProperties) throws IOException {
        // Any body given here is sent form-encoded, not as JSON.
        return establishConnection(connectionURL, connectionMethod, useCaches, bodyParams, requestProperties, false);
    }

    /**
     * To send a request body e.g. SAML logout request or some POST parameters like username and password for authentication any request method is
     * allowed. It is also possible to mark request as not cached or to add some custom request headers.
    */
    public static HttpURLConnection establishConnection(URL connectionURL, String connectionMethod, Boolean useCaches,
                                                        Map<String, String> bodyParams, Map<String, String> requestProperties,
                                                        boolean isJsonPayload) throws IOException {
        // The check runs before openConnection, so a null URL fails before any network work.
        CommonsUtil.validateNotNull(connectionURL, "Connection URL can't be null");
        // The cast expects an http or https URL; other schemes throw ClassCastException here,
        // outside the try block below.
        HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
        if (useCaches != null) {
            urlConnection.setUseCaches(useCaches);
        }
        String url = connectionURL.toString();
        try {
            // The socket factory must be in place before the connection is opened, so this runs
            // before any I/O.
            skipHttpsVerifier(urlConnection);
            if (connectionMethod != null) {
                // setDoOutput must come before getOutputStream. Headers and body are only applied
                // when a method is given; with a null method they are ignored.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(connectionMethod);
                if (!CommonsUtil.isNullOrEmpty(requestProperties)) {
                    requestProperties.forEach(urlConnection::setRequestProperty);
                }
                if (!CommonsUtil.isNullOrEmpty(bodyParams)) {
                    // getOutputStream opens the connection itself, so when a body is written the
                    // connect call below has no further effect. Try-with-resources closes the
                    // writer before the response is read.
                    try (OutputStream os = urlConnection.getOutputStream();
                         OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8.name())) {
                        osw.write(constructPayload(bodyParams, isJsonPayload));
                        osw.flush();
                    }
                }
            }
            urlConnection.connect();
        } catch (SocketException | SocketTimeoutException | SSLException | UnknownHostException ue) {
            log.warn(Str.concat("Could not communicate to '{}'", url), ue);
            throw new RssoConnectivityException(ue, "Could not communicate to '{}'", url);
        } catch (Exception e) {
            log.warn("Issue while communicating", e);
            throw new IOException(e);
        }

        int responseCode = urlConnection.getResponseCode();
        String responseCodeLogStmt = Str.concat("Server '{}' responded '{}', '{}'", url, responseCode, urlConnection.getResponseMessage());
        // A 404 gets its own RssoConnectivityException. Other codes above 403, such as 405 or 500,
        // become IOException. A 401 or 403 is not above 403, so the connection is returned to the
        // caller.
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            log.warn(responseCodeLogStmt);
            throw new RssoConnectivityException("URL was not found: " + url);
        }
        if (responseCode > HttpURLConnection.HTTP_FORBIDDEN) {
            log.warn(responseCodeLogStmt);
            throw new IOException(Str.concat("Issue while communicating, response code '{}'", responseCode));
        } else {
            log.debug(responseCodeLogStmt);
        }

        return urlConnection;
    }

    /**
     * Entries follow the map's iteration order, and null values become the text null through
     * String.valueOf. In JSON mode, {a=1} gives {"a":"1"}, with every value written as a string.
     * In form mode, {user=a b, pw=1} gives user=a+b&pw=1.
     */
    private static String constructPayload(Map<String, String> payload, boolean isJsonPayload) {
        Stream<Map.Entry<String, String>> entriesStream = payload.entrySet().stream();

        if (isJsonPayload) {
            return entriesStream.map(entry -> JSONObject.quote(entry.getKey()) + ":" + JSONObject.quote(String.valueOf(entry.getValue())))
                    .collect(Collectors.joining(",", "{", "}"));
        } else {
            return entriesStream.map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
        }
    }
}
