package com.zaldetra.rsso.agent.verifier;

import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOToken;
import com.zaldetra.rsso.sdk.exception.SSOServiceException;

import javax.servlet.http.HttpSession;

import sun.util.logging.rsso.Log;

/**
 * Responsible for verifying a session status on the server side
 */
public class TokenVerifierImpl implements TokenVerifier {
    private static final String ATTR_SSO_TOKEN_LAST_VERIFY_TIME = "sso-token-cache-time";
    private volatile long cacheTimeout = 180;

    /**
     * Verify the cached token session. Verification call the SSO server in the case
     * cached token hasn't been verified previously or the previous verification time is more
     * than a value of {@code token-status-cache-timeout} property.
     *
     * @param token   SSO token to verify
     * @param session HttpSession holding the verification time and the SSO service
     * @return true if the session is valid otherwise false
     */

    @Override
    public boolean verify(SSOToken token, HttpSession session) {
        // at this step we suppose the session correct if was verified recently
        Long lastVerifyTime = (Long) session.getAttribute(ATTR_SSO_TOKEN_LAST_VERIFY_TIME);
        long now = System.currentTimeMillis();
        if ((lastVerifyTime != null) && (now - lastVerifyTime <= cacheTimeout * 1000)) {
            return true;
        }

        // otherwise check status on the server side
        Log.debug("verify status of cached SSO token");
        SSOService ssoService = (SSOService) session.getAttribute("sso-service");
        if (ssoService == null) {
            throw new SSOServiceException("No SSO service found in session");
        }

        // cached token is valid if SSO server returns that token
        String tokenId = token.getTokenID();
        SSOToken newToken = ssoService.getToken(tokenId);
        session.setAttribute(ATTR_SSO_TOKEN_LAST_VERIFY_TIME, System.currentTimeMillis());

        boolean valid = (newToken != null);
        Log.debug("SSO token status verified, tokenId '{}', result '{}'", new ObfuscatedToken(tokenId), valid);

        return valid;
    }

    /**
     * Called when removing a token from the Http session. Removes attributes related to the token
     *
     * @param token   SSO token being removed
     * @param session HttpSession to remove the token from
     */
    @Override
    public void remove(SSOToken token, HttpSession session) {
        session.removeAttribute(ATTR_SSO_TOKEN_LAST_VERIFY_TIME);
    }

    /**
     * Called when adding a token to the Http session. In current implementation adds current timestamp as attribute
     *
     * @param token   SSO token being added
     * @param session HttpSession to add the token to
     */
    @Override
    public void add(SSOToken token, HttpSession session) {
        session.setAttribute(ATTR_SSO_TOKEN_LAST_VERIFY_TIME, System.currentTimeMillis());
    }

    /**
     * Initializes used timeouts based on corresponding entries in the configuration file.
     *
     * @param config configuration cache
     */
    @Override
    public void init(AgentConfig config) {
        String prop = config.getProperty("token-status-cache-timeout", "180").trim();
        try {
            cacheTimeout = Long.parseLong(prop);
            Log.info("{}={}", "token-status-cache-timeout", cacheTimeout);
        } catch (NumberFormatException e) {
            Log.info("{} property has a bad format. The using default value '{}'",
                    "token-status-cache-timeout", cacheTimeout);
        }
    }
}
