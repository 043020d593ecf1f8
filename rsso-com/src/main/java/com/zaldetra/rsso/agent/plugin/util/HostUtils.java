package com.zaldetra.rsso.agent.plugin.util;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.util.HttpRequestUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import sun.util.logging.rsso.Log;

public final class HostUtils {

    private HostUtils() {
        // Util class
    }

    /**
     * Retrieve host from the original request URL. If the URL cannot be parsed, takes the server name
     * from the HTTP request
     *
     * @param req servlet request
     * @return host
     */
    public static String getReturnHost(HttpServletRequest req) {
        String returnLocation = getOriginalURL(req);
        try {
            return new URL(returnLocation).getHost();
        } catch (MalformedURLException e) {
            Log.warn(e, "Failed to parse return URL '{}'", returnLocation);
            return req.getServerName();
        }
    }

    /**
     * Builds the original URL from the result of {@link #getOriginalURLWithoutQuery(HttpServletRequest)}
     * followed by the value from {@link HttpServletRequest#getQueryString()} prepended with {@code ?},
     * or an empty string if there is no query string.
     *
     * @param request The request to obtain the request parameters from.
     * @return The original URL request.
     */
    public static String getOriginalURL(HttpServletRequest request) {
        String queryString = request.getQueryString();
        queryString = queryString == null ? "" : '?' + queryString;
        String originalURLWithoutQuery = getOriginalURLWithoutQuery(request);
        String originalUrl = originalURLWithoutQuery + queryString;
        Log.debug("Request URL: {}", originalUrl);
        return originalUrl;
    }

    /**
     * Builds the original URL without query string in the form {@code protocol://host/path}, where the protocol
     * and host are determined by {@link HttpRequestUtils} and the path is the value from
     * {@link HttpServletRequest#getRequestURI()} or an empty string.
     *
     * @param request The request to obtain the request parameters from.
     * @return The original URL request without query string.
     */
    public static String getOriginalURLWithoutQuery(HttpServletRequest request) {
        Log.debug("{} headers value '{}'", () -> "X-Forwarded-Proto", () -> request.getHeader("X-Forwarded-Proto"));
        Log.debug("{} headers value '{}'", () -> "X-Forwarded-Host", () -> request.getHeader("X-Forwarded-Host"));

        String protocol = HttpRequestUtils.getProtocol(request);
        String host = HttpRequestUtils.getHost(request);
        String path = request.getRequestURI() == null ? "" : request.getRequestURI();
        return Str.concat("{}://{}{}", protocol, host, path);
    }

    /**
     * If the {@code domain} is {@code null}, or there is no URL for it, then {@code null} is returned.
     *
     * @param domainName AR Server domain
     * @param urls   Map in which the key is the AR Server domain name and value is this server full URL
     * @return AR Server URL for a specified domain name
     */
    public static String getServerUrlFromMap(String domainName, Map<String, String> urls) {
        if (domainName == null) {
            return null;
        }

        String serverUrl = urls.get(domainName.toLowerCase());
        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.warn("There is no server URL for domain '{}'", domainName);
            return null;
        }

        return serverUrl;
    }

    /**
     * Removes query params from url. Returns the same URL if it has no query or no parameters to exclude.
     * Query parts without '=' are dropped as well.
     *
     * @param url               URL to remove query parameter from
     * @param excludeParameters names of the parameters to exclude
     * @return updated URL
     */
    public static String removeQueryParams(String url, String... excludeParameters) {
        if (excludeParameters == null || excludeParameters.length <= 0 || CommonsUtil.isNullOrEmpty(url)
                || url.indexOf('?') == -1) {
            return url;
        }

        String query = url.substring(url.indexOf('?') + 1);
        String[] queryParams = query.split("&");
        Set<String> excludedParams = new HashSet<>(Arrays.asList(excludeParameters));

        query = Stream.of(queryParams)
                .filter(pair -> pair.contains("="))
                .filter(pair -> {
                    String name = pair.substring(0, pair.indexOf('='));
                    return !excludedParams.contains(name);
                })
                .collect(Collectors.joining("&"));

        return url.substring(0, url.indexOf('?') + 1) + query;
    }
}
