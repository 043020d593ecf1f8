/*
 * Holds the string constants shared across the module: request parameter and header names, session
 * attribute keys, configuration keys, SAML and XML namespace values, and endpoint paths. The class
 * is final with a private constructor, so it cannot be extended or instantiated from outside.
 * Every field is a compile-time constant, so the compiler copies its value into each class that
 * uses it, and changing a value means recompiling those users, not only this class.
 */
package com.zaldetra.rsso.commons;

public final class RSSOConstants {

    public static final String SAML_TOKEN_PARAM_NAME = "token";
    public static final String GOTO_PARM_NAME = "goto";
    public static final String URL_HASH_HANDLER_PARAM_NAME = "url_hash_handler";

    public static final String CHECK_TOKEN_USER_HEADER = "user-id";
    public static final String CHECK_TOKEN_REALM_HEADER = "realm";
    public static final String CHECK_TOKEN_TENANT_HEADER = "tenant-id";
    public static final String CHECK_TOKEN_STATUS_HEADER = "response-sessionStatus";

    public static final String CTS_OK = "sessionStatus-OK";
    public static final String CTS_SESSION_TIMEOUT = "sessionStatus-timeoutOccured";
    public static final String CTS_SESSION_NOT_FOUND = "sessionStatus-notFound";

    /**
     * The URI paths begin with a slash, so they append directly to a base URL that has no trailing
     * slash.
     */
    public static final String IDP_MESSAGE_RECEIVER_URI = "/receiver";

    public static final String AGENT_SERVICE_URI = "/agent";

    public static final String PARAM_AGENT_ID = "agent-id";
    public static final String PARAM_CLIENT_ID = "client-id";

    public static final String PARAM_CALLBACK_URL = "callback-url";
    public static final String PARAM_REDIRECT_URL = "redirectUrl";

    public static final String PARAM_REAUTH = "reauth";
    public static final String PARAM_REAUTH_TOKEN = "reauth-token";
    public static final String PARAM_SESSION_LOGOUT = "ssoLogout";

    public static final String CROSS_REALM_CHECK_SUCCEED = "cross-realm-check-succeed";
    public static final String RSSO_TENANT_HOSTNAME = "rsso-tenant-host";
    public static final String RSSO_AGENT_REFERER = "rsso-agent-referer";


    public static final String PARAM_ALLOW_FROM_DOMAIN = "allow-from-domain";

    public static final String CONFIG_COOKIE_NAME_HEADER = "conf-cookie-name";
    public static final String CONFIG_COOKIE_DOMAIN_HEADER = "conf-cookie-domain";
    /**
     * Both prefix values end with a dash, so appending an id such as "abc" gives
     * conf-realm-domain-abc or conf-realm-tenant-abc.
     */
    public static final String CONFIG_REALM_DOMAIN_HEADER_PREFIX = "conf-realm-domain-";
    public static final String CONFIG_REALM_TENANT_HEADER_PREFIX = "conf-realm-tenant-";

    /**
     * The two prefixes differ at the first character. A reauth id such as r_123 does not start
     * with "_", so a startsWith("_") test tells session ids from reauth ids.
     */
    public static final String SSO_SESSION_TOKEN_ID_PREFIX = "_";
    public static final String SSO_REAUTH_TOKEN_ID_PREFIX = "r_";

    public static final String LOGIN_URL_AUTH = "login-url-authenticator";

    /**
     * These are the standard SAML 2.0 protocol namespace, element name and Success status URI.
     * Together they identify a successful StatusCode element.
     */
    public static final String SAML_STATUS_CODE_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    public static final String SAML_STATUS_CODE_NAME = "StatusCode";
    public static final String SAML_STATUS_CODE_SUCCESS_VALUE = "urn:oasis:names:tc:SAML:2.0:status:Success";

    public static final String PARAM_SAML_RESPONSE = "SAMLResponse";
    public static final String PARAM_SAML_REQUEST = "SAMLRequest";
    public static final String PARAM_RELAY_STATE = "RelayState";
    public static final String SAML_XML_TYPE_AUTHN_RESPONSE = "Response";
    public static final String SAML_XML_TYPE_LOGOUT_RESPONSE = "LogoutResponse";
    public static final String SAML_XML_TYPE_LOGOUT_REQUEST = "LogoutRequest";
    /**
     * These three values are marker strings delimited by %% on both sides, unlike the plain names
     * around them.
     */
    public static final String IDP_LOGOUT_REQUEST_URL = "%%IDP_LOGOUT_URL%%";
    public static final String RELAY_STATE_DATA = "%%RELAY_STATE%%";
    public static final String SAML_REQUEST_DATA = "%%SAML_REQ%%";

