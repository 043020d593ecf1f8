// Stand-in for the host application's SSO token type.
package com.zaldetra.atrium.sso.sdk;

import com.zaldetra.atrium.sso.common.AtriumSSOException;

public interface SSOToken {

    SSOPrincipal getPrincipal() throws AtriumSSOException;

    String getTokenID();
}
