// Stand-in for the host application's SSO exception.
package com.zaldetra.atrium.sso.common;

public class AtriumSSOException extends Exception {

    private static final long serialVersionUID = 1L;
}
