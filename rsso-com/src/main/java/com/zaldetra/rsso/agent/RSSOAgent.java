/*
 * Decides, for each servlet request, whether a single sign-on agent lets it through, redirects it
 * to log in, forwards it to a realm entry page, or answers with an error. A lazily created
 * singleton picks an agent properties file, builds an RSSOHelper from it, and rebuilds that helper
 * whenever a FileChangeWatcher reports the file changed. process() runs an ordered chain of
 * checks: disabled filter, missing server URL, OIDC callback, login, logout, excluded URLs, action
 * requests, OAuth2 headers, the multi-domain OIDC flow, and finally the cookie-based token lookup.
 * Authenticated tokens live either in the "default" in-memory cache, keyed by token id plus return
 * host, or in the HTTP session, where they are watched by a TokenVerifier. Results reach later
 * processing through the "sso-token", "sso-service" and "sso-config" request attributes.
 */
package com.zaldetra.rsso.agent;

import com.zaldetra.rsso.agent.cache.RSSOCache;
import com.zaldetra.rsso.agent.cache.RSSOCacheConfigurer;
import com.zaldetra.rsso.agent.cache.RSSOCacheItem;
import com.zaldetra.rsso.agent.cache.RSSOCacheRegistry;
import com.zaldetra.rsso.agent.exception.RealmNotFoundException;
import com.zaldetra.rsso.agent.exception.RssoAgentException;
import com.zaldetra.rsso.agent.plugin.util.HostUtils;
import com.zaldetra.rsso.agent.preauth.PreauthProcessor;
import com.zaldetra.rsso.agent.verifier.TokenVerifier;
import com.zaldetra.rsso.agent.verifier.TokenVerifierImpl;
import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.FileChangeWatcher;
import com.zaldetra.rsso.commons.Internationalization;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.PropertiesLoader;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.commons.version.Version;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOToken;
import com.zaldetra.rsso.sdk.util.SSOUtility;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

import sun.util.logging.rsso.Log;

/**
 * RSSOAgent implements the logic to provide Single Sign-on capability for the server.
 * 
 */
public class RSSOAgent {
    /**
     * The same name serves as the class-path resource used by default and as the file name
     * appended to external configuration directories.
     */
    public static final String AGENT_CONFIG_FILE_NAME = "rsso-agent.properties";

    private static final String MSG_REALM_WAS_NOT_FOUND = "Realm was not found. We shouldn't have got here.";
    
    /**
     * Caches the class-path probe: null until isMtAuthenticatorAvailable first runs, then the
     * result. It is not synchronized, so concurrent first calls may each run the probe, but they
     * store the same result.
     */
    private static Boolean mtAuthenticatorAvailable;

    /**
     * The current helper, replaced as a whole by initHelper on every configuration reload. Methods
     * copy it into a local variable so that one request works against a single helper even if a
     * reload happens meanwhile.
     */
    private RSSOHelper impl;

    /**
     * Holds the resource name by default, or a file path once an external location has been
     * accepted; isExternalConfigFile records which of the two it holds.
     */
    private String agentConfigFileName = AGENT_CONFIG_FILE_NAME;
    private boolean isExternalConfigFile;

    /**
     * Used only when the in-memory cache is off; it tracks tokens held in HTTP sessions.
     */
    private TokenVerifier tokenVerifier = new TokenVerifierImpl();

    /**
     * Runs once, through RSSOAgentHolder. When the system property is set, it alone decides the
     * file and the properties-based lookup below is skipped. Otherwise rsso-config.properties may
     * name an external path, and the environment variable overrides that path.
     */
    private RSSOAgent() {
        // looking for the system property
        if (System.getProperty("BMC_CONFIG_PATH") != null) {
            // For a property value of /cfg on a Unix system, the path becomes
            // /cfg/rsso/agent/rsso-agent.properties.
            String configPath = System.getProperty("BMC_CONFIG_PATH")
                    + File.separator + "rsso" + File.separator + "agent"
                    + File.separator + AGENT_CONFIG_FILE_NAME;
            File configFile = new File(configPath);
            // The external file is used only if it is a regular, readable file; otherwise the
            // class-path default stays in effect.
            if (configFile.isFile() && configFile.canRead()) {
                agentConfigFileName = configPath;
                isExternalConfigFile = true;
                Log.debug("Successfully loaded custom properties: '{}'", configFile);
            }
            else {
                Log.error("Cannot load custom properties file: '{}', configure default properties.", configPath);
            }
        }
        else {

            Properties props = null;
            try {
                // A load failure is expected outside a bundle deployment; props then stays null
                // and the class-path default is kept.
                props = PropertiesLoader.load("rsso-config.properties");
            }
            catch (IOException e) {
                Log.info("Not agent osgi bundle, use default agent config file");
                Log.debug(e, "Couldn't load agent configuration from file '{}', message: '{}'",
                        "rsso-config.properties", e.getMessage());
            }
            if (props != null) {
                String path = props.getProperty("agent-config-path");
                String arPath = System.getenv("BMC_AR_SYSTEM_HOME");

                // The environment variable takes precedence over agent-config-path. A home of /ar
                // gives /ar/conf/rsso-agent.properties, and unlike the system-property branch, no
                // existence check is made here.
                if (arPath != null && !arPath.isEmpty()) {
                    path = arPath + "/conf/" + AGENT_CONFIG_FILE_NAME;
                }

                if (path != null && !path.isEmpty()) {
                    agentConfigFileName = path;
                    isExternalConfigFile = true;
                }
            }
        }

        // Must run before the watcher is created. getConfigFileAbsolutePath depends on the fields
        // set above, and the watcher only handles later changes.
        initHelper();

        // Watching changes of agent properties file.
        new FileChangeWatcher(getConfigFileAbsolutePath()) {

            @Override
            protected void logMessage(String format, Object... args) {
                Log.debug(format, args);
            }

            @Override
            protected void fileChanged() {
                initHelper();
            }
        }.watch();

    }
    
