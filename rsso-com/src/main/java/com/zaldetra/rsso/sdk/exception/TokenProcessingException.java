/*
 * Checked exception built only from a cause; callers must declare or catch it.
 */
package com.zaldetra.rsso.sdk.exception;

public class TokenProcessingException extends Exception {
    private static final long serialVersionUID = -6816248526290650357L;

    public TokenProcessingException(Throwable cause) {
        super(cause);
    }
}
