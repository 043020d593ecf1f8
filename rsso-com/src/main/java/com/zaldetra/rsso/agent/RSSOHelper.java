/*
 * Holds one SSO agent's settings and per-request SSO logic. init reads a properties file into
 * AgentConfig and fills the fields. Filter code then asks whether a request is a login, logout,
 * excluded, action or OAuth callback request. It resolves domain@realm and the SSO server URLs
 * through the realm identifier plugins, builds login and logout URLs and POST parameters, and
 * answers with a plain redirect or an auto-submitting HTML form. For the OIDC flow it checks
 * id_tokens against keys fetched from the server's JWKS endpoint and revokes access tokens. State
 * shared between calls includes the config, the plugin list, a per-thread custom-domain flag, a
 * static redirect template and the "configuration" and "jwks" caches; init must run before the
 * other methods, which read the fields it fills.
 */
package com.zaldetra.rsso.agent;

import com.zaldetra.rsso.agent.cache.RSSOCacheItem;
import com.zaldetra.rsso.agent.cache.RSSOCacheRegistry;
import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.agent.config.AgentConfigImpl;
import com.zaldetra.rsso.agent.config.AgentConfigUtils;
import com.zaldetra.rsso.agent.exception.PluginIsNotApplicableException;
import com.zaldetra.rsso.agent.exception.RealmNotFoundException;
import com.zaldetra.rsso.agent.plugin.RealmIdentifier;
import com.zaldetra.rsso.agent.plugin.UrlCookiePlugin;
import com.zaldetra.rsso.agent.plugin.UrlHostPlugin;
import com.zaldetra.rsso.agent.plugin.UrlParamPlugin;
import com.zaldetra.rsso.agent.plugin.util.HostUtils;
import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.FileReader;
import com.zaldetra.rsso.commons.HttpsUtil;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.PropertiesLoader;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOServiceLib;
import com.zaldetra.rsso.sdk.SSOToken;
import com.zaldetra.rsso.sdk.service.AgentService;
import com.zaldetra.rsso.sdk.token.CookieTokenManager;
import com.zaldetra.rsso.sdk.token.V2TokenManager;
import com.zaldetra.rsso.sdk.util.HttpRequestUtils;
import com.zaldetra.rsso.sdk.util.SSOUtility;
import com.google.gson.Gson;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.security.SignatureException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.json.JSONObject;

import sun.util.logging.rsso.Log;

/**
 * One instance serves one agent configuration file; apart from the per-thread custom-domain flag
 * and the static template, every field is shared by all requests handled through the instance.
 */
@SuppressWarnings({"PMD.GodClass", "PMD.ExcessivePublicCount", "PMD.ExcessiveImports", "PMD.TooManyStaticImports", "PMD.CyclomaticComplexity"})
class RSSOHelper {
    // Name of the properties file that init hands to PropertiesLoader together with
    // isExternalConfigFile.
    private String configFileName;
    /**
     * Agent config.
     */
    private AgentConfig config;
    /**
     * ID of agent.
     */
    private String agentId;
    /**
     * Callback URL used for agent registration and logout.
     */
    private String callbackUrl;
    /**
     * Whether SSO filter will be skipped.
     */
    private boolean skipFilter;
    /**
     * Whether SSO session listener will be skipped.
     */
    private boolean skipSessionListener;
    /**
     * Pattern to define URLs that should be excluded from SSO requests.
     */
    private String excludedUrlPattern;
    /**
     * Request url patterns which will be redirected to SSO login, instead of filter chain.
     */
    private List<String> loginUrls;
    /**
     * Request url patterns which will be redirected to SSO logout instead of filter chain.
     */
    private List<String> logoutUrls;
    /**
     * Required for reauthentication. Particular request parameter name that forces SSO login redirect.
     */
    private String reauthParamName;
    /**
     * Http request attribute name for RSSO reauthentication token.
     */
    private String reauthTokenAttrName;
    /**
     * SSO service URL which is used by agent for direct communication with server.
     */
    private String ssoServiceUrl;
    /**
     * SSO server URL which will be used by user browser for redirects to SSO.
     */
    private String ssoExternalUrl;
    /**
     * SSO server URL map for configured domains, obtained from service URL configuration properties.
     */
    private Map<String, String> ssoServiceUrlMap;
    /**
     * SSO server URL map for configured domains, obtained from external URL configuration properties.
     */
    private Map<String, String> ssoExternalUrlMap;
    /**
     * Whether several sso servers exist and must be selected by URL.
     */
    private boolean multiServer;
    /**
     * Whether tenant parameter required to be included in URLs.
     */
    private boolean multiTenant;
    /**
     * List of realm identifier plugins applied one by one to identify user's realm.
     */
    private List<RealmIdentifier> realmIdPlugins;

    // Passed unchanged to PropertiesLoader.load; how the file is located for each value is decided
    // there.
    private boolean isExternalConfigFile;
    /**
     * Whether this agent deployed in Msp mode.
     */
    private boolean mspDeployment;
    /**
     * In Msp mode RSSO agent uses this optional configuration property to change domain-entry.jsp URL
     * to custom user domain select page. Usual user can even do not notice this change.
     * MSP component developer can write his own domain-entry page replacement that has nothing to do
     * with native RSSO domain select page.
     */
    private String domainEntryPagePath;
    /**
     * Even Msp-enabled agent can use plugins (like URL) to identify user's domain.
     * This property enables agent to show domain entry page on any request which has no user domain.
     */
    private boolean alwaysShowDomainEntryPage;
    /**
     * Whether URI, excluded by agent from SSO requirements,
     * includes context path.
     */
    private boolean isContextIncluded;
    /**
     * Pre-Authentication type for external identity provider authentication.
     */
    private String preauthType;
    /**
     * Request path mask which indicates that request intended for agent itself, not a target application.
     * Defaults to /_rsso, followed by some other conventional path defined by this help class.
     */
    private String actionPathMask;

    /**
     * Whether domain from request is custom, not retrieved from agent settings.
     */
    private ThreadLocal<Boolean> customUserDomain = ThreadLocal.withInitial(() -> false);

    // When true, formRedirect sends a browser redirect with the parameters in the query string;
    // when false it writes an HTML page built from the redirect template and sets the given status
    // code.
    private boolean redirectMode;

    // Loaded once by getRedirectOutput and shared by all instances; Str.concat fills its
    // placeholders in the order login URL, hidden inputs, login URL, hidden inputs.
    private static String redirectTemplate;

    // Boxed so that null means "not read yet"; init sets it only on its first run, and later runs
    // keep the first value and log a warning.
    private Boolean useInMemoryCache;
    // Read from token-status-cache-timeout, default 180, and also 180 when the value is not a
    // valid long.
    private long cacheTimeout;
    // Seconds of tolerance added to the current time when isTokenResponseValid checks the iat
    // claim of an id_token.
    private long tokenSynchronizationTimeout;

    // OIDC specific flow
    private Boolean multiDomainSupport;
    // The client id is the audience an id_token must carry, the SSOService cache key in
    // multi-domain mode, the input of the OIDC cookie name and half of the Basic credentials sent
    // when revoking a token.
    private String oauthClientId;
    private String oauthClientSecret;
    private String oauthScope;
    private OAuthClient oAuthClient;
    // Built in init as "RSSO_OIDC_" plus the absolute hash of the client id, so agents that share
    // a client id also share the cookie name.
    private String multiDomainSupportCookieName;
    // Path appended to the context URI by getOauthRedirectUri; the default is
    // /_rsso/oauth/callback.
    private String oauthCallbackUrl;

    // Shortcut for an agent whose config file is not external.
    RSSOHelper(String configFileName) {
        this(configFileName, false);
    }

    // Only stores its arguments; nothing is read until init. The fresh AgentConfigImpl can be
    // swapped through setConfig before init runs.
    RSSOHelper(String configFileName, boolean isExternalConfigFile) {
        this.configFileName = configFileName;
        this.isExternalConfigFile = isExternalConfigFile;
        this.config = new AgentConfigImpl();
    }

