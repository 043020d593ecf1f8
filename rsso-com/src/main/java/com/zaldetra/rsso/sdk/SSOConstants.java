/*
 * Shared string keys for the SSO SDK. They cover names of service configuration properties,
 * request attributes that hold per-request SDK objects, proxy forwarding headers, and the consumer
 * registration path that SSOServiceLib appends to the server URL.
 */
package com.zaldetra.rsso.sdk;

/**
 * SSO Constants
 */
public interface SSOConstants {

    // service properties

    String PROP_SSO_TOKEN_COOKIE_NAME = "sso-token-cookie-name";
    String PROP_SSO_TOKEN_COOKIE_DOMAIN_NAME = "sso-token-cookie-domain-name";
    String PROP_SSO_REALM_DOMAINS = "sso-realm-domains";
    String PROP_SSO_MAX_SESSION_TIME = "max-session-time";
    String PROP_SSO_OAUTH2_ACCESS_TTL = "oauth2-access-token-ttl";
    String PROP_SSO_OAUTH2_REFRESH_TTL = "oauth2-refresh-token-ttl";
    String PROP_SSO_LAST_MODIFIED_DATE = "last-modified-date";
    String PROP_SSO_SERVER_VERSION = "server-version";
    String PROP_SSO_COOKIE_HTTPS_ONLY = "cookie-https-only";
    String PROP_SSO_COOKIE_CROSS_SITE = "cookie-cross-site";
    String PROP_SSO_FILTERED_USER_AGENTS = "cross-site-filter-agent";
    String PROP_SSO_FEATURES = "features";
    String PROP_SSO_REALM_TENANT = "sso-realm-tenant";

    // request attributes

    String ATTR_SSO_SERVICE = "sso-service"; // SSOService

    /**
     * SSOServiceImpl.getToken returns a token found under this attribute without contacting the
     * server, and SSOServiceLib.getSSOToken reads it too.
     */
    String ATTR_SSO_TOKEN = "sso-token"; // SSOToken

    /**
     * SSOServiceImpl.getToken stores the fetched config map here, so a later call on the same
     * request skips getConfig.
     */
    String ATTR_SSO_CONFIG = "sso-config"; // cached copy of the config obtained against the request

    String ATTR_SSO_EXCLUDED_URL = "rsso-excluded-url";

    String ATTR_SSO_ACCESS_TOKEN = "sso-access-token"; // OAuth2 access token

    // HTTP headers

    String X_FORWARDED_PROTO = "X-Forwarded-Proto";

    String X_FORWARDED_HOST = "X-Forwarded-Host";

    String X_FORWARDED_FOR = "X-Forwarded-For";

    // other constants

    String CONSUMER_ACCESS_ENDPOINT = "/api/v1.1/consumer";

}
