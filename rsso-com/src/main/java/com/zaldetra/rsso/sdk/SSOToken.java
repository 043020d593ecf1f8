package com.zaldetra.rsso.sdk;

import java.io.Serializable;

/**
 * Accesses to SSO v2 token.
 *
 */
public interface SSOToken extends Serializable {

    /**
     * Returns {@link SSOPrincipal} from Principal claim
     *
     * @return
     */
    public SSOPrincipal getPrincipal();

    /**
     * Returns token id
     *
     * @return
     */
    public String getTokenID();

    public String getIssuer();

    /**
     * Boxed Long return values; handle a null result before unboxing.
     */
    public Long getIat();

    public Long getExp();
}
