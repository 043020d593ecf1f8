// Stand-in for the host application's SSO client contract.
package com.zaldetra.sso;

import com.zaldetra.atrium.sso.sdk.SSOToken;

import javax.servlet.http.HttpServletRequest;

public interface SSOClient {

    boolean isFilterEnabled();

    SSOToken getToken(HttpServletRequest request);

    String getSSOUrl();

    void setFilterEnabled(boolean enabled);

    String getLogoutURL(HttpServletRequest request);
}
