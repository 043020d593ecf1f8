/*
 * Fetches SSO settings as a JSON document, authenticating with a bearer consumer access token, and
 * turns it into a map. The map uses the same key names as the header-based service plus session,
 * token-lifetime, cookie and feature settings. getSSOConfig first passes the connection through
 * sanitizeCheckConfigConnection, which refreshes the token and retries once on 403 and turns any
 * other non-200 status into SSOServiceException. The body is parsed into a map of JSON elements.
 * Each field is then converted with load, which throws on a missing key, or loadOptional, which
 * yields null.
 */
package com.zaldetra.rsso.sdk.service;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.HttpsUtil;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.commons.apikey.ApiKey;
import com.zaldetra.rsso.sdk.exception.SSOServiceException;
import com.zaldetra.rsso.sdk.token.ConsumerAccessStatus;
import com.zaldetra.rsso.sdk.token.ConsumerAccessTokenProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * CheckConfigServiceV2 class communicate with RSSO app to discover SSO settings.
 *
 */
public class CheckConfigServiceV2 implements Serializable {

    private static final long serialVersionUID = -3452451837408418027L;

    private static final Logger log = RSSOLoggerFacade.getLogger(CheckConfigServiceV2.class);
    private static final String EXCEPTION_MSG_TEMPLATE = "Missing parameter: '{}'";

    /**
     * Converts a JSON array into its string items; a non-array element makes getAsJsonArray throw
     * IllegalStateException.
     */
    private static final Function<JsonElement, List<String>> getAsList = jsonElement -> {
        List<String> result = new ArrayList<>();
        for (JsonElement jsonItem : jsonElement.getAsJsonArray()) {
            result.add(jsonItem.getAsString());
        }
        return result;
    };

    /**
     * Each string is compiled as a regular expression, so an invalid pattern sent by the server
     * raises PatternSyntaxException while the config is being built. Example: ["^curl/.*"] gives a
     * list holding one compiled Pattern.
     */
    private static final Function<JsonElement, List<Pattern>> getAsListOfPatterns = jsonElement -> getAsList.apply(jsonElement)
            .stream()
            .map(Pattern::compile)
            .collect(Collectors.toList());

    private final String serviceUrl;
    /**
     * Supplies the bearer token for each request and is refreshed in place when the server answers
     * 403.
     */
    private final ConsumerAccessTokenProvider consumerAccessTokenProvider;

    public CheckConfigServiceV2(final String serviceUrl, final ConsumerAccessTokenProvider accessTokenProvider) {
        log.debug("Creating CheckConfigV2 service with URL '{}' and access token '{}'", serviceUrl,
                new ObfuscatedToken(accessTokenProvider.getTokenValue()));
        this.serviceUrl = serviceUrl;
        this.consumerAccessTokenProvider = accessTokenProvider;
    }

    URL obtainConfigServiceURL() throws MalformedURLException {
        return new URL(this.serviceUrl);
    }

    /**
     * Lookup for required fields: a present key is converted by func, and an absent key throws
     * SSOServiceException with a message naming the key. Example: {"max_session_time": 3600} with
     * getAsLong yields 3600L; without that key the call throws. If func itself returns null,
     * Optional.map leaves the value empty, so that case also throws.
     */
    private static <T, J, K> T load(final Map<K, J> parsedPayload, K name, final Function<J, T> func) {
        return Optional.ofNullable(parsedPayload.get(name)).map(func)
                .orElseThrow(() -> new SSOServiceException(Str.concat(EXCEPTION_MSG_TEMPLATE, name)));
    }

    /**
     * Same lookup as load, but a missing key, or a null result from func, yields null instead of
     * an exception.
     */
    private static <T, J, K> T loadOptional(final Map<K, J> parsedPayload, K name, final Function<J, T> func) {
        return Optional.ofNullable(parsedPayload.get(name)).map(func).orElse(null);
    }

    public Map<String, Object> getSSOConfig() throws IOException {

        log.debug("Trying to retrieve the configuration");

        // The returned connection may be a new one, opened after a token refresh, so only that one
        // is read below.
        HttpURLConnection urlConnection = sanitizeCheckConfigConnection(getCheckConfigResourceConnection());

        String payload;

        try (BufferedReader buffer =
                     new BufferedReader(
                             new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))
        ) {
            // Lines are joined with no separator, which does no harm to JSON because raw line
            // breaks can only appear as whitespace between tokens.
            payload = buffer.lines().collect(Collectors.joining());
        }

        if (CommonsUtil.isNullOrEmpty(payload)) {
            throw new SSOServiceException("Missing config payload");
        }

        Map<String, JsonElement> parsedPayload = new Gson().fromJson(payload, new TypeToken<Map<String, JsonElement>>() {
        }.getType());

        // Gson yields null rather than a map when the payload parses to no value, for example the
        // literal null.
        if (parsedPayload == null) {
            throw new SSOServiceException("Invalid config payload");
        }

        Map<String, Object> config = new HashMap<>();
        // Used inside the realm and tenant lambdas below to turn JSON objects into plain maps.
        Gson gson = new Gson();