    /**
     * These are the W3C XML Encryption and XML Signature namespace URIs. Namespace matching
     * compares them character for character, including the trailing #.
     */
    public static final String NS_XENC = "http://www.w3.org/2001/04/xmlenc#";
    public static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";

    public static final String INTERNAL_GLOBAL_SCOPE_REALM = "_empty_";
    public static final String DEFAULT_REALM_ID = "*";

    public static final String PARAM_NAME_PREAUTH = "rsso_preauth";

    public static final String RSSO_CUSTOM_CONFIG = "BMC_CONFIG_PATH";

    /**
     * Claim names mix styles: these are camelCase, while consumer_version below uses snake_case,
     * so each must be copied exactly.
     */
    public static final String CLAIM_API_KEY = "apiKey";
    public static final String CLAIM_CONSUMER_ID = "consumerId";
    public static final String CLAIM_CONSUMER_HOSTNAME = "consumerHostname";

    public static final String CLAIM_CONSUMER_VERSION = "consumer_version";
    public static final String SERVER_VERSION = "server_version";

    /**
     * The configuration keys in this group and the ones below use lower snake_case, unlike the
     * hyphenated header and parameter names above.
     */
    public static final String CONFIG_COOKIE_NAME = "cookie_name";
    public static final String CONFIG_COOKIE_DOMAIN = "cookie_domain";
    public static final String CONFIG_MAX_SESSION_TIME = "max_session_time";
    public static final String CONFIG_OAUTH2_ACCESS_TTL = "oauth2_access_token_ttl";
    public static final String CONFIG_OAUTH2_REFRESH_TTL = "oauth2_refresh_token_ttl";

    public static final String CONFIG_LAST_MODIFIED_DATE = "last_modified_date";

    public static final String CONFIG_REALMS_MAPPING = "mapping_realms_apps";

    //cookie configuration
    public static final String CONFIG_HTTPS_COOKIE_ONLY = "cookie_https_only";
    public static final String CONFIG_CROSS_SITE_COOKIE = "cookie_cross_site";
    public static final String CONFIG_FILTERED_USER_AGENTS = "cross_site_filter_user_agent";

    public static final String CONFIG_FEATURES = "features";

    public static final String CONFIG_TENANTS_MAPPING = "mapping_tenants_apps";

    public static final String INCLUDED_IP_RANGES = "INCLUDED_IP_RANGES";

    public static final String OIDC_TARGET_LINK_URI = "target_link_uri";

    public static final String SCOPES_ATTR = "scopes";
    public static final String IDP_ID_ATTR = "idpId";

    //session attributes
    public static final String TID_ATTR = "tid";
    public static final String SESSION_ATTR = "sessionId";
    public static final String GROUPS_ATTR = "groups";
    public static final String TENANT_IN_REALM_ATTR = "tenantInRealm";
    public static final String NATIVE_CLIENT_ATTR = "isNativeClient";
    public static final String NATIVE_CLIENT_REALM_ID_ATTR = "nativeClientRealmId";
    public static final String NATIVE_CLIENT_SECRET_ATTR = "nativeClientSecret";
    public static final String CODE_CHALLENGE_ATTR = "codeChallenge";
    public static final String CODE_CHALLENGE_METHOD_ATTR = "codeChallengeMethod";

    public static final String SAAS_TENANT_ID = "00000000-0000-0000-0000-000000000000";

    public static final String CONSUMER_JWS_DATA = "data";

    /**
     * The OAuth paths share the /oauth2 prefix, and only the token endpoint carries a version
     * segment, v1.1.
     */
    public static final String OAUTH_AUTHORIZE_ENDPOINT = "/oauth2/authorize";
    public static final String OAUTH_INTROSPECTION_ENDPOINT = "/oauth2/introspect";
    public static final String OAUTH_REVOCATION_ENDPOINT = "/oauth2/revoke";
    public static final String OAUTH_V_1_1_TOKEN_ENDPOINT = "/oauth2/v1.1/token";

    public static final String OIDC_JWKS_ENDPOINT= "/oauth2/jwks";
    public static final String OIDC_USERINFO_ENDPOINT = "/oauth2/userinfo";

    private RSSOConstants() {
    }

}
