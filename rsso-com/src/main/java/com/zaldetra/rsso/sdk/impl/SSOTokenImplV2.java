/*
 * Token decoded from a V2 token string. It adds the issuing server URL, the realm, an issue time
 * and an expiry to the plain token. SSOServiceImpl.getToken decodes it without a principal, looks
 * up the user by its token id, and then attaches the principal through setPrincipal. getV1Token
 * reduces it back to a plain token.
 */
package com.zaldetra.rsso.sdk.impl;

import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOToken;
import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;

/**
 * The enhanced implementation of <code>SSOToken</code> being aware about realm which both the token and
 * principal belong to
 * 
 */
public class SSOTokenImplV2 extends SSOTokenImpl implements SSOToken {

    private static final long serialVersionUID = 5198861499861299634L;
    private static final Logger log = RSSOLoggerFacade.getLogger(SSOTokenImplV2.class);

    protected Long iat;
    /**
     * With Gson, the serialized field "eat" maps to this expiry field.
     */
    @SerializedName("eat")
    protected Long exp;
    /**
     * Set only when a non-blank server URL passes validation, otherwise it stays null, so
     * getIssuer returns null.
     */
    protected String srv;
    protected String rlm;

    public SSOTokenImplV2(final String tokenId, final SSOPrincipal principal, final String serverURL, final String rlm, final Long exp) {
        super(tokenId, principal);

        if (serverURL != null && !serverURL.trim().isEmpty()) {
            try {
                // The URL must parse both as a URL and as a URI. Either failure is logged and
                // thrown as IllegalArgumentException, so construction fails.
                new URL(serverURL).toURI();
                srv = serverURL;
            } catch (MalformedURLException | URISyntaxException e) {
                log.error(Str.concat("Server callback URL '{}' is malformed", serverURL), e);
                throw new IllegalArgumentException("Server callback URL is malformed", e);
            }
        }

        // The issue time is the local clock in milliseconds at construction, not a value read from
        // the token string.
        iat = System.currentTimeMillis();
        this.rlm = rlm;
        this.exp = exp;
    }

    @Override
    public String getIssuer() {
        return srv;
    }

    @Override
    public String toString() {
        return Str.concat("Token ID: {} ;PrincipalImpl: {} ;IssuedTime: {}; Realm: {}; Issuer: {}",
                new ObfuscatedToken(tokenId),
                principal == null ? null : principal.toString(),
                iat == null ? null : iat.toString(),
                rlm,
                srv);
    }

    @Override
    public Long getIat() {
        return iat;
    }

    @Override
    public Long getExp() {
        return exp;
    }

    /**
     * Package-private, so only code in this package, such as SSOServiceImpl.getToken, can attach
     * the principal.
     */
    void setPrincipal(SSOPrincipal principal) {
        this.principal = principal;
    }

    /**
     *
     * Create v1 token from this one
     *
     * @return v1 token
     */

    public SSOTokenImpl getV1Token() {
        // The returned token keeps only the id and the principal, and drops the realm, issuer and
        // times.
        return new SSOTokenImpl(tokenId, principal);
    }
}