    // Turns the parameters into hidden input elements, running both name and value through
    // CommonsUtil.escapeHTML. A null array, or a varargs call that yields one null element, gives
    // an empty string, and null elements inside a longer array are skipped.
    private static String formatParams(PostParam[] params) {
        if (params == null || (params.length == 1 && params[0] == null)) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (PostParam param : params) {
            if (param != null) {
                out.append(Str.concat("<input type=\"hidden\" name=\"{}\" value=\"{}\" />", CommonsUtil.escapeHTML(param.getName()), CommonsUtil.escapeHTML(param.getValue())));
            }
        }
        return out.toString();
    }

    // Reads the template lazily and caches it in the static field. The class loader lookup is
    // tried first; if it finds nothing, Class.getResourceAsStream is used, which treats the
    // leading slash as the classpath root. Lines are appended with no separator. On failure the
    // field stays null, so the next call reads the file again.
    private static String getRedirectOutput() throws IOException {
        if (redirectTemplate == null) {
            Class<RSSOHelper> rssoClass = RSSOHelper.class;
            String path = "/META-INF/resources/redirect.html";
            InputStream stream = rssoClass.getClassLoader().getResourceAsStream(path);
            if (stream == null) {
                stream = rssoClass.getResourceAsStream(path);
            }
            final StringBuilder out = new StringBuilder();
            try {
                new FileReader() {
                    protected void proceed(String line) {
                        out.append(line);
                    }
                }.read(stream);
                redirectTemplate = out.toString();
            } catch (Exception e) {
                throw new IOException("An error occurred while reading redirect template html", e);
            }
        }
        return redirectTemplate;
    }

    /**
     * Loads configuration parameters and initializes helper.
     */
    void init() {
        // If the file cannot be loaded the error is only logged and init goes on, still calling
        // loadConfig, with null.
        Properties properties = null;
        try {
            properties = PropertiesLoader.load(configFileName, isExternalConfigFile);
        } catch (IOException e) {
            Log.error(e, "Failed to load agent config file. Error: {}", e.getMessage());
        }
        config.loadConfig(properties);

        agentId = config.getProperty("agent-id", "").trim();
        Log.info("{}={}", "agent-id", agentId);
        callbackUrl = config.getProperty("callback-url", "").trim();
        Log.info("{}={}", "callback-url", callbackUrl);
        // skip-filter, skip-session-listener and msp-deployment are enabled only by the exact
        // lowercase string "true". Other flags below go through Boolean.parseBoolean or
        // equalsIgnoreCase and also accept "TRUE".
        skipFilter = "true".equals(config.getProperty("skip-filter"));
        Log.info("{}={}", "skip-filter", skipFilter);
        skipSessionListener = "true".equals(config.getProperty("skip-session-listener"));
        Log.info("{}={}", "skip-session-listener", skipSessionListener);
        mspDeployment = "true".equals(config.getProperty("msp-deployment"));
        Log.info("{}={}", "msp-deployment", mspDeployment);

        // unless already set as a system property, the TLS checks flag is taken from the agent config
        String skipTLSChecksSystemProperty = System.getProperty("com.zaldetra.rsso.tls.disable.checks");
        // A non-empty system property wins. Otherwise the config value is normalised to "true" or
        // "false" and written as a system property, which makes it apply to the whole JVM and to
        // any later agent that runs init in it.
        if (!CommonsUtil.isNullOrEmpty(skipTLSChecksSystemProperty)) {
            Log.info("Found '{}' set to '{}'", "com.zaldetra.rsso.tls.disable.checks", skipTLSChecksSystemProperty);
        } else {
            String skipSSLProperty = config.getProperty("com.zaldetra.rsso.tls.disable.checks");
            boolean skipSSLVerification = Boolean.parseBoolean(skipSSLProperty);
            Log.info("{}={}", "com.zaldetra.rsso.tls.disable.checks", skipSSLVerification);
            System.setProperty("com.zaldetra.rsso.tls.disable.checks", String.valueOf(skipSSLVerification));
        }

        // Set only on the first init, so the cache mode cannot change while the application runs.
        if (useInMemoryCache == null) {
            useInMemoryCache = Boolean.parseBoolean(config.getProperty("use-in-memory-cache"));
            Log.info("{}={}", "use-in-memory-cache", useInMemoryCache);
        } else {
            Log.warn("{} option is already initialized and cannot be changed at run time", "use-in-memory-cache");
        }

        // The value is trimmed before parsing; for example " 300 " gives 300, while "3m" falls
        // back to 180.
        try {
            cacheTimeout = Long.parseLong(config.getProperty("token-status-cache-timeout", "180").trim());
        } catch (NumberFormatException e) {
            cacheTimeout = 180;
            Log.info("{} property has a bad format. The using default value '{}'", "token-status-cache-timeout", cacheTimeout);
        }
        Log.info("{}={}", "token-status-cache-timeout", cacheTimeout);

        // This block runs before the plugins are created, because createStandardIdentifiers reads
        // alwaysShowDomainEntryPage. Outside MSP mode the page path stays null and the flag stays
        // false.
        if (mspDeployment) {
            domainEntryPagePath = config.getProperty("domain-entry-page-path", "domain-entry.jsp");
            Log.info("{}={}", "domain-entry-page-path", domainEntryPagePath);
            alwaysShowDomainEntryPage = Boolean.parseBoolean(config.getProperty("msp-always-show-domain-entry-page", "false"));
            Log.info("{}={}", "msp-always-show-domain-entry-page", alwaysShowDomainEntryPage);
        }

        // Entries are split on commas without trimming, and isLoginRequest compares them exactly
        // with the context-relative URI, so "/a, /b" gives " /b", which never matches. An empty
        // property leaves the list null, which means no login URLs.
        String loginStrings = config.getProperty("login-urls", "").trim();
        if (!loginStrings.isEmpty()) {
            loginUrls = Arrays.asList(loginStrings.split(","));
        }
        Log.info("{}={}", "login-urls", loginStrings);

        String logoutStrings = config.getProperty("logout-urls", "").trim();
        if (!logoutStrings.isEmpty()) {
            logoutUrls = Arrays.asList(logoutStrings.split(","));
        }
        Log.info("{}={}", "logout-urls", logoutStrings);

        reauthParamName = config.getProperty("reauth-param-name", "reauth");
        Log.info("{}={}", "reauth-param-name", reauthParamName);
        reauthTokenAttrName = config.getProperty("reauth-token-attr-name", "REAUTH_STRING");
        Log.info("{}={}", "reauth-token-attr-name", reauthTokenAttrName);
        excludedUrlPattern = config.getProperty("excluded-url-pattern", "").trim();
        Log.info("{}={}", "excluded-url-pattern", excludedUrlPattern);
        isContextIncluded = Boolean.parseBoolean(config.getProperty("context-included"));
        Log.info("{}={}", "context-included", isContextIncluded);
        preauthType = config.getProperty("preauth-type", "").trim();
        Log.info("{}={}", "preauth-type", preauthType);

        // Trailing slashes are removed so that later concatenations such as "{}/start" do not
        // double them; "host/rsso//" becomes "host/rsso".
        ssoServiceUrl = config.getProperty("sso-service-url", "").trim().replaceAll("/+$", "");
        Log.info("{}={}", "sso-service-url", ssoServiceUrl);
        ssoExternalUrl = config.getProperty("sso-external-url", "").trim().replaceAll("/+$", "");
        Log.info("{}={}", "sso-external-url", ssoExternalUrl);
        // Several servers are assumed only when the external URL holds a comma. Both strings are
        // then parsed into domain-to-URL maps, and a map stays null when its string is empty.
        multiServer = ssoExternalUrl.contains(",");

        if (multiServer) {
            if (!ssoServiceUrl.isEmpty()) {
                ssoServiceUrlMap = getSSOUrlMap(ssoServiceUrl);
            }
            if (!ssoExternalUrl.isEmpty()) {
                ssoExternalUrlMap = getSSOUrlMap(ssoExternalUrl);
            }
        }

        // it is always multiTenant agent
        // tenant identifier plugins can be loaded and used
        multiTenant = true;
        // An empty tenant-identifier-plugins property selects the built-in chain; otherwise the
        // value is a comma-separated list of class names, kept in the listed order.
        String pluginStr = config.getProperty("tenant-identifier-plugins", "").trim();
        realmIdPlugins = pluginStr.isEmpty() ? createStandardIdentifiers() : createCustomIdentifiers(pluginStr);

        // Every plugin gets the same config object, so a later setConfig does not reach plugins
        // that were configured here.
        for (RealmIdentifier plugin : realmIdPlugins) {
            plugin.setConfig(config);
        }

        // Only one trailing slash is removed; "/_rsso/" becomes "/_rsso".
        actionPathMask = config.getProperty("action-path-mask", "/_rsso").trim().replaceAll("/$", "");

        redirectMode = "true".equalsIgnoreCase(config.getProperty("redirect-mode", "false"));
        Log.info("{}={}", "redirect-mode", redirectMode);

        // Parsed with no fallback, so a non-numeric value throws NumberFormatException out of
        // init, after the fields above are already set.
        tokenSynchronizationTimeout = Long.parseLong(config.getProperty("token-timeout-synchronization", "10").trim());

        // The OIDC settings are read only once, while multiDomainSupport is still null; later init
        // calls keep the first values.
        if (multiDomainSupport == null) {
            oauthClientId = config.getProperty("oauth-client-id", "");
            Log.info("{}={}", "oauth-client-id", oauthClientId);
            oauthClientSecret = config.getProperty("oauth-client-secret", "");
            oauthScope = config.getProperty("oauth-scope", "openid");
            Log.info("{}={}", "oauth-scope", oauthScope);
            multiDomainSupport = "true".equalsIgnoreCase(config.getProperty("multi-domain-support", "false"));
            Log.info("{}={}", "multi-domain-support", multiDomainSupport);

            // The OAuth client and cookie name exist only in multi-domain mode. Otherwise
            // getOAuthClient and getMultiDomainSupportCookieName return null, and each OIDC
            // property that is set only produces a warning.
            if (isMultiDomainSupport()) {
                oAuthClient = new OAuthClient(new URLConnectionClient());
                multiDomainSupportCookieName = "RSSO_OIDC_" + Math.abs(oauthClientId.hashCode());
                Log.info("{}={}", "multi-domain-support-cookie-name", multiDomainSupportCookieName);
            } else {
                logIfNotNullOrEmpty(oauthClientId, "oauth-client-id");
                logIfNotNullOrEmpty(oauthClientSecret, "oauth-client-secret");
                logIfNotNullOrEmpty(oauthScope, "oauth-scope");
            }

            oauthCallbackUrl = config.getProperty("oauth-callback-url", "/_rsso/oauth/callback");
            Log.info("{}={}", "oauth-callback-url", oauthCallbackUrl);
        }
    }

