// Stand-in for the host application's SSO principal type.
package com.zaldetra.atrium.sso.sdk;

public interface SSOPrincipal {

    String getName();
}
