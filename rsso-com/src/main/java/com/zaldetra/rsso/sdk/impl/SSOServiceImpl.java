/*
 * Resolves an incoming HTTP request or token id to an SSOToken by asking the SSO server who owns
 * the token, and fetches the server configuration. Both jobs go through two helpers, one per
 * endpoint, built from the service URL and the optional client id. getToken caches the config on
 * the request, finds the token string in a header, an attribute or a cookie, and decodes it when
 * it is V2. It then calls fetchUser and wraps the principal in a token. Connectivity failures
 * surface as SSOUnavailableException, and other failures surface as SSOServiceException.
 */
package com.zaldetra.rsso.sdk.impl;

import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.exception.RssoConnectivityException;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOToken;
import com.zaldetra.rsso.sdk.exception.SSOServiceException;
import com.zaldetra.rsso.sdk.exception.SSOUnavailableException;
import com.zaldetra.rsso.sdk.exception.TokenProcessingException;
import com.zaldetra.rsso.sdk.service.CheckConfigService;
import com.zaldetra.rsso.sdk.service.CheckTokenService;
import com.zaldetra.rsso.sdk.token.V2TokenManager;
import com.zaldetra.rsso.sdk.util.SSOUtility;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

import static com.zaldetra.rsso.commons.CommonsUtil.isNullOrEmpty;
import static com.zaldetra.rsso.sdk.SSOConstants.ATTR_SSO_CONFIG;
import static com.zaldetra.rsso.sdk.SSOConstants.ATTR_SSO_TOKEN;
import static java.util.Optional.ofNullable;

/**
 * @deprecated Use SSOServiceImplV2. This implementation remains for backward compatibility.
 * 
 *             Default implementation of SSO Service interface. Uses {@see CheckConfigService} and
 *             {@see CheckTokenService} helper classes to communicate with SSO Server.
 */
@Deprecated
public class SSOServiceImpl implements SSOService {

    private static final long serialVersionUID = 2181364171098269798L;

    private static final String ERROR_RETRIEVING_TOKEN = "SSO Service: Error retrieving SSO token";
    static final String ERROR_CONNECTING_TO_SSO = "SSO Service: Error connecting to SSO server";
    static final String ERROR_RETRIEVING_CONFIGURATION = "SSO Service: Error retrieving SSO configuration";

    private static final Logger log = RSSOLoggerFacade.getLogger(SSOServiceImpl.class);

    /**
     * Both helpers are fixed at construction and reached through the package-private getters, so
     * an override of a getter in this package changes what fetchUser and getConfig call.
     */
    private final CheckTokenService checkTokenService;
    private final CheckConfigService checkConfigService;
    private final String serviceUrl;
    private final String clientId;

    public SSOServiceImpl(String serviceUrl) {
        this(serviceUrl, null);
    }

    public SSOServiceImpl(String serviceUrl, String clientId) {
        this.serviceUrl = serviceUrl;
        this.clientId = clientId;
        // The endpoints are the service URL with "/checktoken" and "/checkconfig" appended, so the
        // URL should carry no trailing slash.
        this.checkTokenService = new CheckTokenService(serviceUrl + "/checktoken");
        this.checkConfigService = new CheckConfigService(serviceUrl + "/checkconfig");
        // The client id may be null, as the one-argument constructor passes it, and it is handed
        // to both helpers as is.
        this.checkTokenService.setClientId(clientId);
        this.checkConfigService.setClientId(clientId);
    }

    public SSOToken getToken(String tokenId) {
        // looked up without an application redirect URL
        if (isNullOrEmpty(tokenId)) {
            return null;
        }

        final SSOPrincipal principal = fetchUser(tokenId, null);
        return principal != null ? new SSOTokenImpl(tokenId, principal) : null;
    }

    /**
     * The order of the catches matters, since RssoConnectivityException must be caught before the
     * general Exception. Otherwise a network failure would surface as SSOServiceException instead
     * of SSOUnavailableException. A null principal from the helper is passed through, and callers
     * turn it into a null token.
     */
    SSOPrincipal fetchUser(final String tokenId, final String appRedirectUrl) {
        try {
            return getCheckTokenService().fetchUser(tokenId, appRedirectUrl);
        } catch (RssoConnectivityException rce) {
            log.error(ERROR_CONNECTING_TO_SSO, rce);
            throw new SSOUnavailableException(ERROR_CONNECTING_TO_SSO, rce);
        } catch (Exception e) {
            log.error(ERROR_RETRIEVING_TOKEN, e);
            throw new SSOServiceException(ERROR_RETRIEVING_TOKEN, e);
        }
    }

