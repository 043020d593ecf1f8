package com.zaldetra.rsso.sdk;

import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.commons.apikey.ApiKey;
import com.zaldetra.rsso.sdk.exception.SSOUnavailableException;
import com.zaldetra.rsso.sdk.impl.SSOServiceImpl;
import com.zaldetra.rsso.sdk.impl.SSOServiceImplV2;
import com.zaldetra.rsso.sdk.service.ConsumerAccessService;
import com.zaldetra.rsso.sdk.token.ConsumerAccessStatus;
import com.zaldetra.rsso.sdk.token.ConsumerAccessTokenProvider;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

import static com.zaldetra.rsso.sdk.SSOConstants.ATTR_SSO_SERVICE;
import static com.zaldetra.rsso.sdk.SSOConstants.ATTR_SSO_TOKEN;
import static com.zaldetra.rsso.sdk.SSOConstants.CONSUMER_ACCESS_ENDPOINT;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.ofNullable;

/**
 * The SSOServiceLib provide the application service to get information based on HTTP request
 * 
 * In case of using SSO V2 this class registers this application as consumer of RSSO service. 
 */
public final class SSOServiceLib {

    private static final Logger log = RSSOLoggerFacade.getLogger(SSOServiceLib.class);
    /**
     * One entry per server URL, shared by every caller in the JVM. The first consumer id
     * registered for a URL wins; later ids for the same URL reuse that entry.
     */
    private static final Map<String, ConsumerAccessTokenProvider> consumerAccessTokenMap = new ConcurrentHashMap<>();

    public static final class SSOServiceLibRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 5382936603741546292L;

        private SSOServiceLibRuntimeException(final String message) {
            super(message);
        }
    }

    private SSOServiceLib() {
        // Intentionally left empty
    }

    /**
     * Get an instance of the SSO Service for the given SSO Service URL.
     * 
     * @return now deprecated SSOServiceImpl
     */
    @Deprecated
    public static SSOService getService(final String url) {
        return new SSOServiceImpl(url);
    }

    /**
     * This is the method to get SSO Service with support for the SSO V2
     * If the consumer cannot be registered at the RSSO server, SSOUnavailableException is thrown.
     * 
     * @param serverUrl RSSO service URL
     * @param clientId consumer id for OAuth2 communication
     * @return instance of SSO Service
     */
    public static SSOService getService(final String serverUrl, final String clientId) {
        // Registering consumer
        final ConsumerAccessTokenProvider provider = registerConsumer(serverUrl, clientId);
        final ConsumerAccessStatus status = provider.getStatus();
        // Only OBTAINED counts as success; any other status ends in SSOUnavailableException.
        if (status == ConsumerAccessStatus.OBTAINED) {
            log.debug("Consumer '{}' was registered at server '{}'", clientId, serverUrl);
        } else {
            log.error("Could not register consumer '{}' at server '{}'. Status: '{}'. " +
                            "Make sure you are using server >= 18.08.00",
                    clientId, serverUrl, status);
            // Drop the failed provider so the next call for this URL registers again instead of
            // reusing the failure.
            consumerAccessTokenMap.remove(serverUrl, provider);
            throw new SSOUnavailableException(
                    Str.concat("Could not register consumer '{}' at server '{}'. Make sure you are using server >= 18.08.00", clientId, serverUrl));
        }

        return new SSOServiceImplV2(serverUrl, clientId, provider);
    }

    private static ConsumerAccessTokenProvider registerConsumer(final String url, final String consumerId) {
        // The endpoint is the server URL plus CONSUMER_ACCESS_ENDPOINT, e.g. "/rsso" becomes
        // "/rsso/api/v1.1/consumer".
        return consumerAccessTokenMap.computeIfAbsent(url, (s) ->
                new ConsumerAccessService(s + CONSUMER_ACCESS_ENDPOINT, consumerId).registerConsumer(ApiKey.getApiKey()));
    }

    /**
     * Get an instance of the SSO Service for a single HTTP request.
     * 
     * @return SSO Service bound to the request or its session
     */
    public static SSOService getService(final HttpServletRequest request) {

        // check if there is a service instance already assigned to this http request
        if (request.getAttribute(ATTR_SSO_SERVICE) != null) {
            // A request-bound service takes priority over the one stored on the session.
            return (SSOService) request.getAttribute(ATTR_SSO_SERVICE);
        }

        // if not, use the 1st created session having the service instance created
        final HttpSession session = request.getSession(false);
        // getSession(false) never creates a session, so a request with no session fails here
        // instead of getting an empty one.
        if (session == null) {
            log.error("No SSO session exists. Possible reason: attempt to get the service before SSO authentication has happened.");
            throw new SSOServiceLibRuntimeException("No SSO session exists. Possible reason: attempt to get the service before SSO authentication has happened.");
        }

        // Both a missing session and a missing attribute throw; this method never returns null.
        final SSOService ssoService = (SSOService) session.getAttribute(ATTR_SSO_SERVICE);
        if (ssoService == null) {
            log.error("No SSO service attribute found on session. Possible reason: attempt to get the service before SSO authentication has happened.");
            throw new SSOServiceLibRuntimeException("No SSO service attribute found on session. Possible reason: attempt to get the service before SSO authentication has happened.");
        }

        log.debug("SSO Service URL is extracted from the user session '{}'", ssoService.getServiceURL());
        return ssoService;
    }

    /**
     * Optionally get SSO Token
     * 
     * @param request HTTP request object
     * @return initialized SSO Token object if set
     */

    public static Optional<SSOToken> getSSOToken(final HttpServletRequest request) {
        requireNonNull(request);
        // Empty when no token was stored on the request; a null request throws
        // NullPointerException.
        return ofNullable((SSOToken) request.getAttribute(ATTR_SSO_TOKEN));
    }

    /**
     * Optionally get SSO Principal
     * 
     * @param request HTTP request object
     * @return initialized SSO Principal object if set
     */

    public static Optional<SSOPrincipal> getSSOPrincipal(final HttpServletRequest request) {
        requireNonNull(request);
        // Also empty when the token holds a null principal.
        return getSSOToken(request).map(SSOToken::getPrincipal);
    }
}