    /**
     * Returns whether the MT authenticator class is available on the class path.
     * @return true if MT authenticator is available, otherwise, false
     */
    private static boolean isMtAuthenticatorAvailable() {
        if (mtAuthenticatorAvailable != null) {
            return mtAuthenticatorAvailable;
        }
        try {
            // Passing false for initialize means the class is only located, not initialized. Any
            // exception during lookup is recorded as "not available".
            Class.forName("com.zaldetra.rsso.plugin.authenticator.RSSOAuthenticator", false, RSSOAgent.class.getClassLoader());
        }
        catch (Exception e) {
            mtAuthenticatorAvailable = false;
            return false;
        }
        mtAuthenticatorAvailable = true;
        return true;
    }

    /**
     * The holder idiom creates the instance on first call, under the JVM's class-initialization
     * locking.
     */
    public static RSSOAgent getInstance() {
        return RSSOAgentHolder.INSTANCE;
    }
    
    /**
     * Builds the "rsso_preauth" POST parameter from the preauth processor configured for the
     * request. If that yields nothing and the deployment is MSP, the "get" processor is tried as a
     * second source. Returns null when no preauth type is configured or neither processor finds a
     * token.
     */
    private static PostParam getJwtTokenFrom(HttpServletRequest request, String preauthType, boolean isMsp) throws RssoAgentException {
        if (preauthType != null && !preauthType.isEmpty()) {
            String token = PreauthProcessor.getProcessor(preauthType).getToken(request);
            if (token != null && !token.isEmpty()){
                return new PostParam("rsso_preauth", token);
            }
            else if (isMsp) {
                PreauthProcessor processor = PreauthProcessor.getProcessor("get");
                token = processor.getToken(request);
                if (token != null && !token.isEmpty()){
                    return new PostParam("rsso_preauth", token);
                }
            }
        }
        return null;
    }

