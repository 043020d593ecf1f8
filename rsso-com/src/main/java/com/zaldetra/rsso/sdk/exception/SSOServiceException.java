/*
 * Unchecked exception with a message and an optional cause, so callers need not declare or catch
 * it.
 */
package com.zaldetra.rsso.sdk.exception;

public class SSOServiceException extends RuntimeException {
    private static final long serialVersionUID = -9084429946513867555L;

    public SSOServiceException(String message) {
        super(message);
    }

    public SSOServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