    /**
     * Returns the instance of the CheckTokenService for this instance of the
     * service.
     */
    CheckTokenService getCheckTokenService() {
        return checkTokenService;
    }

    /**
     * Returns the instance of the CheckConfigService for this instance of the
     * service.
     */
    CheckConfigService getCheckConfigService() {
        return checkConfigService;
    }

    public SSOToken getToken(final HttpServletRequest request) {
        // Same as the two-argument form, but no application redirect URL goes to the server.
        return getToken(request, null);
    }

    public SSOToken getToken(final HttpServletRequest request, String applicationRedirectUrl) {
        // The steps run in a fixed order: the cached token, then the config, then the token
        // string, then the server lookup. Each failing step returns null, except exceptions from
        // getConfig and fetchUser, which propagate.
        if (request == null) {
            return null;
        }

        // has a cached token in request attribute
        SSOToken cachedToken = (SSOToken) request.getAttribute(ATTR_SSO_TOKEN);
        // A token cached on the request wins, even if the server is unreachable. This method reads
        // that attribute but never sets it.
        if (cachedToken != null) {
            log.debug("Using cached token '{}'", cachedToken);
            return cachedToken;
        }

        // use the config cached on the request, otherwise fetch and cache it
        Map<String, Object> config = (Map<String, Object>) request.getAttribute(ATTR_SSO_CONFIG);
        // A null config ends the lookup. This happens before the token is looked for, because the
        // cookie lookup below needs the config.
        if (config == null) {
            config = getConfig();
            if (config == null) {
                log.warn("SSO Service: No SSO config retrieved");
                return null;
            }
            request.setAttribute(ATTR_SSO_CONFIG, config);
        }

        // first look for an OAuth2 token in the header, then for an access token in the request attribute
        String tokenData = ofNullable(SSOUtility.getOAuth2TokenInHeader(request)).orElse(SSOUtility.getAccessTokenInAttribute(request));

        if (tokenData == null) {
            // fall back to the SSO token cookie
            tokenData = SSOUtility.getSSOTokenCookie(request, config);
            if (tokenData == null) {
                log.warn("SSO Service: No token data in cookie");
                return null;
            }
        }

        try {
            // A V2 token string is decoded locally, and only its embedded token id is sent to the
            // server. The principal is then attached to the decoded object, so the caller gets an
            // SSOTokenImplV2 with issuer, realm and expiry.
            if (V2TokenManager.isV2Token(tokenData)) {
                // V2 token: decode it and look up the principal by its token id
                final SSOTokenImplV2 tokenV2 = V2TokenManager.decode(tokenData);

                final SSOPrincipal principal = fetchUser(tokenV2.getTokenID(), applicationRedirectUrl);
                if (principal != null) {
                    tokenV2.setPrincipal(principal);
                    log.debug("SSO Service: Token is V2. Server principal '{}', token '{}'", principal.getName(), new ObfuscatedToken(tokenV2.getTokenID()));
                    return tokenV2;
                }

                log.warn("SSO Service: Token is V2. No Server principal for token '{}'", new ObfuscatedToken(tokenV2.getTokenID()));
                return null;
            }

            // plain token id
            final SSOPrincipal principal = fetchUser(tokenData, applicationRedirectUrl);
            if (principal == null) {
                log.warn("SSO Service: No Server principal for token '{}'", new ObfuscatedToken(tokenData));
                return null;
            }

            log.debug("SSO Service: Server principal is '{}', token '{}'", principal.getName(), new ObfuscatedToken(tokenData));
            return new SSOTokenImpl(tokenData, principal);
        } catch (TokenProcessingException e) {
            log.error("SSO Service: Error decoding SSO token", e);
            throw new SSOServiceException("SSO Service: Error decoding SSO token", e);
        }
    }

    /**
     * Uses the same exception mapping as fetchUser. SSOServiceImplV2 replaces this method, and
     * getToken then uses the replacement.
     */
    public Map<String, Object> getConfig() {
        try {
            return getCheckConfigService().getSSOConfig();
        } catch (RssoConnectivityException rce) {
            log.error(ERROR_CONNECTING_TO_SSO, rce);
            throw new SSOUnavailableException(ERROR_CONNECTING_TO_SSO, rce);
        } catch (Exception e) {
            log.error(ERROR_RETRIEVING_CONFIGURATION, e);
            throw new SSOServiceException(ERROR_RETRIEVING_CONFIGURATION, e);
        }
    }

    public String getServiceURL() {
        return serviceUrl;
    }

    /**
     * Package-private, so SSOServiceImplV2.toString can print the client id.
     */
    String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "SSOServiceImpl{" +
                "serviceUrl=" + serviceUrl +
                ", clientId=" + clientId +
                '}';
    }
}
