/*
 * SSO service for V2 consumers, created by SSOServiceLib after the consumer is registered. It
 * keeps the parent's token lookup, which still goes through the check-token endpoint with the
 * client id. Configuration, however, comes from a consumer config endpoint that is authorised
 * through the given access token provider. Because getToken calls getConfig, the config it caches
 * on the request also comes from that endpoint.
 */
package com.zaldetra.rsso.sdk.impl;

import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.exception.RssoConnectivityException;
import com.zaldetra.rsso.sdk.exception.SSOServiceException;
import com.zaldetra.rsso.sdk.exception.SSOUnavailableException;
import com.zaldetra.rsso.sdk.service.CheckConfigServiceV2;
import com.zaldetra.rsso.sdk.token.ConsumerAccessTokenProvider;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Implementation of SSOService interface which works with SSO V2.
 * 
 */
public class SSOServiceImplV2 extends SSOServiceImpl {

    private static final Logger log = RSSOLoggerFacade.getLogger(SSOServiceImplV2.class);
    private static final long serialVersionUID = -4666434129383934087L;
    private final CheckConfigServiceV2 checkConfigServiceV2;

    public SSOServiceImplV2(final String serviceUrl, final String clientId, final ConsumerAccessTokenProvider accessToken) {
        super(serviceUrl, clientId);
        // The provider is shared with other services for the same server URL, because
        // SSOServiceLib keeps one provider per URL.
        this.checkConfigServiceV2 = new CheckConfigServiceV2(serviceUrl + "/api/v1.1/check/consumer/config", accessToken);
    }

    /**
     * Returns the instance of the CheckConfigServiceV2 for this instance of the
     * service.
     */
    CheckConfigServiceV2 getCheckConfigServiceV2() {
        return checkConfigServiceV2;
    }

    @Override
    public Map<String, Object> getConfig() {
        try {
            log.debug("Obtaining RSSO config");
            // Uses the same exception mapping as the parent, with connectivity failures raised as
            // SSOUnavailableException and all other failures as SSOServiceException.
            return getCheckConfigServiceV2().getSSOConfig();
        } catch (RssoConnectivityException rce) {
            log.error(ERROR_CONNECTING_TO_SSO, rce);
            throw new SSOUnavailableException(ERROR_CONNECTING_TO_SSO, rce);
        } catch (Exception e) {
            log.error(ERROR_RETRIEVING_CONFIGURATION, e);
            throw new SSOServiceException(ERROR_RETRIEVING_CONFIGURATION, e);
        }
    }

    @Override
    public String toString() {
        // Prints the V2 config helper through its own toString and the client id through the
        // package-private getter.
        return "SSOServiceImplV2{" +
                "serviceUrl='" + getServiceURL() + '\'' +
                ", checkConfigServiceV2='" + getCheckConfigServiceV2() + '\'' +
                ", clientId='" + getClientId() + '\'' +
                '}';
    }
}
