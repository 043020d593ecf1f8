package com.zaldetra.rsso.sdk.exception;

/**
 * The <code>SSOUnavailableException</code> is an exception indicating that
 * there was an error connecting to the SSO server.
 */
public class SSOUnavailableException extends RuntimeException {

    private static final long serialVersionUID = -4830973665619218823L;

    /**
     * Unchecked, so getService and getToken callers need no throws clause.
     */
    public SSOUnavailableException(String message) {
        super(message);
    }

    public SSOUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

}