        config.put("sso-token-cookie-name",
                load(parsedPayload, "cookie_name", JsonElement::getAsString));

        config.put("sso-token-cookie-domain-name",
                load(parsedPayload, "cookie_domain", JsonElement::getAsString));

        config.put("max-session-time",
                load(parsedPayload, "max_session_time",  JsonElement::getAsLong));

        // Both TTL keys are always put into the map, holding null when the server omits them.
        config.put("oauth2-access-token-ttl",
                loadOptional(parsedPayload, "oauth2_access_token_ttl",  JsonElement::getAsLong));

        config.put("oauth2-refresh-token-ttl",
                loadOptional(parsedPayload, "oauth2_refresh_token_ttl",  JsonElement::getAsLong));

        config.put("last-modified-date",
                load(parsedPayload, "last_modified_date",  JsonElement::getAsLong));

        config.put("server-version",
                load(parsedPayload, "server_version",  JsonElement::getAsString));

        // Unlike the TTL entries, these two keys are added only when the server sends a value, so
        // callers must treat an absent key as unset.
        Optional.ofNullable(loadOptional(parsedPayload, "cookie_https_only",  JsonElement::getAsBoolean))
                .ifPresent(v -> config.put("cookie-https-only", v));

        Optional.ofNullable(loadOptional(parsedPayload, "cookie_cross_site",  JsonElement::getAsBoolean))
                .ifPresent(v -> config.put("cookie-cross-site", v));

        config.put("cross-site-filter-agent",
                loadOptional(parsedPayload, "cross_site_filter_user_agent",  getAsListOfPatterns));

        config.put("features",
                load(parsedPayload, "features",  getAsList));

        // The key names match the header-based service, but the values differ: each realm maps to
        // whatever JSON value the server sent. Gson converts those values into Map, List, String,
        // Double or Boolean.
        config.put("sso-realm-domains",
                loadOptional(parsedPayload, "mapping_realms_apps",  jsonElement ->
                        gson.fromJson(jsonElement.getAsJsonObject(), new TypeToken<Map<String, Object>>() {
                        }.getType())
                ));

        config.put("sso-realm-tenant",
                loadOptional(parsedPayload, "mapping_tenants_apps",  jsonElement ->
                        gson.fromJson(jsonElement.getAsJsonObject(), new TypeToken<Map<String, Object>>() {
                        }.getType())
                ));

        // The guard skips building the joined string when debug output is off.
        if (log.isDebugEnabled()) {
            log.debug("Configuration retrieved:\n{}", prepareMapForLogging(config));
        }

        return config;
    }

    private String prepareMapForLogging(Map<String, Object> stringObjectMap) {
        return stringObjectMap.entrySet().stream().map(Object::toString).collect(Collectors.joining("\n"));
    }

    private HttpURLConnection getCheckConfigResourceConnection() throws IOException {
        Map<String, String> requestProperties = new HashMap<String, String>();
        // The token value is read on each call, so a connection opened after a refresh carries the
        // new token.
        requestProperties.put("Authorization", "Bearer "
                + consumerAccessTokenProvider.getTokenValue());

        return HttpsUtil.establishConnection(obtainConfigServiceURL(), "GET", null, null, requestProperties);
    }

    /**
     * Status handling runs in this order. A 403 triggers one token refresh with the API key and a
     * single retry. After that, 401 and any other non-200 code, including a second 403, throw
     * SSOServiceException. getResponseCode sends the request if it has not been sent yet. Example:
     * 403 followed by 200 returns the retried connection.
     */
    private HttpURLConnection sanitizeCheckConfigConnection(HttpURLConnection urlConnection) throws IOException {
        int responseCode = urlConnection.getResponseCode();

        log.debug("HTTP response code for check config connection: '{}'", responseCode);

        HttpURLConnection newUrlConnection = urlConnection;

        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {

            log.info("Consumer access token '{}' is expired - need to refresh",
                    new ObfuscatedToken(consumerAccessTokenProvider.getTokenValue()));

            // Any refresh status other than OBTAINED aborts at once, without a retry.
            if (consumerAccessTokenProvider.refresh(ApiKey.getApiKey()) != ConsumerAccessStatus.OBTAINED) {
                log.error("Failed to refresh consumer access token");
                throw new SSOServiceException("Failed to refresh consumer access token");
            }

            log.info("Consumer access token refreshed successfully");

            newUrlConnection = getCheckConfigResourceConnection();

            responseCode = newUrlConnection.getResponseCode();

            log.info("HTTP response code for check config connection after refresh: '{}'", responseCode);
        }

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

            log.warn("Failed to retrieve configuration: no access token was provided");

            throw new SSOServiceException("Failed to retrieve configuration: no access token was provided");
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {

            log.warn("Failed to retrieve configuration: server did not recognize the request");

            throw new SSOServiceException("Failed to retrieve configuration: server did not recognize the request");
        }

        return newUrlConnection;
    }

    @Override
    public String toString() {
        return "CheckConfigServiceV2{" +
                "serviceUrl='" + serviceUrl + '\'' +
                ", consumerAccessTokenProvider=" + consumerAccessTokenProvider +
                '}';
    }
}
