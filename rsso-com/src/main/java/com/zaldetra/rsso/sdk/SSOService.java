package com.zaldetra.rsso.sdk;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An interface that is used by the filter to process the SSO API. They are
 * specification to implement RSSO implementation.
 */

public interface SSOService extends Serializable {

    /**
     * Get SSO Token object using token id attribute.
     */
    SSOToken getToken(String tokenId);

    /**
     * Get SSO Token object using request attributes.
     */
    SSOToken getToken(HttpServletRequest request);

    /**
     * Get SSO Token object using request and redirect URL attributes.
     */
    SSOToken getToken(HttpServletRequest request, String applicationRedirectUrl);

    /**
     * Get the system configuration.
     */
    Map<String, Object> getConfig();

    /**
     * Get this instance of the SSO Service URL.
     * 
     * @return SSO Service URL
     */
    String getServiceURL();

}
