/*
 * Shared string keys, defaults and fixed paths for the agent configuration. Most PROP_ names are
 * property keys, DEFAULT_ names are fallback values for them, and the rest are fixed names,
 * relative endpoint paths and the domain/realm delimiter. Because these are interface fields, each
 * constant is implicitly public, static and final, including those declared with only final.
 * UrlCookiePlugin and UrlParamPlugin hold their own private copies of the cookie and parameter
 * keys and defaults, so editing the values here does not change those plugins.
 */
package com.zaldetra.rsso.agent.config;

public interface AgentConfigConstants {
	final String PROP_AGENT_ID = "agent-id";

	public static final String PROP_CALLBACK_URL = "callback-url";

	public static final String PROP_SKIP_FILTER = "skip-filter";
	public static final String PROP_SKIP_SESSION_LISTENER = "skip-session-listener";
	public static final String PROP_EXCLUDED_URL_PATTERN = "excluded-url-pattern";

	public static final String PROP_LOGIN_URL = "login-urls";
	public static final String PROP_LOGOUT_URL = "logout-urls";

	public static final String PROP_SSO_EXTERNAL_URL = "sso-external-url";
	public static final String PROP_SSO_SERVICE_URL = "sso-service-url";
	/**
	 * The key text says tenant while the constant says realm; the log messages in the plugins also
	 * call a realm a tenant.
	 */
	public static final String PROP_REALM_IDENTIFIER_PLUGINS = "tenant-identifier-plugins";
	/**
	 * Joins a domain and a realm as domain@realm. UrlHostPlugin builds that form with this
	 * constant, and AgentConfigUtils.getRealmFromDomainRealm splits on its last occurrence.
	 */
	public static final String DOMAIN_REALM_DELIMITER = "@";
	/**
	 * Evaluates to "*@*", so getRealmFromDomainRealm returns "*" for it.
	 */
	public static final String DEFAULT_DOMAIN_REALM = "*" + DOMAIN_REALM_DELIMITER + "*";
	public static final String PROP_REAUTH_PARAM_NAME = "reauth-param-name";

	public static final String DEFAULT_REAUTH_PARAM_NAME = "reauth";
	public static final String PROP_REAUTH_TOKEN_ATTR_NAME = "reauth-token-attr-name";

	public static final String DEFAULT_REAUTH_TOKEN_ATTR_NAME = "REAUTH_STRING";
	/** rsso-config.properties file - for OSGI **/
	public static final String AGENT_OSGI_CONFIG_FILE_NAME = "rsso-config.properties";
	public static final String PROP_EXTERNAL_AGENT_CONFIG_PATH = "agent-config-path";
	public static final String PROP_TOKEN_STATUS_CACHE_TIMEOUT = "token-status-cache-timeout";

	public static final String PROP_MSP_DEPLOYMENT = "msp-deployment";
	public static final String PROP_MSP_ALWAYS_SHOW_DOMAIN_PAGE = "msp-always-show-domain-entry-page";
	public static final String PROP_DOMAIN_ENTRY_PAGE_PATH = "domain-entry-page-path";

	/**
	 * default name of the page which will be displayed for entering domain name
	 * if needed .
	 */
	public static final String DEFAULT_DOMAIN_ENTRY_PAGE_PATH = "domain-entry.jsp";

	/**
	 * The value has no DEFAULT_ partner here, unlike most neighbouring keys.
	 */
	public static final String PROP_ORIGINAL_URL_ATTRIBUTE_NAME = "original-url";

	public static final String PROP_DOMAIN_COOKIE_NAME = "domain-cookie-name";

	/**
	 * Default name of cookie for storing customer domain
	 */
	public static final String DEFAULT_DOMAIN_COOKIE_NAME = "user_domain";

	/**
	 * PROP_DOMAIN_PARAM_NAME is property name used in url-param-plugin
	 */
	public static final String PROP_DOMAIN_PARAM_NAME = "domain-param-name";

	/**
	 * Default name of URL parameter for storing customer domain
	 */
	public static final String DEFAULT_DOMAIN_PARAM_NAME = "user_domain";

	public static final String PROP_MSP_REALM_NOT_DEFINED = "realm-not-defined";
	public static final String PROP_MSP_ATTEMPT = "user_domain_attempt";

	final static String PROP_CONTEXT_INCLUDED = "context-included";

	final static String ENV_BMC_AR_SYSTEM_HOME = "BMC_AR_SYSTEM_HOME";

	public static final String FORM_REDIRECT_TEMPL_PAGE = "redirect.html";

	public static final String PROP_PREAUTH_TYPE = "preauth-type";

	public static final String PROP_ACTION_PATH_MASK = "action-path-mask";

	/**
	 * The default OAuth callback path below begins with this same prefix.
	 */
	public static final String DEFAULT_ACTION_PATH_MASK = "/_rsso";

	public static final String ACTION_SERVER_PATH_SUFFIX = "/server";

	/**
	 * A two-slot template in the same {} placeholder style the Log calls use, one slot on each
	 * side of '='.
	 */
	public static final String PROP_CONFIG_PATTERN = "{}={}";

	public static final String PROP_REDIRECT_MODE = "redirect-mode";

	public static final String PROP_USE_IN_MEMORY_CACHE = "use-in-memory-cache";

	public static final String PROP_APP_SIDE_COOKIE_PATH = "app-side-cookie-path";


	public static final String PROP_MULTI_DOMAIN_SUPPORT = "multi-domain-support";
	/*** OIDC **/
	public static final String PROP_OAUTH_CLIENT_ID = "oauth-client-id";
	public static final String PROP_OAUTH_CLIENT_SECRET = "oauth-client-secret";
	public static final String PROP_OAUTH_SCOPE = "oauth-scope";
	public static final String DEFAULT_OAUTH_SCOPE = "openid";
	/**
	 * These endpoint paths start with a slash and carry no host; the code that prefixes them with
	 * a base URL is not in these files.
	 */
	public static final String OAUTH_AUTHORIZE_ENDPOINT = "/oauth2/authorize";
	public static final String OAUTH_TOKEN_ENDPOINT = "/oauth2/token";
	public static final String OAUTH_JWKS_ENDPOINT = "/oauth2/jwks";
	public static final String OAUTH_REVOCATION_ENDPOINT = "/oauth2/revoke";
	public static final String OAUTH_AUTH_TYPE_CODE = "code";
	public static final String OIDC_ID_TOKEN = "id_token";
	public static final String PROP_OAUTH_CALLBACK_URL = "oauth-callback-url";
	/**
	 * Sits under DEFAULT_ACTION_PATH_MASK, since "/_rsso/oauth/callback" starts with "/_rsso".
	 */
	public static final String DEFAULT_OAUTH_CALLBACK_URL = "/_rsso/oauth/callback";

	public static final String PROP_JWKS_CACHE_TIMEOUT = "jwks-cache-timeout";

	public static final String MULTI_DOMAIN_SUPPORT_COOKIE_NAME = "multi-domain-support-cookie-name";

	public static final String PROP_TOKEN_TIMEOUT_SYNC = "token-timeout-synchronization";
}
