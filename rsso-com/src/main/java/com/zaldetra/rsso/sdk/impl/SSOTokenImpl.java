/*
 * Plain token that pairs a token id with the principal the server returned for it. It has no
 * issuer, issue time or expiry, so those getters return null.
 */
package com.zaldetra.rsso.sdk.impl;

import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOToken;

/**
 * Default implementation of SSO Token.
 * 
 * Represents the opaque token identifier and associated principal.  Is not aware about tenants or realms.
 */

public class SSOTokenImpl implements SSOToken {

    private static final long serialVersionUID = -6548909045833367948L;

    /**
     * Protected so SSOTokenImplV2 can print these fields and attach the principal after decoding.
     */
    protected SSOPrincipal principal;
    protected String tokenId;

    public SSOTokenImpl(String tokenId, SSOPrincipal principal) {
        this.tokenId = tokenId;
        this.principal = principal;
    }

    public SSOPrincipal getPrincipal() {
        return principal;
    }

    public String getTokenID() {
        return tokenId;
    }

    @Override
    public String toString() {
        return Str.concat("SSOTokenImpl { principal = {}, tokenId= '{}' }",
                principal != null ? principal.toString() : "{}",
                new ObfuscatedToken(tokenId));
    }

    @Override
    public String getIssuer() {
        // A plain token carries no issuer, and neither getIat nor getExp has a value.
        return null;
    }

    @Override
    public Long getIat() {
        return null;
    }

    @Override
    public Long getExp() {
        return null;
    }
}