    // Warns only when the value is non-empty, so properties that are not configured stay silent.
    private static void logIfNotNullOrEmpty(String valueToCheck, String arg) {
        String msgPattern = "Multi-domain-support is disabled, the property {} will be ignored.";
        if (!CommonsUtil.isNullOrEmpty(valueToCheck)) {
            Log.warn(msgPattern, arg);
        }
    }

    // UrlParamPlugin always comes first. The cookie and host plugins are added only when the
    // domain entry page is not forced, so with msp-always-show-domain-entry-page a request without
    // the parameter finds no realm.
    List<RealmIdentifier> createStandardIdentifiers() {
        List<RealmIdentifier> plugins = new ArrayList<>();

        plugins.add(new UrlParamPlugin());

        if (!isAlwaysShowDomainEntryPage()) {
            plugins.add(new UrlCookiePlugin());

            plugins.add(new UrlHostPlugin());
        }
        return plugins;
    }

    // Blank entries are skipped. An entry of spaces passes the emptiness check, becomes an empty
    // class name after the trim in initIdentifierPlugin, fails to load and is dropped with an
    // error log. Classes that fail to load or are not RealmIdentifier are also dropped.
    List<RealmIdentifier> createCustomIdentifiers(String pluginStr) {
        List<RealmIdentifier> plugins = new ArrayList<>();

        String[] classes = pluginStr.split(",");
        for (String clz : classes) {
            RealmIdentifier plugin;
            if (!CommonsUtil.isNullOrEmpty(clz)) {
                plugin = initIdentifierPlugin(clz);
                if (plugin != null) {
                    plugins.add(plugin);
                }
            }
        }
        return plugins;
    }

    // Instantiates through the public no-argument constructor and returns null when loading fails
    // or the object is not a RealmIdentifier; callers must check for null.
    RealmIdentifier initIdentifierPlugin(String className) {
        RealmIdentifier plugin = null;
        Object pluginCandidate;
        try {
            pluginCandidate = Class.forName(className.trim()).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            Log.error(e, "Error loading class {}", className);
            return plugin;
        }
        if (pluginCandidate instanceof RealmIdentifier) {
            plugin = (RealmIdentifier) pluginCandidate;
            Log.info("Plugin of class: {} successfully instantiated", className);
        } else {
            Log.error("Plugin of class: {} is NOT a RealmIdentifier type", className);
        }
        return plugin;
    }

    AgentConfig getConfig() {
        return config;
    }

    // Replaces the config used by this helper; call it before init so that the loaded properties
    // and the plugins use the new object.
    void setConfig(AgentConfig config) {
        this.config = config;
    }

    /**
     * Checks if this is logout request configured for the passed parameters.
     *
     * @param request {@link HttpServletRequest}
     * @return boolean
     */
    @SuppressWarnings("PMD.BooleanGetMethodName")
    boolean isLogoutRequest(HttpServletRequest request) {
        // Exact match of the context-relative URI against the configured list; with context /app,
        // a request to /app/logout matches the entry "/logout".
        return logoutUrls != null && logoutUrls.contains(getRequestURI(request));
    }