    /**
     * An external path is returned unchanged. Otherwise the class-path resource's URL path is
     * decoded so it can be watched as a file; for example "/classes/my%20dir/x" becomes
     * "/classes/my dir/x". This requires the resource to be on the class path.
     */
    String getConfigFileAbsolutePath() {
        if (isExternalConfigFile) {
            return agentConfigFileName;
        }
        String urlPath = getClass().getClassLoader().getResource(AGENT_CONFIG_FILE_NAME).getPath();
        try {
            return URLDecoder.decode(urlPath, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e) {
            Log.warn(e, "Failed to decode config file path. Returning '{}', message: '{}'",
                    urlPath, e.getMessage());
            return urlPath;
        }
    }

    /**
     * The new helper is built and initialized in a local variable before being assigned, so impl
     * is only ever replaced by a helper whose init() has returned. Caches are configured from the
     * new configuration each time.
     */
    private void initHelper() {
        RSSOHelper helper = new RSSOHelper(agentConfigFileName, isExternalConfigFile);
        helper.init(); // perform initialization
        impl = helper;

        // Init main cache module to make sure there is all needed caches.
        RSSOCacheConfigurer.init(impl.getConfig());
        // In session mode, tokens are checked by the verifier's background work, so it is
        // initialized only then.
        if (!helper.isUseInMemoryCache()) {
            // We don't need init the verification runnable while use in-memory cache.
            tokenVerifier.init(impl.getConfig());
        }
    }

    /**
     * Replaces the helper directly, without reconfiguring the caches or the verifier that
     * initHelper would touch.
     */
    void setHelper(RSSOHelper helper) {
        impl = helper;
    }

    /**
     * Main method for processing requests to secured resources.
     * 
     * @param servletRequest
     * @param servletResponse
     * @return true if terminate request processing
     * @throws IOException
     * @throws ServletException
     * @throws RssoAgentException
     */
    public boolean process(ServletRequest servletRequest,
            ServletResponse servletResponse) throws IOException,
            ServletException, RssoAgentException {

        // Casts without checking, so the agent must only be given HTTP requests and responses.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String originalURL = HostUtils.getOriginalURL(request);
        // A snapshot of the helper, so a configuration reload during this request does not mix two
        // configurations.
        RSSOHelper helper = impl;
        // Passing false avoids creating a session for requests that may turn out to be excluded or
        // bypassed.
        HttpSession session = request.getSession(false);

        if (!helper.isFilterEnabled()) {
            // all requests are bypassed
            Log.debug("Filter is disabled.");
            return false;
        }
        if (helper.isSSOUrlMissing()) {
            // the SSO URL is missing in the configuration
            Log.error("Missing Remedy SSO url. Fix agent configuration");
            RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
            return true;
        }
        // The OIDC callback is handled only in multi-domain mode and ahead of the login and logout
        // checks, because the authorization endpoint redirects back to this URL.
        if (helper.isMultiDomainSupport() && helper.isOauthCallbackUrl(request)) {
            // because multi-domain support provides a redirection through authorization endpoint
            Log.debug("Processing OIDC callback request");
            processOidcCallback(request, response);
            return true;
        }
        // Redirects to the login URL with status 401. If no realm is found, MSP deployments get
        // the domain entry page with previousAttemptFailed set; other deployments write nothing,
        // yet true is still returned.
        if (helper.isLoginRequest(request)) {
            // url-login-pattern: 'login' action was received
            Log.debug("Login action received");
            try {
                String loginURL = helper.getLoginURL(request);
                Log.debug("Redirect to SSO login URL: {}",loginURL);
                helper.formRedirect(loginURL, request, response,
                        HttpServletResponse.SC_UNAUTHORIZED, helper.buildPostParams(request, true, false));
            }
            catch (RealmNotFoundException e) {
                Log.debug(e, "Realm is not defined");
                if (helper.isMspDeployment()) {
                    forwardToDomainEntryPage(request, response,
                            helper.getDomainEntryPagePath(), originalURL, true);
                }
            }
            return true;
        }
        // In multi-domain mode the application-side cookie is removed, its "oauth" cache entry
        // dropped and the access token revoked. The tenant host returned by the revocation feeds
        // the logout URL; otherwise it stays null.
        if (helper.isLogoutRequest(request)) {
            // LOGOUT request was received
            Log.debug("Receiving logout request");
            String rssoTenantHost = null;
            if (helper.isMultiDomainSupport()) { // removes cookie and cached token in any case
                String accessToken = helper.getAppSideCookie(request);
                if (!CommonsUtil.isNullOrEmpty(accessToken)) {
                    Log.debug("Multi-domain support: clearing application side cookie and invalidating the cache");
                    impl.getAppSideCookieManager(request).removeToken(response, accessToken);
                    RSSOCache<String, RSSOCacheItem> accessTokenCache = RSSOCacheRegistry.get("oauth", RSSOCacheItem.class);
                    accessTokenCache.invalidate(generateCacheKey(request, accessToken));
                    Log.debug("Multi-domain support: access token revocation '{}'", new ObfuscatedToken(accessToken));
                    rssoTenantHost = helper.revokeAccessToken(request, accessToken);
                }
            }
            Log.debug("Redirecting to RSSO logout URL");
            String logoutUrl = processLogoutRequest(request, response, rssoTenantHost);
            Log.info("User was redirected to logout URL '{}'", logoutUrl);
            return true;
        }
        // Excluded URLs always continue the filter chain. In in-memory mode an already cached
        // token is still attached, so excluded pages can see the user. This needs both the
        // "configuration" and the "default" caches to exist.
        if (helper.isExcludedRequest(request)) {
            // url-exclude-pattern: no need to process any excluded url-patterns
            Log.debug("URL is excluded by agent: '{}'", request.getRequestURI());
            Log.debug("Based on property: '{}'", "excluded-url-pattern");
            request.setAttribute("rsso-excluded-url", true);

            if (helper.isUseInMemoryCache() && RSSOCacheRegistry.exists("configuration") && RSSOCacheRegistry.exists("default")) {
                // The configuration cache is keyed by return host, and the token key is built from
                // the cookie token id named by that configuration.
                RSSOCacheItem confCacheItem = RSSOCacheRegistry.get("configuration", RSSOCacheItem.class).getIfPresent(HostUtils.getReturnHost(request));
                if (confCacheItem != null && confCacheItem.getConfig() != null) {
                    Map<String, Object> config = confCacheItem.getConfig();
                    String key = generateCacheKey(request, SSOUtility.getSSOTokenIdInCookie(request, config));
                    if (key != null) {
                        RSSOCacheItem tokenCacheItem = RSSOCacheRegistry.get("default", RSSOCacheItem.class).getIfPresent(key);
                        if (tokenCacheItem != null && tokenCacheItem.getToken() != null) {
                            request.setAttribute("sso-service", helper.getSSOService(request));
                            request.setAttribute("sso-config", config);
                            request.setAttribute("sso-token", tokenCacheItem.getToken());
                        }
                    }
                }
            }
            
            return false; // let Filter decide what to do
        }
        // In MSP deployments, a request whose service URL cannot be resolved goes to the domain
        // entry page first. A realm failure while redirecting forwards there regardless of
        // deployment type.
        if (helper.isActionRequest(request)) {
            // check if the user wants to run an action
            if (helper.isMspDeployment()) {
                if (isNeedToForwardToDomainEntryPage(request)) {
                    forwardToDomainEntryPage(request, response, helper.getDomainEntryPagePath(), originalURL, false);
                    return true;
                }
            }

            try {
                String actionServerUrl = helper.getActionServerUrl(request);
                PostParam[] postParams = helper.buildPostParams(request, false, false);
                helper.formRedirect(actionServerUrl, request, response,
                        HttpServletResponse.SC_UNAUTHORIZED, postParams);
            }
            catch (RealmNotFoundException e) {
                forwardToDomainEntryPage(request, response,
                        helper.getDomainEntryPagePath(), originalURL, true);
            }
            // redirected to action
            return true;
        }
        // Bearer-token requests are resolved through the "oauth" cache. On a miss, the loader is
        // run with the tenant check on, so tokens for another tenant yield no item and the request
        // gets 401. Unlike the cookie path, "sso-config" is not set here.
        if (SSOUtility.isOAuth2Request(request)) {
            // request is authenticated using OAuth2, we need to retrieve token from header
            Log.debug("Processing OAuth2 request");
            String oAuthToken = SSOUtility.getOAuth2TokenInHeader(request);
            RSSOCacheItem cacheItem = RSSOCacheRegistry.get("oauth", RSSOCacheItem.class)
                    .get(generateCacheKey(request, oAuthToken), getOIDCCachingFunction(request, true));
            if (cacheItem != null && cacheItem.getToken() != null) {
                Log.info("User '{}' is authenticated using OAuth2, token '{}'",
                        cacheItem.getToken().getPrincipal().getName(),
                        new ObfuscatedToken(cacheItem.getToken().getTokenID()));
                request.setAttribute("sso-service", helper.getSSOService(request));
                request.setAttribute("sso-token", cacheItem.getToken());
                // continue processing for Authenticator
                return false;
            } else {
                Log.debug("SSOToken is null or token is not valid for tenant, forbid access");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return true;
            }
        }
        // Multi-domain mode needs a server whose version supports the OIDC flow. A configuration
        // that is null or lacks "server-version" surfaces as the NullPointerException caught
        // below.
        if (helper.isMultiDomainSupport()) { // additional request processing for MSP / OIDC
            try {
                String rssoServerVersion = helper.getSSOConfig(request).get("server-version").toString();
                if (!RSSOHelper.isOidcFlowAvailable(rssoServerVersion)) {
                    throw new IllegalArgumentException(
                            Str.concat("The RSSO Server does not support the OIDC flow. The server version should be at least '{}' or higher, "
                                    + "the current version of the RSSO Server is '{}'", Version.VERSION_19_02_00, rssoServerVersion));
                }
            } catch (IllegalArgumentException e) {
                Log.error(e, e.getMessage());
                RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
                return true;
            } catch (NullPointerException e) {
                Log.error(e, "Could not get the server version to check whether it supports multi domain support feature.");
                RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
                return true;
            }
            Log.debug("Processing OIDC request");
            // check if the access-token exists in AR environment
            try {
                // The loader used here skips the tenant check, so the tenant is checked on every
                // request after the lookup, including cache hits.
                String accessToken = helper.getAppSideCookie(request);
                if (!CommonsUtil.isNullOrEmpty(accessToken)) {
                    String cacheKey = generateCacheKey(request, accessToken);
                    // retrieve info for the token and put it in cache
                    RSSOCacheItem cacheItem = RSSOCacheRegistry.get("oauth", RSSOCacheItem.class).get(cacheKey, getOIDCCachingFunction(request));
                    // check if the SSO server is aware of the access-token and it was issued for the current application
                    if (cacheItem != null && cacheItem.getToken() != null && impl.isAuthenticatedForTenant(request, cacheItem.getToken().getPrincipal())) {
                        request.setAttribute("sso-token", cacheItem.getToken());
                        request.setAttribute("sso-access-token", cacheItem.getToken().getTokenID());
                        request.setAttribute("sso-service", helper.getSSOService(request));
                        Log.debug("Valid token found '{}', access granted", () -> new ObfuscatedToken(accessToken));
                        // continue processing for Authenticator
                        return false;
                    }
                    
                }
                // there is no valid sso-access-token in AR env
                // redirect to SSO server to authorize
                String state = CommonsUtil.generateRandomString(10);
                // The browser is sent to the external URL, whereas the token exchange in
                // processOidcCallback calls the service URL directly. target_link_uri carries the
                // original URL so the callback can return the user there.
                String authorizeUrl = OAuthClientRequest.authorizationLocation(helper.getSSOExternalUrl(request) + "/oauth2/authorize")
                        .setClientId(helper.getOauthClientId())
                        .setRedirectURI(helper.getOauthRedirectUri(request))
                        .setScope(helper.getOauthScope())
                        .setResponseType("code")
                        .setParameter("target_link_uri", originalURL)
                        .setState(state)
                        .buildQueryMessage().getLocationUri();
                // getSession() creates a session if needed. The callback rejects any response
                // whose state does not match this attribute.
                request.getSession().setAttribute("sso-oauth-state", state);
                Log.info("Redirecting to the authorization endpoint '{}'", authorizeUrl);
                response.sendRedirect(authorizeUrl);
            } catch (OAuthSystemException e) {
                try {
                    // fall back to the login redirect
                    helper.formRedirect(helper.getLoginURL(request), request, response, HttpServletResponse.SC_BAD_REQUEST, helper.buildPostParams(request, false, true));
                } catch (RealmNotFoundException ex) {
                    Log.debug(e, MSG_REALM_WAS_NOT_FOUND);
                }
            }
            return true;
        }

        // check for RSSO token in AR env
        Log.debug("Get RSSO token from cache...");
        // The key is null when no token cookie is present; getCachedSSOToken then falls back to
        // the session, if any.
        String cacheKey = getCacheKeyBasedOnRSSOCookie(request);
        SSOToken token = getCachedSSOToken(cacheKey, session);
        if (token == null) {
            if (helper.isMspDeployment()) {
                if (isNeedToForwardToDomainEntryPage(request)) {
                    forwardToDomainEntryPage(request, response, helper.getDomainEntryPagePath(), originalURL, false);
                    return true;
                }
            }

            // The preauth parameter is read before the server lookup, so it can be sent along with
            // the login redirect when no token is found.
            PostParam jwtParam = getJwtTokenFrom(request,helper.getPreauthType(), helper.isMspDeployment());

            Log.debug("No SSO token found in session, retrieving from SSO server");
            token = helper.getSSOToken(request);
            if (token == null) {
                Log.debug("No attached token - considering request unauthenticated");
                try {
                    helper.formRedirect(helper.getLoginURL(request),
                            request, response, HttpServletResponse.SC_UNAUTHORIZED,
                            helper.buildPostParams(request, false, false, jwtParam));
                    Log.info("User is redirected for login, unauthenticated request");
                }
                catch (RealmNotFoundException e) {
                    Log.info("Realm is not defined");
                    if (helper.isMspDeployment()) {
                        forwardToDomainEntryPage(request, response, helper.getDomainEntryPagePath(), originalURL, true);
                    }
                }
                return true;
            }
            SSOPrincipal principal = token.getPrincipal();
            // A valid token issued for another tenant gets an error page. requestedRealm only
            // feeds the log message, with "NOT DEFINED" when the realm cannot be resolved.
            if (!helper.isAuthenticatedForTenant(request, principal)) {
                // After attached token. Knowing who's the principal, the realm is known
                // If the user is authorized to access different realm. Show error page
                String requestedRealm;
                try {
                    requestedRealm = helper.getRealm(request);
                }
                catch (RealmNotFoundException e) {
                    requestedRealm = "NOT DEFINED";
                    Log.debug(e, "Requested realm not defined");
                    // realm was not defined
                    if (helper.isMspDeployment()) {
                        forwardToDomainEntryPage(request, response, helper.getDomainEntryPagePath(), originalURL, true);
                    }
                }
                helper.displayErrorPage(response,
                        Internationalization.getValue(request.getLocale(),
                                "login.request.no.access.to.realm", principal.getName()));
                Log.error("User '{}' is not authorized to access realm '{}', token '{}'",
                        principal.getName(), requestedRealm, new ObfuscatedToken(token.getTokenID()));
                return true;
            }
            if (helper.isMspDeployment()) {
                try {
                    helper.setUserDomainCookie(request, response);
                }
                catch (RealmNotFoundException e) {
                    Log.debug(e, MSG_REALM_WAS_NOT_FOUND);
                }
            }
            Log.debug("SSO session exists and valid - grant access to secure resource");
            // The key comes from the token's own id rather than the cookie value, tying the stored
            // entry to the token actually returned.
            setAuthenticatedSession(request, generateCacheKey(request, token.getTokenID()), token, helper);
            Log.info("User '{}' is authenticated, token '{}'",
                    principal.getName(), new ObfuscatedToken(token.getTokenID()));
        }
        else {
            SSOPrincipal principal = token.getPrincipal();
            // Only session mode compares ids. In in-memory mode the key was itself built from the
            // cookie token id, so a hit already implies a match.
            if (!helper.isUseInMemoryCache() && !isSameSSOTokenIdInCookie(request, helper)) {
                // The user is requesting page with different token in used to existing one
                // Invalidate session, redirect back to the same request url for reauthentication
                Log.debug("User session with different token, invalidate session and redirect back to request url");
                // The session is invalidated, so the redirect back to the same URL starts
                // authentication again with the cookie's token.
                String reqUrl = processRequestWithDifferentToken(cacheKey, request, response, session);
                Log.info("User '{}' session is invalidated, different token on user session, redirect back to request url: '{}'",
                        principal.getName(), reqUrl);
                return true;
            }
            else if (!isCachedTokenValid(cacheKey, token, session)) {
                Log.debug("User session with invalid token, redirect for login");
                try {
                    // The session is invalidated along with the cached entry, so no stale
                    // attributes remain for the next login.
                    unsetAuthenticatedSession(cacheKey, session, true);
                    helper.formRedirect(helper.getLoginURL(request),
                            request, response, HttpServletResponse.SC_UNAUTHORIZED,
                            helper.buildPostParams(request, false, false));
                }
                catch (RealmNotFoundException e) {
                    Log.error(e, MSG_REALM_WAS_NOT_FOUND);
                }
                Log.info("User '{}' session is invalidated, invalid token on user session, redirect user to login",
                        principal.getName());
                return true;
            }
            request.setAttribute("sso-token", token);
            request.setAttribute("sso-service", helper.getSSOService(request));

            Log.debug("User '{}' principal found in session, authenticated request, principal '{}'",
                    principal.getName(), principal);
        }

        // token is non-null here, since both branches above either set it or returned. With a
        // re-authentication token present, the request continues; without one, the user is sent to
        // log in with the re-authentication flags.
        if (helper.isReAuthenticationRequest(request)) {
            String reauthToken = helper.getReAuthenticationToken(request);
            SSOPrincipal principal = token.getPrincipal();
            if (reauthToken != null) {
                Log.info("User '{}' is re-authenticated, reauth token '{}'",
                        principal.getName(), new ObfuscatedToken(reauthToken));
                helper.setReAuthenticationTokenAttribute(request, reauthToken);
                // request is re-authenticated. Continue request processing
                return false;
            }
            try {
                helper.formRedirect(helper.getLoginURL(request), request,
                        response, HttpServletResponse.SC_UNAUTHORIZED,
                        helper.buildPostParams(request, false, true));
            }
            catch (RealmNotFoundException e) {
                Log.debug(e, MSG_REALM_WAS_NOT_FOUND);
            }

            Log.info("User '{}' is redirected for re-authentication", principal.getName());
            return true;
        }
        
        // Only GET requests get the authenticator login URL, and only when the authenticator class
        // is on the class path.
        if (isMtAuthenticatorAvailable() && "GET".equals(request.getMethod())) {
            try {
                String loginUrl = helper.getLoginURLForAuthenticator(request);
                request.setAttribute("login-url-authenticator", loginUrl);
            } catch (RealmNotFoundException e) {
                Log.debug(e, "Realm was not found. We shouldn't have got here");
            }
        }

        return false; // continue processing
    }

    /**
     * Verifies if the token is valid. 
     * 
     * @param key cache key that identifies the token.
     * @param token SSO Token
     * @param session HTTP session object
     * @return {@code true} if the token is valid. 
     */
    private boolean isCachedTokenValid(String key, SSOToken token, HttpSession session) {
        // In-memory mode: a missing item or a missing verification time counts as invalid. Within
        // the timeout window, the server is not contacted.
        RSSOHelper helper = impl;
        if (helper.isUseInMemoryCache()) {
            RSSOCacheItem cacheItem = RSSOCacheRegistry.get("default", RSSOCacheItem.class).getIfPresent(key);
            if (cacheItem == null) {
                return false;
            }

            Instant lastVerify = cacheItem.getLastVerify();
            if (lastVerify == null) {
                return false;
            }

            // getSeconds truncates. With a timeout of 300, verifications 120 or 299.9 seconds old
            // are accepted (120 and 299), while 300 seconds triggers a server check.
            long sec = Duration.between(lastVerify, Instant.now()).getSeconds();
            if (sec < impl.getCacheTimeout()) {
                // This means that last verification was not so long ago,
                // we can skip verification.
                return true;
            }

            SSOService ssoService = cacheItem.getService();
            if (ssoService == null) {
                return false;
            }

            // Needs to get new copy of token to refresh it.
            SSOToken newToken = ssoService.getToken(cacheItem.getToken().getTokenID());
            if (newToken != null) {
                cacheItem.setLastVerify(Instant.now());
                RSSOCache<String, RSSOCacheItem> tokenCache = RSSOCacheRegistry.get("default", RSSOCacheItem.class);
                tokenCache.put(key, cacheItem);
                // token is still valid
                return true;
            }

            RSSOCache<String, RSSOCacheItem> tokenCache = RSSOCacheRegistry.get("default", RSSOCacheItem.class);
            tokenCache.invalidate(key);
            return false;
        }

        // In session mode, the decision belongs to the token verifier that setAuthenticatedSession
        // registered the token with.
        return tokenVerifier.verify(token, session);
    }

    /**
     * True when the helper cannot resolve a service URL for the request, which is the cue to
     * forward to the domain entry page.
     */
    boolean isNeedToForwardToDomainEntryPage(
            HttpServletRequest request) {
        RSSOHelper helper = impl;
        String ssoServiceUrl = helper.getSSOServiceUrl(request);
        return ssoServiceUrl == null;

    }

    /**
     * Returns null when the request carries no token cookie, because generateCacheKey maps a null
     * id to a null key.
     */
    private String getCacheKeyBasedOnRSSOCookie(HttpServletRequest request) {
        RSSOHelper helper = impl;
        String tokenIdFromCookie = helper.getSSOTokenIdInCookie(request);
        // get the SSOToken from cache
        return generateCacheKey(request, tokenIdFromCookie);
    }

    /**
     * Logout clears the token state but passes false, so the application session itself survives.
     * The logout URL may embed the tenant host returned by revocation.
     */
    private String processLogoutRequest(HttpServletRequest request,
            HttpServletResponse response, String rssoTenantHost) throws IOException {

        String cacheKey = getCacheKeyBasedOnRSSOCookie(request);
        RSSOHelper helper = impl;

        HttpSession session = request.getSession(false);

        unsetAuthenticatedSession(cacheKey, session, false);

        String logoutUrl = helper.getLogoutURL(request, rssoTenantHost);
        response.sendRedirect(logoutUrl);
        return logoutUrl;
    }

    /**
     * The method invalidates current session and redirects to request url (original url).
     * 
     * @param request
     * @param response
     * @throws IOException
     */
    private String processRequestWithDifferentToken(String cacheKey, HttpServletRequest request, HttpServletResponse response,
            HttpSession session) throws IOException {

        // Passing true invalidates the session, so the redirect below arrives with a fresh
        // session.
        unsetAuthenticatedSession(cacheKey, session, true);

        // need to redirect to the same resource to initiate the RSSO process again
        String requestURL = HostUtils.getOriginalURL(request);
        response.sendRedirect(requestURL);
        return requestURL;
    }

    /**
     * Stores the token, service and configuration for the authenticated request and registers the agent.
     */
    private void setAuthenticatedSession(HttpServletRequest request, String cacheKey, SSOToken token, RSSOHelper helper) {

        // The service and configuration are read once and used for both storage and the request
        // attributes.
        SSOService ssoService = helper.getSSOService(request);
        Map<String, Object> ssoConfig = helper.getSSOConfig(request);

        if (helper.isUseInMemoryCache()) {
            RSSOCache<String, RSSOCacheItem> tokenCache = RSSOCacheRegistry.get("default", RSSOCacheItem.class);
            // The item is stamped with the current time, so isCachedTokenValid skips the server
            // until the cache timeout passes.
            tokenCache.put(cacheKey, RSSOCacheItem.create(token, ssoService, Instant.now()));
        }
        else {
            // getSession() creates a session if needed. The token is then handed to the verifier,
            // which isCachedTokenValid consults later.
            HttpSession session = request.getSession();
            session.setAttribute("sso-token", token);
            session.setAttribute("sso-service", ssoService);
            session.setAttribute("sso-config", ssoConfig);

            tokenVerifier.add(token, session);
        }

        request.setAttribute("sso-token", token);
        request.setAttribute("sso-service", ssoService);
        request.setAttribute("sso-config", ssoConfig);

        Log.debug("Register agent, token '{}', principal '{}'", new ObfuscatedToken(token.getTokenID()), token.getPrincipal());

        // Registration happens last, after the token is stored and exposed on the request.
        helper.registerAuthenticatedAgent(request, token.getTokenID());
    }

    /**
     * Unregisters the agent for the cached token and removes the token attributes from the session.
     */
    private void unsetAuthenticatedSession(String cacheKey, HttpSession session, boolean invalidateSession) {

        // With a null key, the token comes from the session attribute. Attribute removal below
        // runs even when no token is found.
        SSOToken token = getCachedSSOToken(cacheKey, session);
        if (token != null) {
            RSSOHelper helper = impl;

            if (helper.isUseInMemoryCache()) {
                // The in-memory path needs the cached item, because only it holds the service
                // whose URL the unregister call uses.
                RSSOCacheItem cacheItem = RSSOCacheRegistry.get("default", RSSOCacheItem.class).getIfPresent(cacheKey);
                if (cacheItem != null) {
                    SSOService ssoService = cacheItem.getService();
                    helper.unregisterAuthenticatedAgent(ssoService.getServiceURL(), token.getTokenID());

                    RSSOCache<String, RSSOCacheItem> defaultCache = RSSOCacheRegistry.get("default", RSSOCacheItem.class);
                    defaultCache.invalidate(cacheKey);
                }
            }
            else {
                helper.unregisterAuthenticatedAgent(session, token.getTokenID());

                tokenVerifier.remove(token, session);
            }
        }

        // Remove attributes from the current session
        if (session != null) {
            session.removeAttribute("sso-token");
            session.removeAttribute("sso-service");
            session.removeAttribute("sso-config");
            if (invalidateSession) {
                session.invalidate();
            }
        }
    }
    
    /**
     * Returns the cache key, used for SSO token caching.
     * 
     * @param request HTTP servlet request
     * @param tokenId id of the SSO token
     * @return cache key, which is used to store SSO token in cache.
     */
    private String generateCacheKey(HttpServletRequest request, String tokenId) {
        String applicationDomain = HostUtils.getReturnHost(request);
        return tokenId != null ? tokenId + ':' + applicationDomain : null;
    }

    /**
     * Returns the SSO token from the in-memory cache or from the session.
     */
    private SSOToken getCachedSSOToken(String cacheKey, HttpSession session) {

        // In in-memory mode with a key, only the cache is consulted, never the session. Otherwise
        // the session attribute is used, and a missing session yields null.
        RSSOHelper helper = impl;

        if (cacheKey != null && helper.isUseInMemoryCache()) {
            RSSOCacheItem cacheItem = RSSOCacheRegistry.get("default", RSSOCacheItem.class).getIfPresent(cacheKey);
            return cacheItem != null ? cacheItem.getToken() : null;
        }
        return session == null ? null : (SSOToken) session.getAttribute("sso-token");
    }

    /**
     * This method ensures that the SSOToken id in cookie and the session are the same. RSSO Server
     * session may be the same but application is using different tokens.
     * 
     * @param request
     * @return
     */
    private boolean isSameSSOTokenIdInCookie(HttpServletRequest request, RSSOHelper helper) {
        // A missing cookie gives null here, which never equals a session token id, so the method
        // returns false.
        String ssoTokenInCookie = helper.getSSOTokenIdInCookie(request);
        HttpSession session = request.getSession(false);

        if (session == null) {
            return false;
        }

        SSOToken tokenIdInSession = (SSOToken) session.getAttribute("sso-token");
        if (tokenIdInSession == null) {
            Log.warn("No '{}' attribute in session", "sso-token");
            return false;
        }

        if (!tokenIdInSession.getTokenID().equals(ssoTokenInCookie)) {
            Log.warn("Different tokenId in cookie, session token '{}', cookie token '{}'",
                    new ObfuscatedToken(tokenIdInSession.getTokenID()),
                    new ObfuscatedToken(ssoTokenInCookie));

            return false;
        }

        return true;
    }

    /**
     * Session listening needs both the helper's setting and a configured SSO URL.
     */
    public boolean isSessionListenerEnabled() {
        return impl.isSessionListenerEnabled() && !impl.isSSOUrlMissing();
    }

    /**
     * Unsets session attributes and unregisters application
     * 
     * @param session
     */
    public void sessionDestroyed(HttpSession session) {
        // A null key makes the lookup read the session attribute, so only sessions that held a
        // token are unregistered.
        SSOToken token = getCachedSSOToken(null, session);
        if (token != null) {
            Log.info("User application session was destroyed, token '{}'", new ObfuscatedToken(token.getTokenID()));
            unsetAuthenticatedSession(null, session, false);
        }
    }

    public boolean isFilterEnabled() {
        return impl.isFilterEnabled();
    }

    public boolean isSSOUrlMissing() {
        return impl.isSSOUrlMissing();
    }

    /**
     * These accessors read the current helper on each call, so they reflect the latest
     * configuration reload.
     */
    public List<String> getLogoutRequestURLs() {
        return impl.getLogoutRequestURLs();
    }

    public String getSSOExternalUrl() {
        return impl.getSSOExternalUrl();
    }

    /**
     * Forwards the request to the domain entry page, where the user enters the realm.
     * 
     * @param request
     * @param response
     * @param domainEntryPath
     * @throws ServletException
     * @throws IOException
     */
    void forwardToDomainEntryPage(HttpServletRequest request,
            HttpServletResponse response, String domainEntryPath,
            String originalURL, boolean previousAttemptFailed) throws ServletException, IOException {
        // The host of the original URL is used as the domain cookie's domain. A malformed URL
        // throws MalformedURLException, which is an IOException.
        URL oURL = new URL(originalURL);
        String domainCookieDomain=oURL.getHost();
        String domainCookieName = impl.getDomainCookieName();
        String domainCookieValue = impl.getDomainCookieValue(request,
                domainCookieName, domainCookieDomain);
        // After a failed attempt, the stored domain cookie is cleared so the page does not offer
        // it again, and the domain the user tried is exposed to the page.
        if(previousAttemptFailed) {
            // Clean the cookie, the response go with the page.
            Log.debug("Realm was not defined based on domain data. Removing cookie: '{}', with value: '{}'",domainCookieName, domainCookieValue);
            if(domainCookieValue != null && !domainCookieValue.isEmpty()) {
                impl.clearDomainCookieValue(response,
                        domainCookieName,
                        domainCookieDomain);
                domainCookieValue = null;
            }
            request.setAttribute("user_domain_attempt",
                    impl.getDomainParameter(request));
        }
        request.setAttribute("user_domain",
                domainCookieValue);
        request.setAttribute("original-url", originalURL);
        request.setAttribute("realm-not-defined",
                previousAttemptFailed);

        // put referer in request
        final String referer = request.getHeader("referer");

        Log.debug("Referer is: '{}'", referer);

        if (!CommonsUtil.isNullOrEmpty(referer)) {
            request.setAttribute("rsso-agent-referer", referer);
        }

        // For URIs matched by isMyITRequested, a path "p.jsp" becomes "/p.jsp" when the original
        // URL contains "smartit/app", and "../p.jsp" otherwise. For any other URI, a missing
        // leading slash is added.
        if (isMyITRequested(request)) {
            if (originalURL.contains("smartit/app")) {
                domainEntryPath = "/" + domainEntryPath;
            }
            else {
                domainEntryPath = "../" + domainEntryPath;
            }
        }
        else if(!domainEntryPath.startsWith("/")) {
            domainEntryPath = "/"+domainEntryPath;
        }

        Log.debug("Raising page for the realm value entry, '{}', based on cookie: '{}', with value: '{}'",domainEntryPath, domainCookieName, domainCookieValue);
        RequestDispatcher dispatcher = request
                .getRequestDispatcher(domainEntryPath);
        dispatcher.forward(request, response);
    }

    /**
     * SmartIt and MyIT Request Checking
     * 
     * @param request
     * @return true if the request URI belongs to SmartIT or MyIT, otherwise false
     */
    boolean isMyITRequested(HttpServletRequest request) {
        // Request URI uses different pattern
        String requestURI = request.getRequestURI();

        Log.debug("Checking if MyIT / SmartIT app, by request URI: '{}'", requestURI);

        // A plain substring test on the URI. Any URI containing "smartit" matches, including those
        // with "smartit/app".
        return requestURI.contains("ux/myitapp")
                || requestURI.contains("ux/smart-it")
                || requestURI.contains("dwp/myitapp")
                || requestURI.contains("smartit")
                || requestURI.contains("smartit/app")
                || requestURI.contains("dwp/app");
    }

    // Initialize if needed
    private static final class RSSOAgentHolder {
        /**
         * Initialized when getInstance first touches the holder, which runs the constructor and
         * the first configuration load.
         */
        static final RSSOAgent INSTANCE = new RSSOAgent();
    }

    /**
     * Returns function used for caching the OpenID Connect token.
     * 
     * @param request HttpServletRequest to be used for retrieving the access token
     * @return function which retrieves the access token from the RSSO server
     */
    private Function<String, RSSOCacheItem> getOIDCCachingFunction(HttpServletRequest request, boolean checkAuthForTenant) {
        // The cache passes its key, "token:host", and the text before the first colon is the
        // access token. For example, "a1:h1" gives "a1". The token is placed in a request
        // attribute before helper.getSSOToken(request) is called.
        return accessTokenKey -> {
            String accessToken = accessTokenKey.substring(0, accessTokenKey.indexOf(':'));
            // retrieve the information about the token from the RSSO server
            request.setAttribute("sso-access-token", accessToken);
            SSOToken result = this.impl.getSSOToken(request);
            // When the tenant check is requested, a token for another tenant is treated like an
            // unknown one and null is returned.
            if (result != null && (!checkAuthForTenant ||impl.isAuthenticatedForTenant(request, result.getPrincipal()))) {
                Log.debug("RSSO session exists and valid - grant access to secure resource");
                Log.debug("Access token '{}' was added to the cache", new ObfuscatedToken(result.getTokenID()));
                // The item carries no service, and its verification time is the moment of lookup.
                return RSSOCacheItem.create(result, null, Instant.now());
            }
            Log.debug("RSSO server is not aware of the token '{}'", new ObfuscatedToken(accessToken));
            return null;
        };
    }

    /**
     * Used by callers that check the tenant themselves after the cache lookup.
     */
    private Function<String, RSSOCacheItem> getOIDCCachingFunction(HttpServletRequest request) {
        return getOIDCCachingFunction(request, false);
    }

    /**
     * Checks whether the given URL is an http(s) URL on the same host as the reference URL.
     */
    private static boolean isSameHost(String url, String referenceUrl) {
        try {
            URL target = new URL(url);
            URL reference = new URL(referenceUrl);
            String protocol = target.getProtocol();
            return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                    && target.getHost().equalsIgnoreCase(reference.getHost());
        }
        catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Processes the response from the authorization endpoint. <p>
     * The authorization code is exchanged for the access token and id_token at the token endpoint.
     * The id_token is validated, and the access token is checked against the RSSO Server. If the
     * resulting token is valid for the tenant, the access token is stored in the application side
     * cookie and the user is redirected to the target link; otherwise an error is shown.
     * 
     * @param request      Request from the Authorization Endpoint
     * @param response     Response to the Authorization Endpoint
     * @throws IOException Error occurred while sending the response.
     */
    private void processOidcCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Parses the authorization response; a missing code or an error response surfaces as
            // OAuthProblemException.
            OAuthAuthzResponse oar = OAuthAuthzResponse.oauthCodeAuthzResponse(request);
            String code = oar.getCode();
            String deepLink = oar.getParam("target_link_uri");
             
            Log.info("Processing authorization response with code '{}', state '{}' and target_link_uri '{}'",
                    new ObfuscatedToken(code), oar.getState(), deepLink);
            HttpSession session = request.getSession(false);
            // The state must match the one stored in the session by process(). String.valueOf
            // turns a missing state into the text "null" before comparing.
            if (session == null || !String.valueOf(oar.getState()).equals(session.getAttribute("sso-oauth-state"))) {
                Log.warn("State '{}' of the authorization response was not sent by this session", oar.getState());
                RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
                return;
            }

            String oauthRedirectUri = impl.getOauthRedirectUri(request);

            // The code is exchanged server to server at the service URL, with the client secret
            // and the same redirect URI as the authorization request.
            OAuthClientRequest oauthRequest = OAuthClientRequest.tokenLocation(impl.getSSOServiceUrl(request) + "/oauth2/token")
                    .setGrantType(GrantType.AUTHORIZATION_CODE)
                    .setClientId(impl.getOauthClientId())
                    .setClientSecret(impl.getOauthClientSecret())
                    .setRedirectURI(oauthRedirectUri)
                    .setCode(code)
                    .buildBodyMessage();            
            Log.info("Prepared token request '{}', with redirect_uri '{}'", oauthRequest.getLocationUri(), oauthRedirectUri);
            
            OAuthJSONAccessTokenResponse oauthResponse = impl.getOAuthClient().accessToken(oauthRequest);
            String accessToken = oauthResponse.getAccessToken();
            String idToken = oauthResponse.getParam("id_token");
            if (Log.isDebug()) {
                Log.debug("Received accessToken '{}' and id_token '{}'", new ObfuscatedToken(accessToken), new ObfuscatedToken(idToken));
            }

            // The id_token is validated before the access token is resolved or stored.
            boolean validated = impl.isTokenResponseValid(idToken, request);
            if(!validated) {
                Log.warn("Response from the token endpoint is not valid");
                RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
                return;

            }
            Log.debug("id_token was validated successfully");

            // The loader runs without the tenant check, and the tenant is checked on the next line
            // instead.
            RSSOCacheItem cacheSsoToken = RSSOCacheRegistry.get("oauth", RSSOCacheItem.class)
                    .get(generateCacheKey(request, accessToken), getOIDCCachingFunction(request));
            if (cacheSsoToken != null && cacheSsoToken.getToken() != null && impl.isAuthenticatedForTenant(request, cacheSsoToken.getToken().getPrincipal())) {
                // A missing configuration becomes an empty map, so both cookie flags default to
                // false.
                Map<String, Object> ssoConfig = Optional.ofNullable(impl.getSSOConfig(request)).orElseGet(HashMap::new);
                boolean isSecure = (Boolean) ssoConfig.getOrDefault("cookie-https-only", false);
                boolean isCrossSite = (Boolean) ssoConfig.getOrDefault("cookie-cross-site", false);
                impl.getAppSideCookieManager(request).putToken(request, response, accessToken, isSecure, isCrossSite);

                // An empty target, or one pointing at another host or a non-http scheme, falls
                // back to the application's context URI.
                if (CommonsUtil.isNullOrEmpty(deepLink) || !isSameHost(deepLink, HostUtils.getOriginalURL(request))) {
                    String applicationUrl = impl.getContextUri(request);
                    Log.info("Parameter target_link_uri was not provided or does not point to this application, redirecting to '{}'", applicationUrl);
                    response.sendRedirect(applicationUrl);
                    return;
                }
                Log.info("Redirecting to target_link_uri '{}'", deepLink);
                response.sendRedirect(deepLink);
                return;
            } else {
                Log.debug("SSOToken is null or token is not valid for tenant, forbid access");
                RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
                return;
            }
        } catch (OAuthSystemException e) {
            // Both OAuth exceptions end at the common error page below; the success and failure
            // paths above return early so it is not shown twice.
            Log.warn(e, "Failed to process callback. Error: {}", e.getMessage());
        } catch (OAuthProblemException e) {
            Log.warn(e, "Failed to authorize. Details: {}", e.toString());
        }
        RSSOFilter.showError(request, response, "rsso.agent.error.occurred");
    }
}