    /**
     * Checks if this is request that should not be processed by SSO.
     *
     * @param request {@link HttpServletRequest}
     * @return boolean
     */
    @SuppressWarnings("PMD.BooleanGetMethodName")
    boolean isExcludedRequest(HttpServletRequest request) {
        // An empty pattern excludes nothing. String.matches needs the whole URI to match the
        // regex. With context-included false, the URI /app/static/x.css is tested as
        // /static/x.css, so a pattern like /static/.* applies.
        if (excludedUrlPattern.isEmpty()) {
            return false;
        }
        String uri = isContextIncluded ? request.getRequestURI() : getRequestURI(request);
        return uri.matches(excludedUrlPattern);
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    boolean isActionRequest(HttpServletRequest request) {
        // Only GET requests whose servlet path starts with the mask plus "/server" count; with the
        // default mask that means paths beginning /_rsso/server.
        return "GET".equals(request.getMethod())
                && actionPathMask != null
                && request.getServletPath().startsWith(actionPathMask + "/server");
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    public boolean isOauthCallbackUrl(HttpServletRequest request) {
        // The reconstructed request URL without its query must equal the expected redirect URI
        // exactly, so a difference in scheme, host or port makes the check fail.
        final String expectedCallbackUrl = getOauthRedirectUri(request);
        String requestedUrl = HostUtils.getOriginalURLWithoutQuery(request);
        Log.debug("Checking if request is OAuth Callback URL. Requested: '{}', expected: '{}'"
                , requestedUrl, expectedCallbackUrl);
        return "GET".equals(request.getMethod()) && expectedCallbackUrl.equals(requestedUrl);
    }

    boolean isMspDeployment() {
        return mspDeployment;
    }

    // Returns false before init has run, while the field is still null.
    public boolean isUseInMemoryCache() {
        return useInMemoryCache != null ? useInMemoryCache : false;
    }

    public Long getCacheTimeout() {
        return cacheTimeout;
    }

    public long getTokenSynchronizationTimeout() {
        return tokenSynchronizationTimeout;
    }

    // Unboxes the field, so it can be called only after init has set it.
    public boolean isMultiDomainSupport() {
        return multiDomainSupport;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public String getOauthClientSecret() {
        return oauthClientSecret;
    }

    public String getOauthScope() {
        return oauthScope;
    }

    String getDomainEntryPagePath() {
        return domainEntryPagePath;
    }

    boolean isAlwaysShowDomainEntryPage() {
        return alwaysShowDomainEntryPage;
    }

    /**
     * Appends "goto" parameter value to request SSO login URL plus "reauth" parameter if it's a reauthentication request.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     * @throws RealmNotFoundException if  cannot determine realm for this URL
     */
    String getLoginURLForAuthenticator(HttpServletRequest request) throws UnsupportedEncodingException, RealmNotFoundException {
        // A missing query string adds nothing, so no bare "?" is encoded into the return URL.
        String queryString = request.getQueryString();
        queryString = queryString == null ? "" : "?" + queryString;

        String url = Str.concat("{}/start?{}=", getSSOExternalUrl(request), "goto");
        if (isReAuthenticationRequest(request)) {
            url += Str.concat("&{}=true", "reauth");
        }
        String returnUrl = URLEncoder.encode(request.getRequestURL() + queryString, StandardCharsets.UTF_8.name());

        url += Str.concat("{}&tenant={}", returnUrl, getDomainRealm(request));
        Log.debug("Login URL for this request is: {}", url);
        return url;
    }

    /**
     * Obtains SSO token for incoming request, checks received token.
     *
     * @param request {@link HttpServletRequest}
     * @return SSOToken
     */
    SSOToken getSSOToken(HttpServletRequest request) {
        // When the configuration cache is registered, getSSOConfig runs first so that the request
        // and cache hold the server configuration before the token is read; its result is not used
        // here. The OAuth redirect URI is passed only in multi-domain mode.
        SSOService ssoService = getSSOService(request);
        if (RSSOCacheRegistry.exists("configuration")) {
            getSSOConfig(request);
        }
        SSOToken token = ssoService.getToken(request, isMultiDomainSupport() ? getOauthRedirectUri(request) : null);
        if (token != null) {
            Log.debug("SSO Token is found '{}'", new ObfuscatedToken(token.getTokenID()));
        } else {
            Log.debug("No SSO token found");
            return null;
        }
        SSOPrincipal user = token.getPrincipal();
        // A token whose principal has no name is treated as no token, so callers only ever get a
        // token with a named user.
        if (user == null || user.getName() == null || user.getName().isEmpty()) {
            Log.debug("No principal associated with token '{}'", new ObfuscatedToken(token.getTokenID()));
            return null;
        }
        Log.debug("Token '{}' was received for user '{}'", new ObfuscatedToken(token.getTokenID()), user.getName());
        return token;
    }

    /**
     * Obtains SSO token id for incoming request.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     */
    String getSSOTokenIdInCookie(HttpServletRequest request) {
        // The SSO configuration map is passed to SSOUtility together with the request to find the
        // token id in the request's cookies.
        return SSOUtility.getSSOTokenIdInCookie(request, getSSOConfig(request));
    }

    /**
     * Builds logout URL
     *
     * @param request {@link HttpServletRequest}
     * @return builded URL
     */
    String getLogoutURL(HttpServletRequest request, String rssoTenantHost) {
        String externalUrl = getSSOExternalUrl(request);
        if (rssoTenantHost != null) {
            try {
                URL oldUrl = new URL(externalUrl);
                externalUrl = new URL(oldUrl.getProtocol(), rssoTenantHost, oldUrl.getPort(), oldUrl.getPath()).toString();
            } catch (MalformedURLException e) {
                Log.warn(e, "Unable to create logout URL");
            }
        }
        String url = Str.concat("{}/logout?{}={}", externalUrl, "agent-id", agentId);
        // A callback-url request parameter takes priority over the configured callback; with
        // neither, the URL ends after agent-id. The callback is URL-encoded, for example
        // "...&callback-url=https%3A%2F%2Fapp%2Fcb".
        String callBack = request.getParameter("callback-url");
        if (callBack == null && !callbackUrl.isEmpty()) {
            callBack = callbackUrl;
        }
        if (callBack != null) {
            try {
                url = Str.concat("{}/logout?{}={}&{}={}", externalUrl, "agent-id", agentId, "callback-url", URLEncoder.encode(callBack, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                Log.warn(e, "Unsupported encoding used to encode callback url");
            }
        }
        Log.debug("Logout URL for this request is: '{}'", url);
        return url;
    }

    /**
     * Builds additional post params.
     *
     * @param request           {@link HttpServletRequest}
     * @param isLoginRequest    true if login operation
     * @param isReauthRequest   true if reauthentication operation
     * @param params            standard post params
     * @return PostParam[]
     * @throws RealmNotFoundException if cannot determine realm for this URL
     */
    PostParam[] buildPostParams(HttpServletRequest request, boolean isLoginRequest, boolean isReauthRequest, PostParam... params) throws RealmNotFoundException {
        // The parameters are ordered as the given params, goto, tenant, the optional referer,
        // allow-from-domain and reauth entries, then the request's own query parameters. The
        // return URL comes from the originalURL parameter, else from the reconstructed request
        // URL.
        List<PostParam> postParamsList = new ArrayList<>(Arrays.asList(params));
        String returnUrl = request.getParameter("originalURL");
        if (CommonsUtil.isNullOrEmpty(returnUrl)) {
            returnUrl = HostUtils.getOriginalURL(request);
        }

        if (isActionRequest(request)) {
            returnUrl = returnUrl.substring(0, returnUrl.indexOf(actionPathMask));
        }

        // Login requests go back to the page in the Referer header instead, replacing whatever was
        // chosen above.
        if (isLoginRequest) {
            returnUrl = request.getHeader("Referer");
        }
        // user_domain is removed from the goto URL because the domain travels separately, in the
        // tenant parameter.
        String gotoURL = HostUtils.removeQueryParams(returnUrl, "user_domain");
        postParamsList.add(new PostParam("goto", gotoURL));
        postParamsList.add(new PostParam("tenant", getDomainRealm(request)));

        String referer = request.getHeader("referer");
        // In MSP mode an explicit rsso-agent-referer request parameter overrides the Referer
        // header.
        if (isMspDeployment() && !CommonsUtil.isNullOrEmpty(request.getParameter("rsso-agent-referer"))) {
            referer = request.getParameter("rsso-agent-referer");
        }
        Log.debug("Referer is: '{}'", referer);
        if (!CommonsUtil.isNullOrEmpty(referer)) {
            postParamsList.add(new PostParam("rsso-agent-referer", referer));
        }
        String allowFromDomain = request.getParameter("allow-from-domain");
        if (!CommonsUtil.isNullOrEmpty(allowFromDomain)) {
            postParamsList.add(new PostParam("allow-from-domain", allowFromDomain));
        }
        // Login requests never carry reauth, even when the caller sets isReauthRequest.
        if (isReauthRequest && !isLoginRequest) {
            postParamsList.add(new PostParam("reauth", "true"));
        }
        // if there is post params in original redirect move them to post
        String queryString = request.getQueryString();
        if (!CommonsUtil.isNullOrEmpty(queryString)) {
            postParamsList.addAll(extractPostParams(queryString));
        }
        return postParamsList.toArray(new PostParam[0]);
    }

    // Copies query parameters that carry a value, skipping goto, user_domain, reauth and tenant in
    // any letter case, because buildPostParams sets those itself. String.split drops trailing
    // empty strings, so "a=" is skipped. The value is decoded from the text after the first '=',
    // so "x=a%20b=c" yields x with value "a b=c". Names are not decoded.
    private List<PostParam> extractPostParams(String queryString) {
        List<PostParam> postParams = new ArrayList<>();
        for (String param : queryString.split("&")) {
            String[] paramValues = param.split("=");
            if (paramValues.length > 1) {
                switch (paramValues[0].toLowerCase()) {
                    case "goto":
                    case "user_domain":
                    case "reauth":
                    case "tenant":
                        break;
                    default:
                        postParams.add(new PostParam(paramValues[0], URLDecoder.decode(param.substring(param.indexOf('=') + 1), StandardCharsets.UTF_8)));
                }
            }
        }
        return postParams;
    }

    // For request URI /app/_rsso/server/login/step, the action path is "/login/step" and the
    // result is the external URL plus "/action/login/step".
    String getActionServerUrl(HttpServletRequest request) {
        String actionPath = getActionPath(request.getRequestURI(), "/server");
        String actionServerUrl = Str.concat("{}/action{}", getSSOExternalUrl(request), actionPath);
        Log.debug("Action server url is: {}", actionServerUrl);
        return actionServerUrl;
    }

    // Starts right after the first occurrence of the mask plus the suffix length, and cuts at '?'
    // when one is present.
    private String getActionPath(String requestUri, String actionSuffix) {
        int beginIndex = requestUri.indexOf(actionPathMask) + actionPathMask.length() + actionSuffix.length();
        int endIndex = requestUri.indexOf('?');
        return endIndex != -1
                ? requestUri.substring(beginIndex, endIndex)
                : requestUri.substring(beginIndex);
    }

    /**
     * String representation for realm parameter like <domain-name>@<rlm-name> or <domain-name>@<tenant-name>
     *
     * @param request {@link HttpServletRequest}
     * @return realmString
     * @throws RealmNotFoundException if cannot determine realm for this URL
     */
    String getRealm(HttpServletRequest request) throws RealmNotFoundException {
        // A null or empty domain realm becomes the wildcard "*@*" before AgentConfigUtils extracts
        // the realm part.
        String domainRealm = getDomainRealm(request);
        if (domainRealm == null || domainRealm.isEmpty())
            domainRealm = "*@*";
        return AgentConfigUtils.getRealmFromDomainRealm(domainRealm);
    }

    /**
     * Get the Boolean value indicating whether the SSO filter agent is enabled.
     *
     * @return a boolean
     */
    boolean isFilterEnabled() {
        return !skipFilter;
    }

    // Both URLs are required; either one being empty means the agent cannot reach or redirect to
    // the server.
    boolean isSSOUrlMissing() {
        return ssoServiceUrl.isEmpty() || ssoExternalUrl.isEmpty();
    }

    /**
     * Get the Boolean value indicating whether the SSO session listener agent is enabled.
     * Always <code>false</code> if {@link #isFilterEnabled()} returns <code>false</code>
     *
     * @return a boolean
     */
    boolean isSessionListenerEnabled() {
        return isFilterEnabled() && !skipSessionListener;
    }

    /**
     * Checks if this is login request configured for the passed parameters.
     *
     * @param request {@link HttpServletRequest}
     * @return boolean
     */
    @SuppressWarnings("PMD.BooleanGetMethodName")
    boolean isLoginRequest(HttpServletRequest request) {
        return loginUrls != null && loginUrls.contains(getRequestURI(request));
    }

    /**
     * Gets type of external preauth authentication.
     *
     * @return preauthType
     */
    public String getPreauthType() {
        return preauthType;
    }

    /**
     * Lists request URLs configured to be redirected to logout filter chain.
     *
     * @return List of URLs
     */
    List<String> getLogoutRequestURLs() {
        return logoutUrls;
    }

    String getSSOExternalUrl() {
        return ssoExternalUrl;
    }

    private String getSSOUrl(HttpServletRequest request, String defaultUrl, Map<String, String> urlMap) {
        if (multiServer) {
            defaultUrl = urlMap.get("*");
        }
        String resultUrl = getSSOUrl(request, urlMap, defaultUrl);
        if (resultUrl != null && resultUrl.startsWith("/")) {
            resultUrl = getDefaultSSOUrl(request, resultUrl);
        }
        return resultUrl;
    }

    /**
     * Calculates SSO server external URL for particular request and domain parameters.
     *
     * @param request {@link HttpServletRequest}
     * @return actual sso url for request
     */
    String getSSOExternalUrl(HttpServletRequest request) {
        return getSSOUrl(request, ssoExternalUrl, ssoExternalUrlMap);
    }

    /**
     * Obtain sso url.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     */
    String getSSOServiceUrl(HttpServletRequest request) {
        return getSSOUrl(request, ssoServiceUrl, ssoServiceUrlMap);
    }

    String getDefaultSSOUrl(HttpServletRequest request, String contextPath) {
        String scheme = request.getScheme(); // http
        String serverName = request.getServerName(); // hostname.com
        String serverPort = String.valueOf(request.getServerPort()); // 80

        return Str.concat("{}://{}:{}{}", scheme, serverName, serverPort, contextPath);
    }

    /**
     * Obtains sso service by its url.
     *
     * @param request {@link HttpServletRequest}
     * @return SSOService
     */
    SSOService getSSOService(HttpServletRequest request) {
        // No service URL means no service, and callers get null. Services are looked up by URL
        // plus identifier, which is the OAuth client id in multi-domain mode and the agent id
        // otherwise; Boolean.TRUE.equals lets this run even while multiDomainSupport is still
        // null.
        String serviceUrl = getSSOServiceUrl(request);
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            return null;
        }
        final String uniqueIdentifier = Boolean.TRUE.equals(multiDomainSupport) ? getOauthClientId() : agentId;
        SSOService service = SSOServiceLib.getService(serviceUrl, uniqueIdentifier);
        Log.debug("SSO service for URL '{}' was obtained", service.getServiceURL());
        return service;
    }

    /**
     * Creates agent service for passed URL.
     *
     * @param serviceUrl service URL
     * @return AgentService
     */
    AgentService obtainAgentService(String serviceUrl) {
        // The agent endpoint is always the service URL plus "/agent".
        AgentService service = new AgentService(serviceUrl + "/agent");
        Log.debug("Agent service with URL '{}' was obtained", serviceUrl);
        return service;
    }

    /**
     * Registers authenticated SSO agent after successful login.
     *
     * @param request SSO request
     * @param tokenId SSO token id
     */
    void registerAuthenticatedAgent(HttpServletRequest request, String tokenId) {
        // Registration failures are logged and not thrown, so the login flow goes on even if the
        // server never records this agent.
        String serviceUrl = getSSOServiceUrl(request);
        AgentService agentService = obtainAgentService(serviceUrl);
        try {
            agentService.registerAuthenticatedAgent(tokenId, agentId, callbackUrl);
            Log.debug("Agent '{}' was registered for token '{}' callbackUrl '{}'", agentId, new ObfuscatedToken(tokenId), callbackUrl);
        } catch (IOException e) {
            Log.error(e, "Error register authenticated agent '{}', token '{}', callbackUrl '{}'. Error: {}", agentId, new ObfuscatedToken(tokenId), callbackUrl, e.getMessage());
        }
    }

    /**
     * @deprecated use unregisterAuthenticatedAgent(String serviceUrl, String tokenId)
     */
    @Deprecated
    void unregisterAuthenticatedAgent(HttpServletRequest request, String tokenId) {
        // Resolves the service URL from the current request, whereas the session overload uses the
        // service stored on the session.
        String serviceUrl = getSSOServiceUrl(request);
        unregisterAuthenticatedAgent(serviceUrl, tokenId);
    }

    // Needs only the session, using the SSOService stored under "sso-service"; without one,
    // nothing is sent and a warning is logged.
    void unregisterAuthenticatedAgent(HttpSession session, String tokenId) {
        SSOService ssoService = (SSOService) session.getAttribute("sso-service");
        if (ssoService != null) {
            unregisterAuthenticatedAgent(ssoService.getServiceURL(), tokenId);
        } else {
            Log.warn("Failed to unregister agent. No SSO service found on session. tokenId: {}", new ObfuscatedToken(tokenId));
        }
    }

    /**
     * Checks if signed in for tenant in REALM format
     *
     * @param request SSO request
     * @param principal SSO principal
     * @return true if user is authenticated for tenant and false otherwise.
     */
    boolean isAuthenticatedForTenant(HttpServletRequest request, SSOPrincipal principal) {
        // Order of checks: a server-side cross-realm result, when present, decides alone. A realm
        // that cannot be derived from the request counts as authenticated. Otherwise the realms
        // are compared ignoring case, and finally the tenants are compared through the server's
        // sso-realm-tenant map. For example, principal realm r1 with tenant t, a requested realm
        // r2 and a mapping r2 to t give true.
        String authenticatedRealmId = principal.getRealm();
        Log.debug("User is authenticated for realm: {}", authenticatedRealmId);
        Boolean crossRealmCheckSucceed = principal.isCrossRealmCheckSucceed();
        if (crossRealmCheckSucceed != null) {
            if (Boolean.TRUE.equals(crossRealmCheckSucceed)) {
                Log.debug("Server-side cross realm check succeeded. Skipping agent-side");
                return true;
            } else {
                Log.debug("Server-side cross realm check failed");
                return false;
            }
        }
        String requestedRealmId;
        try {
            requestedRealmId = getRealm(request);
        } catch (RealmNotFoundException e) {
            Log.debug(e, "Realm can't be defined based on request data for principal realm: {}", principal.getRealm());
            return true;
        }
        Log.debug("Requested realm: {}", requestedRealmId);
        if (authenticatedRealmId != null && authenticatedRealmId.equalsIgnoreCase(requestedRealmId)) {
            return true;
        }
        String authenticatedTenant = principal.getTenant();
        if (authenticatedTenant != null && !authenticatedTenant.isEmpty()) {
            Map<String, Object> ssoConfig = getSSOConfig(request);
            Map<String, String> realmTenantMapping = (Map<String, String>) ssoConfig.get("sso-realm-tenant");
            if (realmTenantMapping != null) {
                String requestedTenant = realmTenantMapping.get(requestedRealmId);
                return authenticatedTenant.equalsIgnoreCase(requestedTenant);
            }
        }
        return false;
    }

    /**
     * Service method for common error message display.
     *
     * @param resp         {@link HttpServletResponse}
     * @param errorMessage error message
     * @throws IOException if an I/O exception occurs
     */
    void displayErrorPage(HttpServletResponse resp, String errorMessage) throws IOException {
        // The content type is set before getWriter so that the writer uses UTF-8; the message is
        // appended as it is.
        Log.debug("Error page displaying: {}", errorMessage);
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().append(errorMessage);
    }

    /**
     * Checks if it's reauthentication request.
     *
     * @param request {@link HttpServletRequest}
     * @return boolean
     */
    @SuppressWarnings("PMD.BooleanGetMethodName")
    boolean isReAuthenticationRequest(HttpServletRequest request) {
        // Only a GET whose configured reauth parameter is exactly "true" counts; "TRUE" or a POST
        // does not.
        return "GET".equals(request.getMethod()) && "true".equals(request.getParameter(reauthParamName));
    }

    /**
     * Obtains reauthentication token from request. If it's reauthention request.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     */
    String getReAuthenticationToken(HttpServletRequest request) {
        // Always reads the fixed parameter name reauth-token, whatever reauth-param-name is set
        // to.
        return request.getParameter("reauth-token");
    }

    /**
     * Set re-authentication token as request attribute to call re-authentication service.
     *
     * @param request     {@link HttpServletRequest}
     * @param reauthToken re-authentication token
     */
    void setReAuthenticationTokenAttribute(HttpServletRequest request, String reauthToken) {
        // The attribute is set only when the id taken from the token is recognised as a
        // re-authentication id; otherwise the request is left unchanged.
        String tokenId = V2TokenManager.getTokenID(reauthToken);
        if (CommonsUtil.isReAuthnTokenId(tokenId)) {
            request.setAttribute(reauthTokenAttrName, reauthToken);
        }
    }

    /**
     * Builds SSO login URL for the request.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     */
    String getLoginURL(HttpServletRequest request) {
        String url = getSSOExternalUrl(request)+"/start";
        Log.debug("Login URL for this request is: {}", url);
        return url;
    }

    /**
     * Obtains domain and realm identifiers for request object.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     * @throws RealmNotFoundException if cannot determine realm for this URL
     */
    private String getDomainRealm(HttpServletRequest request) throws RealmNotFoundException {
        // The realm-domain mapping from the server config is pushed into the agent config on every
        // call, before the plugins run, so plugins that read it see current data. When no plugin
        // finds a realm, MSP deployments fail with RealmNotFoundException, while others fall back
        // to "*@*".
        if (!multiTenant) {
            return "*@*";
        }

        Map<String, Object> ssoConfig = getSSOConfig(request);
        if (ssoConfig != null) {
            config.setRealmDomains((Map) ssoConfig.get("sso-realm-domains"));
        }
        String domainRealm = getDomainRealmFromPlugins(request);

        if (domainRealm == null) {
            Log.debug("Realm was not found by plugins.");
            if (mspDeployment) {
                throw new RealmNotFoundException("Realm was not found by plugins.");
            } else {
                domainRealm = "*@*";
            }
        }
        return domainRealm;
    }

    // The cookie value is the part before '@': "acme@realm1" stores "acme". With a null domain the
    // cookie is host-only, on path "/" and kept for one year.
    void setUserDomainCookie(HttpServletRequest request, HttpServletResponse response) throws RealmNotFoundException {
        String domainRealmValue = getDomainRealm(request);
        String domainValue = domainRealmValue.substring(0, domainRealmValue.indexOf('@'));
        Cookie domainCookie = createDomainValueCookie(null, domainValue);
        response.addCookie(domainCookie);
    }

    /**
     * Obtains domain and realm for request object. Plugins are used.
     * First domain and realm in format 'domain@realm' returned by plugin will be returned.
     *
     * @param request {@link HttpServletRequest}
     * @return String
     */
    private String getDomainRealmFromPlugins(HttpServletRequest request) {
        // The first non-null answer wins. UrlParamPlugin is special: if it applies but finds
        // nothing, the chain stops so later plugins cannot override an explicit parameter; if it
        // throws PluginIsNotApplicableException, the next plugin is tried. A value found by it
        // marks this thread's domain as custom, which formRedirect later turns into a cookie.
        for (RealmIdentifier plugin : realmIdPlugins) {
            String domainRealm = null;
            boolean paramPluginReallyUsed = false;
            if (plugin instanceof RealmIdentifier) {
                Log.debug("Plugin processing: {}", plugin.getClass().getCanonicalName());
                if (plugin instanceof UrlParamPlugin) {
                    try {
                        paramPluginReallyUsed = true;
                        domainRealm = ((UrlParamPlugin) plugin).getDomainRealmWithCheck(request);
                        if (domainRealm != null) {
                            customUserDomain.set(true);
                        }
                    } catch (PluginIsNotApplicableException e) {
                        Log.debug(e.getMessage());
                        paramPluginReallyUsed = false;
                    }
                } else {
                    domainRealm = plugin.getDomainRealm(request);
                }
            }
            if (domainRealm != null) {
                Log.debug("<domain>@<realm> is identified: '{}'", domainRealm);
                return domainRealm;
            }
            if (paramPluginReallyUsed) { // if UrlParamPlugin-specific flag is set and plugin haven't return domain realm - we should not continue plugins chain
                break;
            }
        }
        return null;
    }

    // Strips the context path and keeps a leading slash; with context /app, the URI /app gives ""
    // and then "/".
    private String getRequestURI(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String requestUri = request.getRequestURI();
        String url = requestUri.substring(contextPath.length());
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        return url;
    }

    // Plugins are consulted only with several servers; in single-server mode the default URL is
    // returned directly.
    private String getSSOUrl(HttpServletRequest request, Map<String, String> urls, String defaultUrl) {
        String url = null;
        if (multiServer) {
            url = getSSOServerUrlFromPlugins(request, urls);
        }
        if (url == null) {
            url = defaultUrl;
        }
        return url;
    }

    // Each plugin gets the domain-to-URL map and picks an entry for the request; the first
    // non-null URL in chain order is used.
    private String getSSOServerUrlFromPlugins(HttpServletRequest request, Map<String, String> urls) {
        for (RealmIdentifier plugin : realmIdPlugins) {
            String serverUrl = null;
            if (plugin instanceof RealmIdentifier) {
                Log.debug("Plugin processing: {}", plugin.getClass().getCanonicalName());
                serverUrl = plugin.getServerUrl(request, urls);
            }
            if (serverUrl != null) {
                Log.debug("Server URL '{}' received", serverUrl);
                return serverUrl;
            }
        }
        return null;
    }

    private Map<String, String> getSSOUrlMap(String urlStr) {
        Map<String, String> map = new HashMap<>();
        String[] items = urlStr.split(",");
        if (items.length > 0) {
            for (String item : items) {
                int index = item.indexOf(':');
                if (index != -1) {
                    String domain = item.substring(0, index);
                    String url = item.substring(index + 1);
                    map.put(domain, url);
                }
            }
        }
        return map;
    }

    /**
     * Unregisters authenticated SSO agent
     *
     * @param serviceUrl SSO service URL
     * @param tokenId    SSO token id
     */
    protected void unregisterAuthenticatedAgent(String serviceUrl, String tokenId) {
        // Every exception, not only IOException, is caught and logged as a warning, so
        // unregistering never interrupts logout or session teardown.
        Log.debug("Unregister agent on RSSO token, agentId: '{}', tokenId: '{}'", agentId, new ObfuscatedToken(tokenId));
        AgentService agentService = obtainAgentService(serviceUrl);
        try {
            agentService.unregisterAuthenticatedAgent(tokenId, agentId, callbackUrl);
            Log.debug("Agent '{}' was unregistered for token '{}' callbackUrl '{}'", agentId, new ObfuscatedToken(tokenId), callbackUrl);
        } catch (Exception e) {
            Log.warn(e, "Could not unregister agent '{}' with token '{}', callbackUrl '{}'. Error: {}", agentId, new ObfuscatedToken(tokenId), callbackUrl, e.getMessage());
        }
    }

    /**
     * Receives SSO configuration map.
     *
     * @param request {@link HttpServletRequest}
     * @return Map<String, Object>
     */
    Map<String, Object> getSSOConfig(HttpServletRequest request) {
        // Lookup order: the in-memory cache keyed by return host (if the "configuration" cache is
        // registered), the request attribute, the session attribute, and finally a server call. A
        // cache hit is also copied to the request attribute. A fetched result is stored on the
        // request and, when caching is on and the host is known, in the cache. A null result set
        // as an attribute removes it, so the server is asked again on the next call.
        String attrName = "sso-config";
        boolean isConfigurationInMemoryCacheUsed = RSSOCacheRegistry.exists("configuration");
        String appKey = HostUtils.getReturnHost(request);
        if (isConfigurationInMemoryCacheUsed) {
            RSSOCacheItem cacheItem = RSSOCacheRegistry.get("configuration", RSSOCacheItem.class).getIfPresent(appKey);
            if (cacheItem != null) {
                request.setAttribute(attrName, cacheItem.getConfig());
                return cacheItem.getConfig();
            }
        }

        Object configuration = request.getAttribute(attrName);
        if (configuration != null) {
            return (Map<String, Object>) configuration;
        }
        HttpSession session = request.getSession(false);
        if (session != null) {
            configuration = session.getAttribute(attrName);
            if (configuration != null) {
                return (Map<String, Object>) configuration;
            }
        }
        SSOService service = getSSOService(request);
        Map<String, Object> ssoConfig = service != null ? service.getConfig() : null;
        request.setAttribute(attrName, ssoConfig);

        if (isConfigurationInMemoryCacheUsed && appKey != null) {
            RSSOCacheRegistry.get("configuration", RSSOCacheItem.class).put(appKey, RSSOCacheItem.create(ssoConfig));
        }

        return ssoConfig;
    }

    String getDomainParameter(HttpServletRequest request) {
        // The parameter name is configurable through domain-param-name and defaults to
        // user_domain.
        return request.getParameter(config.getProperty("domain-param-name", "user_domain"));
    }

    void clearDomainCookieValue(HttpServletResponse response, String cookieName, String cookieDomain) {
        new CookieTokenManager(cookieName, cookieDomain).removeToken(response, cookieName);
    }

    String getDomainCookieValue(HttpServletRequest request, String cookieName, String cookieDomain) {
        return new CookieTokenManager(cookieName, cookieDomain).getToken(request);
    }
    /**
     * Creates the manager of the cookie used for storing tokens specific for OIDC flow.
     */
    CookieTokenManager getAppSideCookieManager(final HttpServletRequest request) {
        // The cookie name comes from the OAuth client id, so this is meaningful only in
        // multi-domain mode. A missing server config gives an empty map, so the user agent pattern
        // list is then null.
        final CookieTokenManager manager = new CookieTokenManager(getMultiDomainSupportCookieName(), HttpRequestUtils.getHost(request, false), getAppSideCookiePath(request));
        final Map<String, Object> ssoConfig = Optional.ofNullable(getSSOConfig(request)).orElseGet(HashMap::new);
        final List<Pattern> unsupportedUserAgents = (List<Pattern>) ssoConfig.get("cross-site-filter-agent");
        manager.setUnsupportedPatterns(unsupportedUserAgents);
        return manager;
    }

    String getDomainCookieName() {
        return config.getProperty("domain-cookie-name", "user_domain");
    }

    public OAuthClient getOAuthClient() {
        return oAuthClient;
    }

    public String getMultiDomainSupportCookieName() {
        return multiDomainSupportCookieName;
    }

    String getAppSideCookiePath(HttpServletRequest request) {
        // The root context has an empty path, so "/" is used to keep the cookie valid for the
        // whole host.
        String defaultVal = request.getContextPath().isEmpty() ? "/" : request.getContextPath();
        return config.getProperty("app-side-cookie-path", defaultVal);
    }

    private Cookie createDomainValueCookie(String cookieDomain, String cookieValue) {
        final Cookie cookie = new Cookie(getDomainCookieName(), cookieValue);
        // 365 days is 31,536,000 seconds, well within the int range setMaxAge takes.
        cookie.setMaxAge(365 * 24 * 60 * 60); // 365 days
        cookie.setPath("/");
        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }
        return cookie;
    }


    private String getQueryStringForRedirect(PostParam[] params) {
        String queryString = Arrays.stream(params)
                .filter(Objects::nonNull)
                .map(param -> {
                    String name = param.getName();
                    String value = param.getValue();
                    try {
                        value = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
                    } catch (UnsupportedEncodingException e) {
                        Log.error(e, "UTF-8 encoding is unsupported!");
                    }
                    return String.join("=", name, value);
                })
                .collect(Collectors.joining("&"));
        Log.debug("Query string for this request is: '{}'", queryString);
        return queryString;
    }

    void formRedirect(String loginUrl,
                      HttpServletRequest request,
                      HttpServletResponse response,
                      int statusCode,
                      PostParam... params) throws IOException, RealmNotFoundException {
        // The domain cookie must be added before sendRedirect or the body write commits the
        // response. The per-thread flag is reset because servlet threads are reused, and a stale
        // true would write the cookie for an unrelated later request.
        if (mspDeployment || customUserDomain.get()) {
            setUserDomainCookie(request, response);
            customUserDomain.set(false);
        }

        // Parameter logging is built only when debug is on.
        if (Log.isDebug()) {
            Log.debug("Redirect to SSO login URL '{}' with params:", loginUrl);
            if (params != null) {
                for (PostParam param : params) {
                    if (param != null) {
                        Log.debug("parameter '{}'='{}'", param.getName(), param.getValue());
                    }
                }
            }
        }

        if (redirectMode) {
            String queryString = getQueryStringForRedirect(params);
            String redirectUrl = Str.concat("{}?{}", loginUrl, queryString);
            Log.info("Redirect mode is enabled. Redirect url: '{}'", redirectUrl);
            response.sendRedirect(redirectUrl);
        } else {
            String parameters = formatParams(params);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType("text/html");
            // The template is filled with the login URL and the hidden inputs twice, in that
            // order; the status code is applied only in form mode.
            response.getWriter().print(Str.concat(getRedirectOutput(), loginUrl, parameters, loginUrl, parameters));
            response.setStatus(statusCode);
        }
    }

    boolean isCustomUserDomain() {
        return customUserDomain.get();
    }

    void setCustomUserDomain(boolean value) {
        customUserDomain.set(value);
    }

    String getOauthRedirectUri(final HttpServletRequest request) {
        return getContextUri(request) + oauthCallbackUrl;
    }

    String getContextUri(final HttpServletRequest request) {
        return HttpRequestUtils.getProtocol(request) + "://" + HttpRequestUtils.getHost(request) + request.getContextPath();
    }

    // Keys are cached in "jwks" by key id. On a miss the whole cache is cleared, every key is
    // reloaded from the server and the lookup is retried once; a still-unknown kid yields null.
    // The server URL is captured when the resolver is created, so one resolver always asks the
    // same server.
    private SigningKeyResolver getSigningKeyResolver(final HttpServletRequest request) {
        return new SigningKeyResolver() {
            private final String serverUrl = getSSOService(request).getServiceURL();
            private final Function<JwsHeader, Key> keyResolverFunction = header -> {
                Key signingKey = RSSOCacheRegistry.get("jwks", Key.class).getIfPresent(header.getKeyId());
                if (signingKey == null) {
                    RSSOCacheRegistry.get("jwks").invalidateAll();
                    getJwks().forEach((key, value) -> RSSOCacheRegistry.get("jwks", Key.class).put(key, value));
                    signingKey = RSSOCacheRegistry.get("jwks", Key.class).getIfPresent(header.getKeyId());
                }
                return signingKey;
            };

            @Override
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                return keyResolverFunction.apply(header);
            }

            @Override
            public Key resolveSigningKey(JwsHeader header, String plaintext) {
                return keyResolverFunction.apply(header);
            }

            // Downloads the server's JWKS JSON and builds one RSA public key per entry from its
            // base64url "n" and "e", keyed by "kid". Signum 1 keeps the numbers positive even when
            // the first byte has its high bit set. Entries whose key cannot be generated are
            // logged and left out.
            private Map<String, Key> getJwks() {
                final String jwkUrl = this.serverUrl + "/oauth2/jwks";
                Log.debug("Going to load JWKs from RSSO server url: {}", jwkUrl);
                StringBuilder builder = new StringBuilder();
                try {
                    HttpURLConnection conn = HttpsUtil.establishConnection(new URL(jwkUrl));
                    try (Scanner in = new Scanner(conn.getInputStream())) {
                        while (in.hasNextLine()) {
                            builder.append(in.nextLine());
                        }
                    }
                } catch (IOException e) {
                    Log.error(e, "Not able to download the list of JWK. Error: {}", e.getMessage());
                }

                final Map<String, List<Map<String, String>>> map = new Gson().fromJson(builder.toString(), Map.class);
                final List<Map<String, String>> keys = map.get("keys");
                final Map<String, Key> result = new HashMap<>();
                for (Map<String, String> key : keys) {
                    final BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(key.get("n")));
                    final BigInteger pubExponent = new BigInteger(1, Base64.getUrlDecoder().decode(key.get("e")));
                    final RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(modulus, pubExponent);
                    try {
                        final KeyFactory factory = KeyFactory.getInstance("RSA");
                        final PublicKey pub = factory.generatePublic(publicSpec);
                        result.put(key.get("kid"), pub);
                    } catch (GeneralSecurityException e) {
                        Log.error("Something wrong with certificate", e);
                    }
                }
                return result;
            }
        };
    }

    @SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.UnnecessaryBoxing"})
    boolean isTokenResponseValid(final String idToken, final HttpServletRequest request) {
        Log.debug("Trying to verify id_token '{}'", new ObfuscatedToken(idToken));

        // The token must have the client id as audience and this request's external SSO URL as
        // issuer; otherwise a JwtException ends the check with false.
        final JwtParser jwtParser = Jwts.parser()
                .setSigningKeyResolver(getSigningKeyResolver(request))
                .requireAudience(getOauthClientId())
                .requireIssuer(getSSOExternalUrl(request));

        // Retry loop: a signature failure clears the JWKS cache so the resolver refetches keys.
        // Attempt 1 fails, 1>=2 is false and attempt becomes 2; if attempt 2 fails too, 2>=2 ends
        // with false. Every other outcome returns during its first pass.
        int attempt = 1;
        while (true) {
            try {
                final Claims claims = jwtParser.parseClaimsJws(idToken).getBody();
                final boolean isIatClaimPresent = claims.getIssuedAt() != null;
                Log.debug("Claim 'iat' is {}", isIatClaimPresent ? "present" : "absent");
                if (isIatClaimPresent) {
                    // The tolerance is added to now; with 10 seconds, a token issued 5 seconds in
                    // the future passes and one issued 15 seconds ahead is rejected. Tokens
                    // without iat skip this check.
                    final Instant now = Instant.now().plusSeconds(getTokenSynchronizationTimeout());
                    final Instant idTokenIssuedAt = claims.getIssuedAt().toInstant();
                    final boolean isTokenIssuedInPast = now.isAfter(idTokenIssuedAt);
                    if (!isTokenIssuedInPast) {
                        Log.warn("id_token was issued at future '{}', now is '{}'", idTokenIssuedAt, now);
                        return false;
                    } else {
                        Log.debug("id_token was issued at '{}', now is '{}'", idTokenIssuedAt, now);
                    }
                }

                // A subject is enough; otherwise a name claim must be present, and a token with
                // neither is rejected.
                final boolean isSubClaimPresent = claims.get("sub") != null;
                Log.debug("Claim 'sub' is {}", isSubClaimPresent ? "present" : "absent");
                if (isSubClaimPresent) {
                    return true;
                }

                final boolean isNameClaimPresent = claims.get("name") != null;
                Log.debug("Claim 'name' is {}", isNameClaimPresent ? "present" : "absent");
                return isNameClaimPresent;

            } catch (ExpiredJwtException e) {
                Log.warn(e, "id_token is expired. Message: {}", e.getMessage());
                return false;
            } catch (SignatureException e) {
                Log.warn(e, "Attempt '{}'. Invalid signature, clearing JWKs cache. Message: {}", attempt, e.getMessage());
                RSSOCacheRegistry.get("jwks").invalidateAll();
                if (attempt++ >= 2) {
                    Log.info("id_token '{}' is invalid", new ObfuscatedToken(idToken));
                    return false;
                }
            } catch (IllegalArgumentException | JwtException e) {
                Log.error(e, "id_token is invalid. Message: {}", e.getMessage());
                return false;
            }
        }
    }

    /**
     * Obtains specific cookie value that stores tokens: service and access tokens.
     * Access token is needed to call on the App side introspect API.
     *
     * @param request servlet request
     * @return cookie value or null
     */
    String getAppSideCookie(final HttpServletRequest request) {
        return getAppSideCookieManager(request).getToken(request);
    }

    /**
     * Revokes the access token.
     * Agent should perform Logout request once the token was revoked.
     *
     * @param request     servlet request
     * @param accessToken access token
     * @return nodeTenantName tenantHost if it needs to redirect to another tennant node in case of multi-node env
     */
    String revokeAccessToken(final HttpServletRequest request, final String accessToken) {
        try {
            // Client id and secret are joined with a colon and base64-encoded as HTTP Basic
            // credentials, then token and token_type_hint are posted as a form to the service URL
            // plus "/oauth2/revoke".
            final String authString = new String(Base64.getEncoder().encode((getOauthClientId() + ":" + getOauthClientSecret()).getBytes()));
            final Map<String, String> bodyParams = new HashMap<>(2);
            bodyParams.put("token", accessToken);
            bodyParams.put("token_type_hint", "access_token");
            final Map<String, String> requestProperties = new HashMap<>(2);
            requestProperties.put("Content-Type", "application/x-www-form-urlencoded");
            requestProperties.put("Authorization", "Basic " + authString);
            final HttpURLConnection urlConnection = HttpsUtil.establishConnection(new URL(getSSOService(request).getServiceURL() + "/oauth2/revoke"), "POST", null, bodyParams, requestProperties, false);
            final int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 returns null. A 200 with a body returns its
            // rsso-tenant-host value, or null when that field is absent; a non-null value is a
            // host that getLogoutURL can put in place of the external URL host.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.warn("Failed to revoke access token. Response code: '{}'", responseCode);
                return null;
            }
            else {
                try(final BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                    final String payload = reader.lines().collect(Collectors.joining());
                    if (!payload.isEmpty()) {
                        final JSONObject jsonObject = new JSONObject(payload);
                        return jsonObject.optString("rsso-tenant-host", null);
                    }
                }
                // Reached only for an empty 200 body, which still counts as revoked but returns
                // null.
                Log.debug("Access token '{}' was revoked successfully", () -> new ObfuscatedToken(accessToken));
            }
        } catch (final IOException e) {
            Log.error(e, "Failed to revoke access token '{}'. Error: {}", new ObfuscatedToken(accessToken), e.getMessage());
        }
        return null;
    }

    // Null throws NullPointerException with the given message. An empty string is accepted.
    // Otherwise only the part before the first dot is compared with 19: for input 18.5 the major
    // part is 18, below 19, so the result is false.
    static boolean isOidcFlowAvailable(String rssoServerVersion) {
        Objects.requireNonNull(rssoServerVersion, "RSSO server version cannot be null");
        if (!rssoServerVersion.isEmpty()) {
            final String majorVersion = rssoServerVersion.split("\\.")[0];
            return Integer.parseInt(majorVersion) >= 19;
        } else {
            // an empty version is not checked
            return true;
        }
    }
}
